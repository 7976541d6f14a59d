package jp.co.peldarel.wwapp.view.climate;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

/**
 * Runs after the 3 s follow-up read of the control info. An expired session or account
 * rejection shows the deferred dialog; otherwise the unit's basic info is read back. Failures
 * are ignored.
 */
final class ResendCallback implements ResponseCallback {
   final ClimatePanel panel;

   ResendCallback(ClimatePanel panelRef) {
      panel = panelRef;
   }

   @Override
   public void onFailure(RequestInfo request, ResponseEnvelope response) {
   }

   @Override
   public void onSuccess(RequestInfo request, ResponseEnvelope response) {
      if (response.getStatus() == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG) {
         DialogManager.getInstance().showDeferredDialog();
      } else {

         Envelope envelope3 = new ModeHolder();
         // A READ request that refreshes the panel through RefreshCallback.
         envelope3.id = RequestMode.BASIC_INFO;
         envelope3.callback = new RefreshCallback(panel);

         DeviceSession.getTransport().handleRequest(panel.unitInfo, envelope3);
      }
   }

}
