package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.constants.ApplicationConstants;

import java.util.Locale;

/**
 * The studio's web shop, for studios that sell through the web (forceWebPayments): the web
 * payment page of the studio in the in-app browser. Leaving the screen opens the web logout page,
 * when one is set, so the shop's session ends with it.
 */
public class WebPaymentsFragment extends BrowserFragment {

    /**
     * Loads the web payment page of the chosen studio; the URLs take the studio (site) id as their
     * first format argument.
     */
    @Override
    protected void processArguments(Bundle extras) {
        // The site id of the signed-in gym is the first format argument of the URL.
        String url = getStudioUrl(ApplicationConstants.WEB_PAYMENT_URL);
        // The browser's open-external button opens the URL of the arguments.
        if (extras != null) {
            extras.putString(ARGUMENT_URL, url);
        }
        getWebView().loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        // Loaded before super.onDestroyView, while the web view still exists.
        if (!TextUtils.isEmpty(ApplicationConstants.WEB_LOGOUT_URL)) {
            getWebView().loadUrl(getStudioUrl(ApplicationConstants.WEB_LOGOUT_URL));
        }
        super.onDestroyView();
    }

    private String getStudioUrl(String url) {
        GymCredentials credentials = getFMAApplication().getCredentialsManager().getGymCredentials();
        // With no gym credentials, the format argument is an empty string.
        String siteId = credentials != null ? credentials.getSiteid() : "";
        return String.format(Locale.US, url, siteId);
    }
}
