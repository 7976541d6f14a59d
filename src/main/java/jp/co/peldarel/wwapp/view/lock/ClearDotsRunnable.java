/*
 * Runs on the UI thread, posted by PinSendCallback as soon as any reply to the control request
 * arrives; it turns all four dots off, shows the message line and empties the input so a new code
 * can be entered.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.View;

import ao.peldarel.remoapp.R;

final class ClearDotsRunnable implements Runnable {

    final PinSendCallback callback;

    ClearDotsRunnable(final PinSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.pinDot1.setImageResource(R.drawable.pindot_off);
        callback.fragment.pinDot2.setImageResource(R.drawable.pindot_off);
        callback.fragment.pinDot3.setImageResource(R.drawable.pindot_off);
        callback.fragment.pinDot4.setImageResource(R.drawable.pindot_off);
        callback.fragment.messageView.setVisibility(View.VISIBLE);
        // Emptying the field fires the fragment's afterTextChanged with length 0.
        callback.fragment.codeInput.setText("");

    }
}
