package com.weldaza.fma.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldaza.fma.R;
import com.weldaza.fma.util.DialogHelper;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.network.impl.ZendeskHelpCenterProvider;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Collections;

/**
 * The help centre: the Zendesk help centre pages of the configured Zendesk URL in a web view, for
 * the access token of the Zendesk identity (a connection error when there is none).
 * ZendeskConfig must be initialised before this screen opens.
 */
public class ZendeskFAQActivity extends FMAActionBarActivity {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_zendesk_faq, container);
        // The up button is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webView = (WebView) findViewById(R.id.help_center_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Help centre links stay in this screen.
        webView.setWebViewClient(new WebViewClient());
        final DialogHelper dialogHelper = new DialogHelper(this);
        // The help centre home page lists its categories, for the user behind the access token.
        new ZendeskHelpCenterProvider().getAuthorizationHeader(new ZendeskCallback<String>() {
            @Override
            public void onSuccess(String authorization) {
                // The header goes only with this first request; pages reached through later links
                // load without it.
                webView.loadUrl(ZendeskConfig.INSTANCE.getZendeskUrl() + "/hc",
                        Collections.singletonMap("Authorization", authorization));
            }

            @Override
            public void onError(ErrorResponse error) {
                // A failed token shows the connection error and leaves the web view empty.
                dialogHelper.showConnectionErrorDialog();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the help centre: new Builder().listCategories().showContactUsButton(false).show(activity).
     */
    public static class Builder {

        /**
         * Shows the list of help centre categories, the help centre's home page.
         */
        public Builder listCategories() {
            // Only chains: the screen always opens on the categories.
            return this;
        }

        /** The screen has no contact button (the settings hide it). */
        public Builder showContactUsButton(boolean show) {
            // The argument is not read.
            return this;
        }

        public void show(Activity activity) {
            // No extras: the screen takes nothing from its caller.
            activity.startActivity(new Intent(activity, ZendeskFAQActivity.class));
        }
    }
}
