/*
 * Shows the dialog for a failed power command's result code; the send callback posts it to the UI
 * thread. EXPIRE and ACCOUNT_NG get the deferred dialog, and PARAM_NG, SERIAL_NG, ADV_NG and
 * PART_OK get the step dialog. LPW_NG gets the choice dialog, and any other code gets the retry
 * dialog for read-only units or the navigation dialog otherwise.
 */
package jp.co.peldarel.wwapp.view.climate;

import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ResultErrorRunnable implements Runnable {
   final ClimatePanel panel;
   final ResultCode status;

   ResultErrorRunnable(ClimatePanel panelRef, ResultCode statusRef) {
      panel = panelRef;
      status = statusRef;
   }

   @Override
   public void run() {
      switch (status) {
         case EXPIRE:
         case ACCOUNT_NG:
            DialogManager.getInstance().showDeferredDialog();
            break;
         case PARAM_NG:
         case SERIAL_NG:
         case ADV_NG:
            DialogManager.getInstance().showStepDialog(0);
            break;
         case PART_OK:
            DialogManager.getInstance().showStepDialog(0);
            break;
         case LPW_NG:
            DialogManager.getInstance().showChoiceDialog(0);
            break;
         default:
            if (panel.unitInfo.config.readOnly) {
               DialogManager.getInstance().showRetryDialog(0);
            } else {
               DialogManager.getInstance().showNavigationDialog(0);
            }
      }
   }
}
