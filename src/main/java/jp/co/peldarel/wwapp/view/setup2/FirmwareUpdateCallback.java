/*
 * Handles the device search restarted by the firmware update screen and picks the next wizard
 * screen for the first device reported. onDeviceFound routes the device by config validity, by the
 * unit state from UnitState.resolveWithDemand, by whether the device is local, and by its wireless
 * module type. onComplete covers a search that ends with no items. The handled flag makes this
 * instance ignore later devices, and FirmwareUpdateFragment creates a new instance on each Next
 * tap.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Fragment;
import android.os.Bundle;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.AbstractResultHandler;
import jp.co.peldarel.dknetlib.ConnectionManager;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.RequestDispatcher;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.lock.AccountPasswordFragment;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;

final class FirmwareUpdateCallback extends AbstractResultHandler {
   final FirmwareUpdateFragment fragment;
   // Only the first found device is handled
   private boolean handled = false;

   /**
    * The dispatcher goes to the base handler; the fragment supplies the activity used for
    * navigation and the progress dialog.
    */
   FirmwareUpdateCallback(FirmwareUpdateFragment fragment, RequestDispatcher dispatcher) {
      super(dispatcher);
      this.fragment = fragment;
   }

   @Override
   public final void onComplete(InfoProvider provider) {
      super.onComplete(provider);
      if(!MainActivity.isInForeground()) {
         this.fragment.progressDialog.dismiss();
         this.getClass().getSimpleName();
      } else {
         // An empty item list sends the user back to the firmware check screen; otherwise
         // navigation is left to onDeviceFound.
         if(provider.getItems().isEmpty()) {
            this.fragment.activity.showFragmentWithBack(new FirmwareCheckFragment(), true);
         }

      }
   }

   @Override
   public final void onDeviceFound(DeviceNode device) {
      // The flag is set before any routing, so even a device that goes back to the check screen
      // blocks all later ones.
      if(!this.handled) {
         this.handled = true;
         if(!device.config.isValid()) {
            Object checkFragment = new FirmwareCheckFragment();
            this.fragment.activity.showFragmentWithBack((Fragment)checkFragment, true);
         } else {
            UnitState networkError = UnitState.NETWORK_ERROR;
            MainActivity errorActivity = this.fragment.activity;
            // resolveWithDemand is called again for each comparison, first against NETWORK_ERROR
            // and then against UNIT_UNAUTHENTICATED; a network error returns to the firmware check
            // screen.
            if(networkError == UnitState.resolveWithDemand(device, device.config.readOnly)) {
               FirmwareCheckFragment checkFragment = new FirmwareCheckFragment();
               this.fragment.activity.showFragmentWithBack(checkFragment, true);
            } else {
               UnitState unauthenticated = UnitState.UNIT_UNAUTHENTICATED;
               MainActivity authActivity = this.fragment.activity;
               // Any other state continues by module type; an unauthenticated unit goes to the
               // account password screen instead.
               if(unauthenticated != UnitState.resolveWithDemand(device, device.config.readOnly)) {
                  WirelessType wirelessType = device.config.moduleType;
                  MainActivity wirelessActivity = this.fragment.activity;
                  // For registered units, Marvell and Realtek go straight to DeviceInfoFragment. STMicro
                  // first sends a firmware checksum request, and its reply opens the same screen.
                  // Other types change no screen here.
                  if(!device.config.isLocalDevice()) {
                     switch(wirelessType) {
                     case RealtekWireless:
                     case MarvellWireless: {
                        FirmwareUpdateFragment owner = this.fragment;
                        DeviceInfoFragment infoFragment = new DeviceInfoFragment();
                        infoFragment.unit = device;
                        infoFragment.fromWizard = true;
                        owner.activity.showFragmentWithBack(infoFragment, true);
                        break;
                     }
                     case STMicroWirelss: {
                        // Ask the unit to check the bundled firmware's size
                        ModeHolder request = new ModeHolder();
                        // The reply goes to FirmwareResponseListener, which also closes the
                        // progress dialog opened by the fragment.
                        request.id = RequestMode.FW_CHECKSUM;
                        FirmwareResponseListener listener = new FirmwareResponseListener(this.fragment, device);
                        request.callback = listener;
                        HashMap params = new HashMap();
                        // The size is read from a bundled asset through ConnectionManager and sent
                        // under the "fwsize" key of a DKFWCheckSum message.
                        String firmwareSize = ConnectionManager.getAssetSizeValue(this.fragment.activity, "STMicroWireless/3_4_3");
                        params.put("fwsize", firmwareSize);
                        Message2 message = new Message2();
                        MessageType messageType = MessageType.DKFWCheckSum;
                        message.setType(messageType);
                        message.setParams(params);
                        request.result = message;
                        // The request goes out on the shared transport, and no screen changes
                        // until the listener gets a reply.
                        DeviceSession.getTransport().handleRequest(device, request);
                        break;
                     }
                     default:
                        break;
                     }
                  } else {
                     // Local devices go to Wi-Fi settings: WifiSettingFragment for Realtek and
                     // Marvell, WifiSettingFragment2 for STMicro, and the firmware check screen
                     // for any other type.
                     switch(wirelessType) {
                     case RealtekWireless:
                     case MarvellWireless: {
                        FirmwareUpdateFragment owner = this.fragment;
                        WifiSettingFragment settingFragment = WifiSettingFragment.newInstance(device, true);
                        owner.activity.showFragmentWithBack(settingFragment, true);
                        return;
                     }
                     case STMicroWirelss: {
                        FirmwareUpdateFragment owner = this.fragment;
                        WifiSettingFragment2 settingFragment = new WifiSettingFragment2();
                        settingFragment.unit = device;
                        owner.activity.showFragmentWithBack(settingFragment, true);
                        return;
                     }
                     default:
                        FirmwareCheckFragment checkFragment = new FirmwareCheckFragment();
                        this.fragment.activity.showFragmentWithBack(checkFragment, true);
                     }
                  }
               } else {
                  // Reached when the resolved state is UNIT_UNAUTHENTICATED; the password screen
                  // receives the device and the isFromSetupWizard argument.
                  Object passwordFragment = new AccountPasswordFragment();
                  ((AccountPasswordFragment)passwordFragment).device = device;
                  Bundle arguments = new Bundle();
                  arguments.putBoolean("isFromSetupWizard", true);
                  ((Fragment)passwordFragment).setArguments(arguments);
                  this.fragment.activity.showFragmentWithBack((Fragment)passwordFragment, true);
               }
            }
         }

      }
   }
}
