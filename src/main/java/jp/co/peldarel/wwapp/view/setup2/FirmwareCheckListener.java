/*
 * Receives the reply to the firmware checksum request that FirmwareCheckCallback sends for STMicro
 * units. On success it opens the device info page in wizard mode for the stored device. On
 * failure, or when no device was stored, it shows the error dialog. In every case the progress
 * dialog is dismissed on the UI thread.
 */
package jp.co.peldarel.wwapp.view.setup2;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;

final class FirmwareCheckListener implements ResponseCallback {
    final FirmwareCheckFragment fragment;
    final DeviceNode device;

    FirmwareCheckListener(FirmwareCheckFragment fragment, DeviceNode device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public void onSuccess(RequestInfo info, ResponseEnvelope data) {
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.progressDialog.dismiss();
            }
        });

        if (this.device == null) {
            MainActivity.uiHandler.post(new ErrorDialogRunnable(this.fragment));
        } else {
            DeviceInfoFragment deviceInfo = new DeviceInfoFragment();
            deviceInfo.unit = this.device;
            deviceInfo.fromWizard = true;
            // Navigation is skipped while the app is in the background, which leaves the wizard on
            // its current page.
            if (MainActivity.isInForeground())
                this.fragment.activity.showFragmentWithBack(deviceInfo, true);
        }
    }

    @Override
    public void onFailure(RequestInfo info, ResponseEnvelope data) {
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.progressDialog.dismiss();
            }
        });
        MainActivity.uiHandler.post(new ErrorDialogRunnable(this.fragment));

    }
}
