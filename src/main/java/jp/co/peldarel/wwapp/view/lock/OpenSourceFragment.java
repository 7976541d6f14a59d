/*
 * Shows the open-source notices page from the app assets in a WebView, choosing a dark variant
 * when the system is in night mode, and sets the screen title.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

public final class OpenSourceFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_open_source, container, false);

        final WebView webView = (WebView) root.findViewById(R.id.openSourceWebView);

        StringBuilder page = new StringBuilder("file:///android_asset/");

        // Below API 23 the light page is always used; from API 23 on, the configuration's night
        // bits decide.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Masking uiMode keeps only the night bits, so open_source_dark.html loads only when
            // they equal UI_MODE_NIGHT_YES; an undefined night mode gets the light page.
            int currentNightMode = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            page.append(currentNightMode == Configuration.UI_MODE_NIGHT_YES ? "open_source_dark.html" : "open_source.html");
        }
        else
        {
            page.append("open_source.html");
        }

        webView.loadUrl(page.toString());

        ((MainActivity) getActivity()).setTitleAndNavMode(getString(R.string.pageTitleOpenSource), 2);
        return root;
    }
}
