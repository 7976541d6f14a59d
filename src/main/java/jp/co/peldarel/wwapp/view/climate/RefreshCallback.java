/*
 * Last step of the read-back chain after a power command. A successful basic-info read shows the
 * deferred dialog for EXPIRE or ACCOUNT_NG; otherwise it posts a refresh to the UI thread. The
 * refresh reapplies the cached control and basic info to the panel and rebuilds the mode fragment
 * or the home fragment, depending on login override. If a cached entry is missing, the panel gets
 * empty maps and the home fragment is rebuilt. Failures do nothing.
 */
package jp.co.peldarel.wwapp.view.climate;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

final class RefreshCallback implements ResponseCallback {
   final ClimatePanel panel;

   RefreshCallback(ClimatePanel panelRef) {
      panel = panelRef;
   }

   @Override
   public void onFailure(RequestInfo request, ResponseEnvelope response) {

   }

   @Override
   public void onSuccess(RequestInfo request, final ResponseEnvelope response) {
      if (response.getStatus() == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG) {
         DialogManager.getInstance().showDeferredDialog();
      } else {
         MainActivity.uiHandler.post(new Runnable() {

            @Override
            public void run() {

               // fall back to an empty state when the cached info is missing
               try {
                  // Both maps come from the listener registry's cached entries, not from the
                  // response.
                  panel.updateControlState(DeviceSession.getListenerRegistry().findListener(panel.unitInfo, MessageType.DKControlInfo).getValues());
                  panel.updateBasicInfo(DeviceSession.getListenerRegistry().findListener(panel.unitInfo, MessageType.DKBasicInfo).getValues());

                  if (MainActivity.getNetController().loginOverride.enabled) {
                     MainActivity.getModeFragment().clearViews();
                     MainActivity.getModeFragment().onUnitsLoaded(response.getStatus());
                  } else {
                     MainActivity.getHomeFragment().clearViews();
                     MainActivity.getHomeFragment().refreshView();
                  }
               } catch (NullPointerException e) {
                  // Empty maps make updateControlState set only the off button images, and make
                  // updateBasicInfo reset the tile with icon index 0 and pendingPower "0".
                  panel.updateControlState(new HashMap<String, String>());
                  panel.updateBasicInfo(new HashMap<String, String>());

                  MainActivity.getHomeFragment().clearViews();
                  MainActivity.getHomeFragment().refreshView();

               }
               // Runs after either branch, including the fallback.
               if (MainActivity.getNetController().loginOverride.enabled) {
                  MainActivity.getModeFragment().refreshIfUpdating();
               } else {
                  MainActivity.getHomeFragment().syncModeState();
               }
            }
         });
      }
   }

}
