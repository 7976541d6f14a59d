/*
 * Posted by UnlockCallback on an AUTH_NG reply; shows the dialog manager's back-stack dialog.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class AuthErrorTask implements Runnable {
  final UnlockCallback callback;

  AuthErrorTask(UnlockCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    DialogManager.getInstance().showBackStackDialog();
  }
}
