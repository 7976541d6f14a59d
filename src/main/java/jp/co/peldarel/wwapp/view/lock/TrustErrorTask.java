/*
 * Posted by UnlockCallback on a TRUST_NG reply; shows the dialog manager's logout dialog.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class TrustErrorTask implements Runnable {
  final UnlockCallback callback;

  TrustErrorTask(UnlockCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    DialogManager.getInstance().showLogoutDialog(2);
  }
}
