/*
 * Sends a key typed by the user to the device as a registration request, then acts on the result
 * code. onCreateView sets up the input field and its filters and asks for an options menu.
 * onCreateOptionsMenu wires the menu's image button, which stays disabled until the text is long
 * enough. Pressing it hides the keyboard, shows a blocking progress dialog and hands the request
 * to the transport's handleRequestRetry. The reply callback moves to the UI handler, closes the
 * dialog and then refreshes the panels it was given, opens the next setup screen, pops back, or
 * shows an error.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.consumption.UnitItem;
import jp.co.peldarel.wwapp.view.schedule.ScheduleView;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment;

public final class AccountPasswordFragment extends Fragment {
    /**
     * Optional panels that are refreshed after a successful registration. Any that is null is
     * skipped, and nothing in this class assigns them.
     */
    public ClimatePanel homeFragment;
    public ScheduleView scheduleFragment;
    public UnitItem consumptionFragment;
    MainActivity mainActivity;
    FragmentManager fragmentManager;
    /**
     * The device the key is sent to, and the device the next setup screens open for. It is read
     * but never assigned in this class, so it must be set before the button is pressed.
     */
    public DeviceNode device;
    EditText passwordInput;
    /**
     * Blocking spinner shown while the request is in flight. The reply handler dismisses it first,
     * whatever the result.
     */
    Dialog progressDialog;

    /**
     * Only the length is checked here. The allowed characters and the 20-character cap come from
     * the input filters in onCreateView, so a valid key has 8 to 20 characters. For example, 7
     * characters keep the button disabled and 8 enable it.
     */
    private boolean isPasswordValid() {
        return passwordInput.getText().toString().length() >= 8;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.navi_right_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.right_menu_item);
        // The menu item's action view is the button itself. Its state is seeded from the current
        // text because the text watcher below only updates it on later edits.
        final ImageButton okImageButton = (ImageButton) menuItem.getActionView();
        okImageButton.setEnabled(isPasswordValid());
        okImageButton.setImageResource(R.drawable.next_off_btn);
        okImageButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        okImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The length is checked again at click time, so a short key is never sent even if
                // the button was enabled.
                if (!isPasswordValid()) return;

                // Hides the keyboard before the dialog covers the screen. The service lookup can
                // return null, hence the check.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Uses the activity as context with a transparent style. In this class it is
                // closed only by the dismiss in the reply handler.
                progressDialog = new Dialog(mainActivity, R.style.TransparentDialog);
                progressDialog.setContentView(R.layout.progress_dialog);
                progressDialog.setCancelable(false); // ✅ Prevents user from closing dialog
                progressDialog.show();

                // This is a TERMINAL_REGISTRATION request whose only parameter "key" holds the entered text.
                Envelope kk = new ModeHolder();
                kk.id = RequestMode.TERMINAL_REGISTRATION;
                Message2 message2 = new Message2();
                HashMap<String, String> map = new HashMap<>();
                map.put("key", passwordInput.getText().toString());
                message2.setParams(map);
                kk.result =  message2;

                // onSuccess does nothing. Every status, OK included, is handled in onFailure by
                // switching on the response status.
                kk.callback = new ResponseCallback() {
                    @Override
                    public void onSuccess(RequestInfo request, ResponseEnvelope response) {
                    }

                    @Override
                    public void onFailure(RequestInfo request, ResponseEnvelope response) {
                        final ResultCode result = response.getStatus();
                        StringBuilder sb = new StringBuilder();
                        sb.append("Result: ");
                        sb.append(result);

                        // All dialog and fragment work below is posted to the UI handler instead
                        // of running on the callback's thread.
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissed before the switch so the spinner closes for every
                                // result code.
                                progressDialog.dismiss();
                                switch (result) {
                                    case OK:
                                        if (homeFragment != null) {
                                            ClimatePanel homeFragment2 = homeFragment;
                                            // Reloads the home panel from the values of the
                                            // basic-info listener registered for that panel's
                                            // unit.
                                            homeFragment2.updateBasicInfo(DeviceSession.getListenerRegistry().findListener(homeFragment2.unitInfo, MessageType.DKBasicInfo).getValues());
                                        }
                                        if (scheduleFragment != null) {
                                            scheduleFragment.showContentLayout();
                                        }
                                        if (consumptionFragment != null) {
                                            consumptionFragment.refresh();
                                        }
                                        // When the isFromSetupWizard argument is true, success
                                        // leads to the next wizard screen; otherwise this screen
                                        // just closes. A fragment with no arguments counts as not
                                        // coming from the wizard.
                                        if (getArguments() != null && getArguments().getBoolean("isFromSetupWizard")) {
                                            MainActivity mainActivity2 = mainActivity;
                                            // If the device needs an upgrade, only a
                                            // MarvellWireless module gets the device info screen,
                                            // marked as coming from the wizard; any other module
                                            // type stays on this screen. Without an upgrade, the
                                            // Wi-Fi setting screen opens for the device.
                                            if (MainActivity.getNetController().requiresUpgrade(device)) {
                                                WirelessType con = device.config.moduleType;
                                                switch (con) {
                                                    case MarvellWireless:
                                                        DeviceInfoFragment newFragment = new DeviceInfoFragment();
                                                        newFragment.unit = device;
                                                        newFragment.fromWizard = true;
                                                        // The device info screen opens only while the
                                                        // activity is in the foreground; otherwise nothing
                                                        // opens and the method returns.
                                                        if (MainActivity.isInForeground()) {
                                                            mainActivity.showFragmentWithBack(newFragment, false);
                                                        }
                                                        return;
                                                    default:
                                                        return;
                                                }
                                            } else {
                                                WifiSettingFragment v1_fragment = WifiSettingFragment.newInstance(device, true);
                                                mainActivity.showFragmentWithBack(v1_fragment, false);
                                                return;
                                            }
                                        } else {
                                            // Pops this screen only when the back stack has an
                                            // entry. An IllegalStateException from the pop is
                                            // swallowed so it does not escape the posted runnable.
                                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                                try {
                                                    fragmentManager.popBackStack();
                                                } catch (IllegalStateException e) {
                                                }
                                            }
                                        return;
                                        }
                                    case AUTH_NG:
                                            // The alert is posted once more to the UI handler, so
                                            // it appears after the current runnable has finished.
                                            MainActivity.uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                // Authentication error: ask for the key again
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                                                builder.setCancelable(false);
                                                builder.setTitle(getString(R.string.AccountError));
                                                builder.setMessage(getString(R.string.error_connect_wifi_password_message_v2));
                                                builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface dialog, int which) {
                                                        // Clearing the text also fires the text watcher,
                                                        // which disables the button until a new key of 8 or
                                                        // more characters is typed.
                                                        passwordInput.setText("");
                                                    }
                                                });
                                                builder.create().show();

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
                        });
                    }
                };

                // Send the request using the transport layer
                DeviceSession.getTransport().handleRequestRetry(device, kk);
            }
        });

        // After every edit, the button's enabled state is recomputed from the new length.
        passwordInput.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable editable) {
                okImageButton.setEnabled(isPasswordValid());
            }

            public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.connect_wifi_session, container, false);
        mainActivity = (MainActivity) getActivity();
        fragmentManager = getFragmentManager();
        passwordInput = (EditText) rootView.findViewById(R.id.edit_passwd);
        // Two filters run on each edit. The first rejects inserted text that contains any
        // character other than ASCII letters, digits, @, dot, underscore, backslash and hyphen.
        // The second caps the field at 20 characters.
        InputFilter[] arrayOfFilter = new InputFilter[2];
        arrayOfFilter[0] = new InputFilter() {
            public final CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
                // The whole inserted text must match, so pasting "ab c" inserts nothing rather
                // than "abc". Deletions still work: their source is empty, so the match fails and
                // the returned empty string is exactly the deletion.
                if (charSequence.toString().matches("^[0-9a-zA-Z@\\.\\_\\\\-]+$")) {
                    return charSequence;
                }
                return "";
            }
        };
        arrayOfFilter[1] = new InputFilter.LengthFilter(20);
        passwordInput.setFilters(arrayOfFilter);
        // Needed for onCreateOptionsMenu to be called. That method reads passwordInput, which is
        // assigned above.
        setHasOptionsMenu(true);
        mainActivity.setTitleAndNavMode(getString(R.string.Cloud_com_login_btn), 2);
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard when the view goes away so it does not stay open over the next
        // screen.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
