package de.ixbenia.fragments.guidebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ixbenia.fragments.BaseFragment;

/**
 * Shows one guidebook page, the url given as argument "rss_link", in a web view. Links on the
 * page open in the same view.
 */
public class GuidebookWebview extends BaseFragment {

    private static final String TAG = "GuidebookWebview";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, links would go to an outside browser; the plain client keeps
        // them in this view.
        webView.setWebViewClient(new WebViewClient());

        // Without arguments or without "rss_link", the view stays blank.
        String link = getArguments() != null ? getArguments().getString("rss_link") : null;
        if (link != null) {
            webView.loadUrl(link);
        }
        return webView;
    }
}
