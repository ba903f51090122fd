package com.weldaza.fma.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.weldaza.fma.R;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.DialogHelper;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.network.impl.ZendeskHelpCenterProvider;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Collections;

/**
 * The help centre: the Zendesk help centre pages of the configured Zendesk URL in a web view, for
 * the access token of the Zendesk identity (a connection error when there is none), with
 * an optional "Contact us" button that writes an e-mail with the contact configuration's subject.
 * ZendeskConfig must be initialised before this screen opens.
 */
public class ZendeskFAQActivity extends FMAActionBarActivity {

    private static final String EXTRA_SHOW_CONTACT_US = "ZendeskFAQActivity.EXTRA_SHOW_CONTACT_US";

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_zendesk_faq, container);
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
                webView.loadUrl(ZendeskConfig.INSTANCE.getZendeskUrl() + "/hc",
                        Collections.singletonMap("Authorization", authorization));
            }

            @Override
            public void onError(ErrorResponse error) {
                dialogHelper.showConnectionErrorDialog();
            }
        });

        Button contactUs = (Button) findViewById(R.id.help_center_contact_us);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_CONTACT_US, true)) {
            contactUs.setVisibility(View.VISIBLE);
            contactUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contactUs();
                }
            });
        } else {
            contactUs.setVisibility(View.GONE);
        }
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
     * Writes to the studio's feedback address, when it has one, under the contact configuration's
     * subject.
     */
    private void contactUs() {
        GymInfo gymInfo = getFMAApplication().getCredentialsManager().getGymInfo();
        GymSettings settings = gymInfo != null ? gymInfo.getSettings() : null;
        String address = settings != null && settings.getFeedbackEmail() != null ? settings.getFeedbackEmail() : "";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        BaseZendeskFeedbackConfiguration configuration = ZendeskConfig.INSTANCE.getContactConfiguration();
        if (configuration != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, configuration.getRequestSubject());
        }
        startActivity(Intent.createChooser(emailIntent, getString(R.string.help_center_contact_us)));
    }

    /**
     * Opens the help centre: new Builder().listCategories().showContactUsButton(false).show(activity).
     */
    public static class Builder {

        private boolean showContactUsButton = true;

        /**
         * Shows the list of help centre categories, the help centre's home page.
         */
        public Builder listCategories() {
            return this;
        }

        public Builder showContactUsButton(boolean show) {
            showContactUsButton = show;
            return this;
        }

        public void show(Activity activity) {
            Intent intent = new Intent(activity, ZendeskFAQActivity.class);
            intent.putExtra(EXTRA_SHOW_CONTACT_US, showContactUsButton);
            activity.startActivity(intent);
        }
    }
}
