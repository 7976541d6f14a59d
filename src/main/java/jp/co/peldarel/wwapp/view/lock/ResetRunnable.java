/*
 * Posted after the first of the two entries in the set-code flow. It changes the title to ask for
 * the code again, turns the dots off, hides the message line and empties the field for the second
 * entry.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.View;

import ao.peldarel.remoapp.R;

final class ResetRunnable implements Runnable {

    final LockCodeFragment2 fragment;

    ResetRunnable(final LockCodeFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.titleView.setText(fragment.getString(R.string.lock_again));
        fragment.pinDot1.setImageResource(R.drawable.pindot_off);
        fragment.pinDot2.setImageResource(R.drawable.pindot_off);
        fragment.pinDot3.setImageResource(R.drawable.pindot_off);
        fragment.pinDot4.setImageResource(R.drawable.pindot_off);
        fragment.messageView.setVisibility(View.INVISIBLE);
        fragment.codeInput.setText("");

    }
}
