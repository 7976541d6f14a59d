/*
 * Handles an LPW_NG reply: shows the wrong-code message and resets the entry, the unit's stored
 * code and the status listener text to empty.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.View;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;

final class WrongPasswordTask implements Runnable {
  final UnlockCallback callback;

  WrongPasswordTask(UnlockCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    this.callback.fragment.errorView.setVisibility(View.VISIBLE);
    // Clearing the text fires afterTextChanged with length zero, which empties all four icons and
    // reopens the keyboard.
    this.callback.fragment.pinInput.setText("");
    this.callback.fragment.unit.applyLockState(true, "");
    try {
      ((StatusMessage) DeviceSession.getListenerRegistry().findListener(this.callback.fragment.unit, MessageType.DKNetStatus)).text = "";
    } catch (NullPointerException e) {
    }
  }
}
