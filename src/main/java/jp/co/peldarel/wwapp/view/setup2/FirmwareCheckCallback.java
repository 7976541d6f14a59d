/*
 * Handles the results of the device search that FirmwareCheckFragment starts, and moves the wizard
 * on from the first unit found. A unit with an invalid config or a network-error state gets the
 * error dialog, and an unauthenticated unit goes to the account password page. A usable unit goes
 * to a Wi-Fi settings page, or toward the device info page when the net controller says it needs
 * an upgrade. Dialog work is posted to MainActivity.uiHandler, while fragment navigation is called
 * directly.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.os.Bundle;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.AbstractResultHandler;
import jp.co.peldarel.dknetlib.ConnectionManager;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.RequestDispatcher;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.lock.AccountPasswordFragment;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;

final class FirmwareCheckCallback extends AbstractResultHandler {
    final FirmwareCheckFragment fragment;

    /**
     * Set by the first onDeviceFound call. Later discoveries in the same search are ignored, so
     * the wizard navigates only once.
     */
    private boolean responded = false;

    FirmwareCheckCallback(FirmwareCheckFragment fragment, RequestDispatcher dispatcher) {
        super(dispatcher);

        this.fragment = fragment;
    }

    @Override
    public void onDeviceFound(final DeviceNode device) {
        if (this.responded)
            return;
        this.responded = true;

        if (!device.config.isValid()) {
            MainActivity.uiHandler.post(new ErrorDialogRunnable(this.fragment));
        } else if (UnitState.NETWORK_ERROR == UnitState.resolveWithDemand(device, device.config.readOnly)) {
            MainActivity.uiHandler.post(new ErrorDialogRunnable(this.fragment));
        } else if (UnitState.UNIT_UNAUTHENTICATED == UnitState.resolveWithDemand(device, device.config.readOnly)) {
            AccountPasswordFragment fragment = new AccountPasswordFragment();
            fragment.device = device;

            Bundle bundle = new Bundle();
            // This flag tells AccountPasswordFragment that it was opened from the setup wizard.
            bundle.putBoolean("isFromSetupWizard", true);
            fragment.setArguments(bundle);

            this.fragment.activity.showFragmentWithBack(fragment, true);
        } else {
            WirelessType type = device.config.moduleType;

            if (!MainActivity.getNetController().requiresUpgrade(device)) {
                // The progress dialog is only hidden here, not dismissed; the fragment's
                // onDestroyView dismisses it later.
                MainActivity.uiHandler.post(new HideDialogRunnable(this.fragment));

                switch (type) {
                    case RealtekWireless:
                    case MarvellWireless:
                        WifiSettingFragment fragment1 = WifiSettingFragment.newInstance(device, true);
                        this.fragment.activity.showFragmentWithBack(fragment1, true);
                        break;
                    case STMicroWirelss:
                        WifiSettingFragment2 fragment2 = new WifiSettingFragment2();
                        fragment2.unit = device;
                        this.fragment.activity.showFragmentWithBack(fragment2, true);
                        break;
                    // Other module types get no page, so the wizard stays on the current screen
                    // with the dialog hidden.
                    default:
                        break;
                }
            } else {
                // Upgrade needed: Marvell and Realtek units go to the device info page, and STMicro units
                // first get a checksum request.
                switch (type) {
                    case RealtekWireless:
                    case MarvellWireless:

                        DeviceInfoFragment fragment3 = new DeviceInfoFragment();
                        fragment3.unit = device;
                        fragment3.fromWizard = true;
                        this.fragment.activity.showFragmentWithBack(fragment3, true);
                        break;
                    case STMicroWirelss:
                        Envelope holder = new ModeHolder();
                        holder.id = RequestMode.FW_CHECKSUM;

                        ResponseCallback callback = new FirmwareCheckListener(this.fragment, device);
                        holder.callback = callback;

                        HashMap<String, String> params = new HashMap<>();
                        // fwsize carries the size value of the named app asset, which
                        // ConnectionManager reads from the activity's assets.
                        params.put("fwsize", ConnectionManager.getAssetSizeValue(this.fragment.activity, "STMicroWireless/3_4_3"));

                        Message2 message = new Message2();
                        message.setType(MessageType.DKFWCheckSum);
                        message.setParams(params);
                        holder.result = message;

                        // The checksum reply arrives at FirmwareCheckListener, which dismisses the
                        // progress dialog and then opens the device info page or the error dialog.
                        DeviceSession.getTransport().handleRequest(device, holder);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onComplete(InfoProvider provider) {
        super.onComplete(provider);

        if (MainActivity.isInForeground()) {
            // An empty item list counts as no unit found and shows the error dialog. A non-empty
            // list is left to onDeviceFound.
            if (provider.getItems().isEmpty()) {
                MainActivity.uiHandler.post(new ErrorDialogRunnable(this.fragment));
            }
        } else {
            // No dialog can be shown while the app is in the background, so the progress dialog is
            // dismissed directly.
            this.fragment.progressDialog.dismiss();

            this.getClass().getSimpleName();
        }
    }
}
