/*
 * Posted by PinSendCallback for any reply status other than OK, UNKNOWN, AUTH_NG and TRUST_NG. It
 * shows the mismatch title and invalid-code message, turns the four dots off and empties the field
 * so another code can be entered and sent.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.View;

import ao.peldarel.remoapp.R;

final class ResetOnErrorRunnable implements Runnable {
    final PinSendCallback callback;

    ResetOnErrorRunnable(PinSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.titleView.setText(R.string.lock_dismatch);
        callback.fragment.pinDot1.setImageResource(R.drawable.pindot_off);
        callback.fragment.pinDot2.setImageResource(R.drawable.pindot_off);
        callback.fragment.pinDot3.setImageResource(R.drawable.pindot_off);
        callback.fragment.pinDot4.setImageResource(R.drawable.pindot_off);
        callback.fragment.messageView.setText(R.string.lock_invalid);
        callback.fragment.messageView.setVisibility(View.VISIBLE);

        callback.fragment.codeInput.setText("");
    }
}
