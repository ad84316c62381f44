/*
 * Shows either inline HTML or a URL in a WebView with JavaScript enabled, taking both from the
 * shared AppContext.extras map the first time the view is built. The url entry is removed from
 * extras once read, but the data entry is left there, so a later instance can pick up the same
 * HTML. Values already held in pageData or pageUrl are reused when this instance rebuilds its
 * view.
 */
package app.fragments;

import app.core.AppContext;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseContentFragment;
import app.util2.UiUtils;

import ro.talbetro.bsc.R;

public class WebViewFragment extends BaseContentFragment {

    WebView webView;
    String pageUrl;
    String pageData;

    public static WebViewFragment newInstance(int sectionNumber) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public WebViewFragment() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = rootView.findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        // Page start and finish call showProgress and showContent, which are empty here, so no
        // spinner appears. A load error is shown as an alert with the WebView's description.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                showContent();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                showProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                UiUtils.showAppAlert(getActivity(), description);
            }
        });

        if (pageData == null) {
            // extras must hold a String under data, otherwise the cast throws.
            pageData = (String)AppContext.extras.get("data");
        }
        // When both data and url are present, loadData runs first and loadUrl then replaces it, so
        // the URL is what ends up shown.
        if (pageData != null){
            webView.loadData(pageData, "text/html", "UTF-8");
        }

        if (pageUrl == null) {
            pageUrl = (String)AppContext.extras.get("url");
            AppContext.extras.remove("url");
        }
        if (pageUrl != null) {
            webView.loadUrl(pageUrl);
        }

        return rootView;
    }

    @Override
    public void showContent() {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
    }

}
