/*
 * Shows the bundled HTML user manual in a WebView with JavaScript enabled, picking the Thai or the
 * US copy according to the network controller's region.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.convert.Region;

/**
 * Opens up a View that contains the user manual
 */

public final class ManualFragment extends Fragment
{

    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_manual, container, false);

        activity = (MainActivity) getActivity();

        WebView webView = (WebView) rootView.findViewById(R.id.manualWebView);

        webView.getSettings().setJavaScriptEnabled(true);

        int sdk = Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Lets pages loaded from file URLs reach content from any origin; this setter exists
            // from API 16 (Jelly Bean), hence the check.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        if (activity != null)
        {
            // Example: region th loads ManualTH/index.html from the app assets, and every other
            // region loads ManualUS/index.html.
            Boolean showThailand = MainActivity.getNetController().region == Region.th;
            String manualUrl = showThailand ?
                    "file:///android_asset/ManualTH/index.html" :
                    "file:///android_asset/ManualUS/index.html";
            webView.loadUrl(manualUrl);
        }
        activity.setTitleAndNavMode(getString(R.string.pageTitleManual), 2);

        return rootView;
    }
}
