/*
 * Locks the device while this screen is shown. Creating the view sends an ADAPTER_LOCK request
 * with isLock set to "1" through the DeviceSession transport, and destroying the view sends the
 * same request with "0". Only the lock request has a callback; on failure it posts to the UI
 * handler and opens a dialog chosen by the response's ResultCode. The device field is read by both
 * requests and by the failure handler, and nothing in this class assigns it, so it must be set
 * before the fragment's view is created.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

public final class LockFragment extends Fragment {
    /**
     * Package-private, so code in this package can assign it before the fragment is shown; it is
     * the target of both lock requests and is read again when a failure dialog is chosen.
     */
    DeviceNode device;

    private MainActivity activity;
    private FragmentManager fragmentManager;

    //------------------------------------------------------
    // Fragmentライフサイクル
    //------------------------------------------------------

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_lock, container, false);
        // The cast throws ClassCastException unless the hosting activity is a MainActivity.
        activity = (MainActivity)getActivity();
        fragmentManager = getFragmentManager();

        // タイトル・ナビゲーションアイコンを更新
        activity.setTitleAndNavMode(getString(R.string.fragment_title_unit_list), 2);

        ModeHolder modeHolder = new ModeHolder();
        Message2 msg = new Message2();
        // The request carries isLock twice over: as a parameter of the Message2 and as a key name
        // registered on the ModeHolder through addValue.
        HashMap<String, String> params = new HashMap<>();
        params.put("isLock", "1");
        modeHolder.addValue("isLock");
        msg.setParams(params);
        modeHolder.result = msg;
        modeHolder.id = RequestMode.ADAPTER_LOCK;
        // Success needs no action; only failures are reported to the user.
        modeHolder.callback = new ResponseCallback() {
            @Override
            public void onSuccess(RequestInfo req, ResponseEnvelope res) {
            }

            @Override
            public void onFailure(RequestInfo req, ResponseEnvelope res) {
                final ResultCode st = res.getStatus();
                // Dialog work is posted to MainActivity.uiHandler so it runs on that handler's
                // thread; the status is captured first in a final local so the Runnable can read
                // it.
                MainActivity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // OK shows nothing. For UNKNOWN the dialog depends on
                        // device.config.readOnly: retry when true, navigation when false.
                        if (st != ResultCode.OK)
                            if (st == ResultCode.UNKNOWN)
                                if (device.config.readOnly)
                                    DialogManager.getInstance().showRetryDialog(1);
                                else
                                    DialogManager.getInstance().showNavigationDialog(1);
                            else if (st == ResultCode.LPW_NG)
                                DialogManager.getInstance().showChoiceDialog(1);
                            else if (st == ResultCode.AUTH_NG)
                                DialogManager.getInstance().showBackStackDialog();
                            else if (st == ResultCode.TRUST_NG)
                                DialogManager.getInstance().showLogoutDialog(2);
                            else if (st == ResultCode.EXPIRE || st == ResultCode.ACCOUNT_NG)
                                DialogManager.getInstance().showDeferredDialog();
                            else
                                DialogManager.getInstance().showStepDialog(1);
                    }
                });
            }
        };
        DeviceSession.getTransport().handleRequestRetry(device, modeHolder);
        return v;
    }

    @Override
    public final void onDestroyView() {
        ModeHolder modeHolder = new ModeHolder();
        Message2 msg = new Message2();
        HashMap<String, String> params = new HashMap<>();
        params.put("isLock", "0");
        modeHolder.addValue("isLock");
        msg.setParams(params);
        modeHolder.result = msg;
        modeHolder.id = RequestMode.ADAPTER_LOCK;
        // Unlocking has no callback, so a failed unlock raises no dialog.
        modeHolder.callback = null;
        // The unlock is issued every time the view is destroyed, pairing with the lock sent from
        // onCreateView.
        DeviceSession.getTransport().handleRequestRetry(device, modeHolder);
        super.onDestroyView();
    }
}
