/*
 * Runs on the UI thread after the second entry of a new code differs from the first. The fragment
 * has already emptied savedCode, so this only resets the screen: mismatch title, invalid-code
 * message, dots off and an empty field for a fresh first entry.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.View;

import ao.peldarel.remoapp.R;

final class ErrorRunnable implements Runnable {

    final LockCodeFragment2 fragment;

    ErrorRunnable(final LockCodeFragment2 fragment) {
        this.fragment = fragment;
    }


    @Override
    public void run() {
        fragment.titleView.setText(fragment.getString(R.string.lock_dismatch));
        fragment.pinDot1.setImageResource(R.drawable.pindot_off);
        fragment.pinDot2.setImageResource(R.drawable.pindot_off);
        fragment.pinDot3.setImageResource(R.drawable.pindot_off);
        fragment.pinDot4.setImageResource(R.drawable.pindot_off);
        fragment.messageView.setText(fragment.getString(R.string.lock_invalid));
        fragment.messageView.setVisibility(View.VISIBLE);
        fragment.codeInput.setText("");
    }
}
