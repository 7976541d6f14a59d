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

/**
 * Handles the reply to the new lock password update. The result is read in onFailure, and
 * onSuccess does nothing.
 */
final class ChangePinCallback implements ResponseCallback {

    final LockCodeFragment2 fragment;

    ChangePinCallback(final LockCodeFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(final RequestInfo origin, final ResponseEnvelope response) {
        // EMPTY
    }

    @Override
    public void onFailure(final RequestInfo origin, final ResponseEnvelope response) {
        final ResultCode result = response.getStatus();

        // An OK result lowers the keyboard, stores the code and leaves the screen.
        if (result == ResultCode.OK) {
            // ソフトキーボードを下げる
            final InputMethodManager systemService = (InputMethodManager) fragment.getActivity().getSystemService(fragment.activity.INPUT_METHOD_SERVICE);

            if (systemService != null) {
                // キーボードを隠す
                systemService.hideSoftInputFromWindow(fragment.pinDot4.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // get input lock code
            String pin = fragment.codeInput.getText().toString();
            // save lock code
            fragment.device.applyLockState(true, pin);

            // try save last settings
            try {
                // get statusMessage from device
                StatusMessage statusMessage = (StatusMessage) DeviceSession.getListenerRegistry().findListener(fragment.device, MessageType.DKNetStatus);
                // save lock code to statusMessage
                statusMessage.text = pin;

            } catch (NullPointerException e) {
                // NOP
            }

            // With popExtra set, an extra back-stack entry is popped and the container's fragment
            // removed, on top of the usual single pop below. The first pop runs at once on the UI
            // thread, so the fragment removed is the one it shows again (the settings screen, which
            // was added without a back-stack entry), not this one.
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.popExtra) {
                        fragment.fragmentManager.popBackStackImmediate();
                        // 画面遷移開始
                        FragmentTransaction ft = fragment.fragmentManager.beginTransaction();
                        ft.remove(fragment.fragmentManager.findFragmentById(R.id.latest_unit_list));
                        ft.commit();
                    }
                    fragment.fragmentManager.popBackStack();
                }
            });
        } else if (result == ResultCode.UNKNOWN) {
            // UNKNOWN shows a retry notice when the device retries by itself, and a network error
            // dialog otherwise.
            if (fragment.device.config.readOnly) {
                MainActivity.uiHandler.post(new ShowChangeRetryRunnable(ChangePinCallback.this));
            } else {
                MainActivity.uiHandler.post(new ShowChangeErrorRunnable(ChangePinCallback.this));
            }
        } else if (result == ResultCode.AUTH_NG) {
            MainActivity.uiHandler.post(new ShowChangeAuthFailedRunnable(ChangePinCallback.this));
        } else if (result == ResultCode.TRUST_NG) {
            MainActivity.uiHandler.post(new ShowChangeTrustErrorRunnable(ChangePinCallback.this));
        } else {
            // Other results show a general app failure dialog instead of resetting entry.
            MainActivity.uiHandler.post(new ShowChangeUnknownErrorRunnable(ChangePinCallback.this));
        }
    }
}
