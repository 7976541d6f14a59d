/*
 * Handles the reply to a firmware checksum request for one device. Success and failure both post a
 * dismissal of the progress dialog to the UI thread. On success in the foreground it then opens a
 * device-info screen for that device, or the firmware check screen when no device was given.
 */
package jp.co.peldarel.wwapp.view.setup2;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;

final class FirmwareResponseListener implements ResponseCallback {
   final FirmwareUpdateFragment fragment;
   final DeviceNode device;

   /**
    * The device may be null; onSuccess then opens the firmware check screen instead of device
    * info.
    */
   FirmwareResponseListener(FirmwareUpdateFragment fragment, DeviceNode device) {
      this.fragment = fragment;
      this.device = device;
   }

   @Override
   public final void onFailure(RequestInfo request, ResponseEnvelope response) {
      // The callback may run off the UI thread, so the dialog dismissal is posted to the main
      // handler.
      MainActivity.uiHandler.post(new Runnable() {
         @Override
         public final void run() {
            FirmwareResponseListener.this.fragment.progressDialog.dismiss();
         }
      });
   }

   @Override
   public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
      MainActivity.uiHandler.post(new Runnable() {
         @Override
         public final void run() {
            FirmwareResponseListener.this.fragment.progressDialog.dismiss();
         }
      });
      // In the background the dialog is also dismissed on the calling thread and no screen is
      // shown.
      if(!MainActivity.isInForeground()) {
         this.fragment.progressDialog.dismiss();
         this.getClass().getSimpleName();
      } else {
         if(this.device == null) {
            FirmwareCheckFragment checkFragment = new FirmwareCheckFragment();
            this.fragment.activity.showFragmentWithBack(checkFragment, true);
         } else {
            DeviceInfoFragment infoFragment = new DeviceInfoFragment();
            infoFragment.unit = this.device;
            infoFragment.fromWizard = true;
            this.fragment.activity.showFragmentWithBack(infoFragment, true);
         }

      }
   }
}
