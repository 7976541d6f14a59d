/*
 * Handles any unlock reply status not matched elsewhere by showing a retry dialog when the unit's
 * config is read-only, otherwise a navigation dialog.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ConnectionResultTask implements Runnable {
  final UnlockCallback callback;

  ConnectionResultTask(UnlockCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    if (this.callback.fragment.unit.config.readOnly) {
      DialogManager.getInstance().showRetryDialog(1);
    } else {
      DialogManager.getInstance().showNavigationDialog(1);
    }
  }
}
