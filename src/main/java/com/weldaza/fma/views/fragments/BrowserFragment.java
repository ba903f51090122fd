/*
 * Displays a web page in an embedded WebView, taking the URL from the fragment arguments, with a
 * progress bar and a translucent overlay shown while pages load. getFragment normalises the link,
 * onCreateView configures the WebView and loads the URL through processArguments, and WebClient
 * keeps later navigations inside the same view. While the fragment is resumed, the host's action
 * bar carries a button that opens the argument URL externally; onPause removes it. Subclasses can
 * supply their own clients through the protected factory methods.
 */
package com.weldaza.fma.views.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.IconTextView;
import android.widget.ProgressBar;

import com.weldaza.fma.R;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.interfaces.FMAActionBarCustomViewInterface;
import com.joanzapata.android.iconify.Iconify;

public class BrowserFragment extends FMAFragment {
    /**
     * Bundle key for the page address, read both when the page loads and by the external-browser
     * button.
     */
    public static final String ARGUMENT_URL = "BrowserActivity.EXTRA_URL";
    private WebView webView;
    private ProgressBar progressBar;
    private View modalView;
    /**
     * Created along with the fragment, so it is bound to the constructing thread's looper;
     * WebClient posts its visibility changes through it.
     */
    protected Handler mHandler = new Handler();

    public static FMAFragment getFragment(String link) {
        FMAFragment fragment = new BrowserFragment();

        Bundle args = new Bundle();

        if(!link.startsWith("http://") && !link.startsWith("https://")){
            link = "http://" + link;
        }
        args.putString(BrowserFragment.ARGUMENT_URL, link);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_browser, container, false);

        webView = (WebView) v.findViewById(R.id.webview);
        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        modalView = v.findViewById(R.id.modal);
        modalView.setBackgroundColor(ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(), R.color.menuBackgroundFrost), 0.8f));

        // Process the url argument
        Bundle arguments = this.getArguments();

        // The clients come from overridable factory methods and are attached before any URL loads,
        // so the first page's callbacks already reach them.
        WebViewClient client = getWebViewClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(getWebChromeClient());
        ViewCompat.setNestedScrollingEnabled(webView, true);

        // Enable a few basic modes on the web view
        WebSettings settings = webView.getSettings();

        // Pinch zoom is allowed without on-screen controls. The wide viewport together with
        // overview mode lets a page lay out at its own width and open zoomed out to fit the
        // screen.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        // Process the arguments for the site to load
        processArguments(arguments);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Captured once per resume and read later by the click listener. The external app
        // therefore gets the original argument URL, not whatever page the user has navigated to
        // since.
        final Bundle arguments = this.getArguments();

        FMAActionBarCustomViewInterface activity = (FMAActionBarCustomViewInterface) getActivity();
        // The host must implement FMAActionBarCustomViewInterface. The custom view is installed on
        // every resume and cleared in onPause, so the button exists only while this fragment is in
        // front.
        activity.setActionBarCustomView(R.layout.schedule_detail_custom_navigation);
        IconTextView openExternalBrowserButton = (IconTextView)activity.getActionBarCustomView().findViewById(R.id.schedule_share);
        openExternalBrowserButton.setText(Iconify.IconValue.fa_external_link.formattedName());
        openExternalBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the URL from the arguments in an external app
                if(arguments != null && arguments.containsKey(ARGUMENT_URL)) {
                    String external_url = arguments.getString(ARGUMENT_URL);

                    Intent linkIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(external_url));

                    // Make sure there is at least one app that can handle this URL
                    if (!getActivity().getPackageManager().queryIntentActivities(linkIntent, 0).isEmpty()) {
                        // Reached only when the package manager lists at least one activity for
                        // the intent, so a URL that no app can open is silently ignored.
                        getActivity().startActivity(linkIntent);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        ((FMAActionBarCustomViewInterface) getActivity()).setActionBarCustomView(null);
    }

    /**
     * Load the URL given in the arguments, if any
     * @param extras
     */
    protected void processArguments(Bundle extras) {
        // Without arguments or the URL key, the WebView stays blank; otherwise the page starts
        // loading right after the settings in onCreateView are applied.
        if(extras != null && extras.containsKey(ARGUMENT_URL)) {
            String external_url = extras.getString(ARGUMENT_URL);

            webView.loadUrl(external_url);
        }
    }

    /**
     * Inside MainNavigationActivity this goes back to the previous fragment; under any other host
     * the whole activity is closed.
     */
    protected void popFragment() {
        if(getActivity() instanceof MainNavigationActivity) {
            ((MainNavigationActivity)getActivity()).popFragmentStack();
        } else {
            getActivity().finish();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    protected WebViewClient getWebViewClient() {
        return new WebClient();
    }

    protected WebChromeClient getWebChromeClient() {
        return new FMAWebChromeClient();
    }

    private class FMAWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports progress from 0 to 100, which drives the bar directly.
            progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

    }

    protected class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // Each new page shows the overlay and resets the bar to zero; posting through mHandler
            // runs these view changes on the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    modalView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }
            });
        }


        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded back into this same WebView and reported as handled, so
            // link taps never hand off to another app; only the action bar button does that.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both the bar and the overlay are hidden once a page finishes and reappear on
                    // the next onPageStarted.
                    progressBar.setVisibility(View.GONE);
                    modalView.setVisibility(View.GONE);
                }
            });
        }
    }
}
