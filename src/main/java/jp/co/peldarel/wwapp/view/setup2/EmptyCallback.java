/*
 * Callback whose two methods do nothing; WifiSettingFragment2 attaches it to its NETWORK_SETTING
 * request, so that reply starts no follow-up step here.
 */
package jp.co.peldarel.wwapp.view.setup2;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;

final class EmptyCallback implements ResponseCallback
{
    final WifiSettingFragment2 fragment;

    EmptyCallback(WifiSettingFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response) {
    }
}
