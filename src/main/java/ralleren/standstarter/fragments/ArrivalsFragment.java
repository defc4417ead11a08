/*
 * Shows an external flight-search web page in a WebView as the Arrivals screen and sets the shared
 * screen title to Arrivals.
 */
package ralleren.standstarter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.MainActivity;

public class ArrivalsFragment extends Fragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_arrivals, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView webView = (WebView) view.findViewById(R.id.webview);
        // Setting a WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport zooms the page out so its full width fits on
        // screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // The page receives a fixed user-agent string instead of the WebView's default one.
        webSettings.setUserAgentString("Android");
        webSettings.setLoadsImagesAutomatically(true);
        String url = "https://www.flylax.com/flight-search-list";
        webView.loadUrl(url);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The title is set on every visibility change, including when the page is being hidden,
        // not only when it becomes visible.
        super.setUserVisibleHint(isVisibleToUser);
        MainActivity.setTitle("Arrivals");
    }
}
