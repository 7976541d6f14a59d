/*
 * Receives the reply to the Wi-Fi setting request that WifiSettingFragment2 sends from its connect
 * button; onSuccess does nothing, so onFailure does all the handling and branches on the status
 * code.
 */
package jp.co.peldarel.wwapp.view.setup2;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.helper.ResultCodeRunnable;
import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ConnectCallback implements ResponseCallback
{
    final WifiSettingFragment2 fragment;

    ConnectCallback(WifiSettingFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response) {
        ResultCode result = response.getStatus();
        // Any non-OK status hides the progress dialog and, when a DialogManager instance exists,
        // also posts the code to ResultCodeRunnable.
        if (result != ResultCode.OK) {
            MainActivity.uiHandler.post(new ConnectFailedTask(this));
            DialogManager manager = DialogManager.getInstance();
            if (manager != null) {
                MainActivity.uiHandler.post(new ResultCodeRunnable(result, manager));
                return;
            }
            return;
        }
        // An OK status arriving here schedules the success step 30000 ms (30 s) later, and the
        // progress dialog stays up until then.
        MainActivity.uiHandler.postDelayed(new ConnectSucceededTask(this), 30000);
    }
}
