/*
 * First step of the list load: when the fragment's WIFI_SETTING request succeeds, ScanResultTask
 * is posted to MainActivity.uiHandler to read the current network and request the scan list; on
 * failure nothing happens, and the list stays unloaded.
 */
package jp.co.peldarel.wwapp.view.setup2;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;

final class ScanCallback implements ResponseCallback
{
    final WifiSettingFragment2 fragment;

    ScanCallback(WifiSettingFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
        MainActivity.uiHandler.post(new ScanResultTask(this));
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response) {
    }
}
