/*
 * Offers three device resets, each confirmed in a dialog before a RESET request carrying its type
 * number is sent to the device. onCreateView wires three rows to onClick, which maps the tapped
 * row to type 0, 1 or 2 and calls showConfirmDialog. That dialog picks the matching message, and
 * its OK button builds and sends the request. The reply callback switches on the status: on OK,
 * types 0 and 2 return the activity to its root screen and type 1 pops back one level.
 * Authentication and other errors show dialogs through the dialog manager.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

public final class ResetTypeFragment extends Fragment implements View.OnClickListener {
    /**
     * The device the reset is sent to. It is not assigned in this class, so it must be set before
     * a reset is confirmed.
     */
    DeviceNode device;
    MainActivity mainActivity;
    FragmentManager fragmentManager;

    private void showConfirmDialog(final int type) {
        // Not cancelable, so the user must choose OK or Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setCancelable(false);

        int resource;
        // Picks the confirmation text by type. Types 0 and 1 have their own messages; type 2, or
        // any other value, falls to the wireless reset text.
        switch (type) {
            case 0:
                resource = R.string.dialog_RESET_UNIT_ALL_message;
                break;

            case 1:
                resource = R.string.dialog_RESET_DEV_ALL_message;
                break;

            default:
                resource = R.string.dialog_RESET_WIRELESS_message;
                break;
        }

        builder.setMessage(resource);
        builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {

                // Built only when OK is pressed. Cancel closes the dialog without sending
                // anything.
                Envelope request = new ModeHolder();
                request.id = RequestMode.RESET;
                Message2 message2 = new Message2();
                HashMap<String, String> params = new HashMap<>();
                // The type is sent as its decimal string; for example, type 2 becomes "2".
                params.put("type", String.valueOf(type));
                message2.setParams(params);
                request.result = message2;
                // onSuccess is empty. Every status, OK included, is handled in onFailure.
                request.callback = new ResponseCallback() {
                    public void onSuccess(RequestInfo requestinfo, ResponseEnvelope response) {
                    }

                    public void onFailure(RequestInfo requestinfo, final ResponseEnvelope response) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Result: ");
                        sb.append(response.getStatus().toString());

                        switch (response.getStatus()) {
                            case OK:
                                // On OK, type 1 pops one back stack entry if there is one. Types 0
                                // and 2 skip this block and call popToRoot; for example, type 2
                                // fails the inner test and reaches popToRoot.
                                if (!(type == 0 || type == 2)) {
                                    if (fragmentManager.getBackStackEntryCount() > 0) {
                                        fragmentManager.popBackStack();
                                    }
                                    return;
                                }
                                mainActivity.popToRoot();
                                return;

                            case AUTH_NG:
                                    // An authentication failure shows the back-stack dialog from
                                    // the shared dialog manager, posted to the UI handler.
                                    MainActivity.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                              // Authentication error: push popup
                                              DialogManager.getInstance().showBackStackDialog();
                                        }
                                    });
                                    return;
                            default:
                                MainActivity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                            // Other errors: push error message
                                            DialogManager.getInstance().showNavigationDialog(2);
                                        
                                    }
                                });
                                return;
                         }

                    }
                };
                // Send the request using the transport layer
                DeviceSession.getTransport().handleRequestRetry(device, request);
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(getString(R.string.cancel_btn), null);
        builder.create().show();
    }

    @Override
    public final void onClick(View view) {
        // Each row sends the type whose confirmation text it names: reset_all_texts sends 1
        // (RESET_DEV_ALL), reset_unit_all_texts sends 0, and reset_wireless_texts sends 2.
        switch (view.getId()) {
            case R.id.reset_all_texts:
                showConfirmDialog(1);
                return;

            case R.id.reset_unit_all_texts:
                showConfirmDialog(0);
                return;

            case R.id.reset_wireless_texts:
                showConfirmDialog(2);
                return;

            default:
                return;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.reset_type, container, false);
        mainActivity = (MainActivity) getActivity();
        fragmentManager = getFragmentManager();
        ((FrameLayout) rootView.findViewById(R.id.reset_unit_all_texts)).setOnClickListener(this);
        ((FrameLayout) rootView.findViewById(R.id.reset_wireless_texts)).setOnClickListener(this);
        ((FrameLayout) rootView.findViewById(R.id.reset_all_texts)).setOnClickListener(this);
        setHasOptionsMenu(true);
        mainActivity.setTitleAndNavMode(getString(R.string.Cloud_com_login_btn), 2);
        return rootView;
    }
}
