/*
 * Runs a retry of the device connection check after an error. The constructor builds a wait dialog
 * on the UI thread. showConfirmDialog posts an error alert whose OK button shows that dialog and
 * restarts the dispatcher with this helper as listener. onComplete reads the target device's MAC
 * from its basic-info values, dismisses the dialog and looks for the same MAC among the returned
 * items. A match pops back to root, and no match on an STMicro module shows targetFragment; either
 * move happens only while the main activity is in the foreground.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class ConnectionDialogHelper implements EventListener {
    MainActivity activity;
    Dialog waitDialog;
    private String mac;
    private DeviceNode device;
    /**
     * Must be assigned before onComplete runs with no MAC match on an STMicro module, because that
     * is the fragment shown then.
     */
    public Fragment targetFragment;

    public ConnectionDialogHelper(MainActivity activity, final DeviceNode device) {
        this.activity = activity;
        this.device = device;

        // The dialog is built in a runnable posted to the UI handler, so it is created on the UI
        // thread and cannot be tapped away, because it is not cancelable.
        MainActivity.uiHandler.post(new Runnable() {
            public void run() {
                waitDialog = new Dialog(ConnectionDialogHelper.this.activity, R.style.Theme_Dialog_BaseCustomDialog);
                waitDialog.setContentView(R.layout.dialog_try_connect);
                waitDialog.setCancelable(false);
            }
        });
    }

    @Override
    public void onReceive(InfoProvider provider) {
    }

    @Override
    public void onComplete(InfoProvider provider) {
        // The MAC of the device given to the constructor; each returned item is compared against
        // it below.
        HashMap<String, String> rsMap = DeviceSession.getListenerRegistry().findListener(device, MessageType.DKBasicInfo).getValues();
        mac = rsMap.get("mac");

        // The dialog is dismissed through the UI handler before the result is examined, so it
        // closes whichever branch is taken.
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                waitDialog.dismiss();
            }
        });

        boolean isExist = false;
        // The whole list is scanned and isExist stays true once set; an empty list leaves it
        // false.
        for (DeviceNode d : provider.getItems()) {
            HashMap<String, String> rsMapA = DeviceSession.getListenerRegistry().findListener(d, MessageType.DKBasicInfo).getValues();
            String mac = rsMapA.get("mac");

            if (this.mac.equals(mac)) {
                isExist = true;
            }
        }

        if (isExist) {
            if (MainActivity.isInForeground()) {
                activity.popToRoot();
            }
        } else {
            if (MainActivity.isInForeground()) {
                // Other module types get no navigation when the device is missing; only the dialog
                // is closed.
                if (device.config.moduleType == WirelessType.STMicroWirelss) {
                    activity.showFragmentWithBack(targetFragment, true);
                }
            }
        }
    }

    public void showConfirmDialog() {
        MainActivity.uiHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle(R.string.dlg_title_error);
                // Two messages joined by a blank line.
                builder.setMessage(activity.getString(2131624320) + "\n\n" + activity.getString(2131624322));

                builder.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        waitDialog.show();

                        // This helper is passed as the listener, so the search result comes back
                        // through onComplete.
                        DeviceSession.getDispatcher().restart(ConnectionDialogHelper.this, null);
                    }
                });

                builder.show();
            }
        });
    }
}
