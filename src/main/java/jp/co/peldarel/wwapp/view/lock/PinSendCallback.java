/*
 * Handles the reply to the control request sent when a full code is entered in control mode. Every
 * reply first posts ClearDotsRunnable, and then the status picks the next step. OK hides the
 * keyboard, copies the code into the device's status message and swaps in the settings screen.
 * Each error status posts its own runnable. onFailure is empty, so a failed request leaves the
 * screen as it is.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

final class PinSendCallback implements ResponseCallback {


    /**
     * pin holds the code as typed when the request was sent, since the field may already be
     * emptied when the reply is handled.
     */
    final LockCodeFragment2 fragment;
    final String pin;

    PinSendCallback(final LockCodeFragment2 fragment, final String pin) {
        this.fragment = fragment;
        this.pin = pin;
    }


    @Override
    public void onSuccess(final RequestInfo origin, final ResponseEnvelope response) {

        // 一旦、画面のロックコード入力欄を全てリセット
        MainActivity.uiHandler.post(new ClearDotsRunnable(PinSendCallback.this));

        final ResultCode result = response.getStatus();

        if (result == ResultCode.OK) {

            // ソフトキーボードを下げる
            final InputMethodManager systemService = (InputMethodManager) fragment.getActivity().getSystemService(fragment.activity.INPUT_METHOD_SERVICE);

            if (systemService != null) {
                // キーボードを隠す
                systemService.hideSoftInputFromWindow(fragment.pinDot4.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // lock code check passed
            try {

                // get statusMessage from device
                StatusMessage statusMessage = (StatusMessage) DeviceSession.getListenerRegistry().findListener(fragment.device, MessageType.DKNetStatus);
                // save lock code to statusMessage
                statusMessage.text = pin;

            } catch (NullPointerException e) {
                // NOP
            }

            // On OK, whatever fragment sits in the latest_unit_list container is replaced by a new
            // SettingsFragment2 for the same device. This transaction is committed directly in the
            // callback rather than posted like the other branches.
            SettingsFragment2 settings = new SettingsFragment2();
            settings.unit = fragment.device;
            // 画面遷移
            FragmentTransaction ft = fragment.fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.stay_out, R.anim.stay_in, R.anim.slide_right_out);
            ft.remove(fragment.fragmentManager.findFragmentById(R.id.latest_unit_list));
            ft.add(R.id.latest_unit_list, settings);
            ft.commit();

        } else if (result == ResultCode.UNKNOWN) {
            // UNKNOWN shows a retry notice when the device config is readOnly and a
            // network-failure dialog otherwise; both pop back on OK through
            // PopDialogClickListener.
            if (fragment.device.config.readOnly) {
                MainActivity.uiHandler.post(new ShowRetryMessageRunnable(PinSendCallback.this));

            } else {
                MainActivity.uiHandler.post(new ShowErrorMessageRunnable(PinSendCallback.this));
            }
        } else if (result == ResultCode.AUTH_NG) {
            MainActivity.uiHandler.post(new ShowAuthFailedRunnable(PinSendCallback.this));
        } else if (result == ResultCode.TRUST_NG) {
            MainActivity.uiHandler.post(new ShowTrustErrorRunnable(PinSendCallback.this));
        } else {
            // Any status other than the four above resets the entry with an invalid-code message.
            MainActivity.uiHandler.post(new ResetOnErrorRunnable(PinSendCallback.this));
        }
    }

    /**
     * Left empty; only onSuccess acts for this request.
     */
    @Override
    public void onFailure(final RequestInfo origin, final ResponseEnvelope response) {

    }
}
