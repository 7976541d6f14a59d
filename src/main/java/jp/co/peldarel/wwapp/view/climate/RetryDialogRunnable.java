/*
 * Posted when a tile with a network error is tapped. Read-only units get the retry dialog and
 * others the navigation dialog, matching ResultErrorRunnable's default case.
 */
package jp.co.peldarel.wwapp.view.climate;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class RetryDialogRunnable implements Runnable {
   final ClimatePanel panel;

   RetryDialogRunnable(ClimatePanel panelRef) {
      panel = panelRef;
   }

   @Override
   public void run() {
      if (panel.unitInfo.config.readOnly) {
         DialogManager.getInstance().showRetryDialog(0);
      } else {
         DialogManager.getInstance().showNavigationDialog(0);
      }
   }
}
