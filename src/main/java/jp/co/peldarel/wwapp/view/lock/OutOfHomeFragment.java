/*
 * Turns a device's out-of-home setting on or off from a switch and keeps the screen's layouts in
 * step with it. The caller must set settingsRequest before the fragment is shown: onCreateView
 * reads its credential map for userId, and onResume reads its config to set the switch before
 * attaching the listener. Turning the switch on looks up a stored account through DeviceSession's
 * dispatcher and, after a confirm dialog, sends an enable request. Turning it off sends a
 * home-only request with the device's own credentials. When either request's onFailure reports OK,
 * a BASIC_INFO request follows, its reply goes into settingsRequest via applyConnection, and UI
 * changes are posted to MainActivity.uiHandler.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

public final class OutOfHomeFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Looked up by the change-password id and used as that click target. It is visible only while
     * the setting is on.
     */
    LinearLayout buttonLayout;
    MainActivity mainActivity;
    /**
     * Visible while the setting is off. Hidden with GONE, and the hiddenLayout content shown, once
     * it is on.
     */
    LinearLayout settingsLayout;
    /**
     * The device this screen edits. It supplies the credential map and config.sending, receives
     * applyConnection results, and is passed to the transport, IdEntryFragment and
     * ChangePasswordFragment.
     */
    DeviceNode settingsRequest;
    TextView statusText;
    /**
     * Starts as the credential map's id in onCreateView and is replaced by the dispatcher's
     * account id when enabling. It is the text put into statusText.
     */
    String userId;
    private SwitchCompat outOfHomeSwitch;
    LinearLayout hiddenLayout;
    final String logTag = getClass().getName();
    /**
     * When true, onCheckedChanged returns before sending anything.
     */
    private boolean ignoreCheckChange = false;
    /**
     * The dispatcher account's apw value, held only to send with the enable request.
     */
    private String userPassword;

    /**
     * Runs the whole request chain for a switch change. Checked leads to account lookup, confirm
     * dialog and an enable request. Unchecked leads straight to a disable request. The loading
     * dialog is shown first on both paths.
     */
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (this.ignoreCheckChange) {
            return;
        }
        // Built before branching, so the null-account path and the dialog's No button both open an
        // IdEntryFragment already bound to settingsRequest.
        final IdEntryFragment idEntryFragment = new IdEntryFragment();
        idEntryFragment.accountInfo = this.settingsRequest;
        this.mainActivity.showLoadingDialog(true);
        if (isChecked) {
            HashMap<String, String> hashMap = null;
            // A NullPointerException from getDispatcher or findAccountInfo is handled like a null
            // map, so both lead to manual ID entry.
            try {
                hashMap = DeviceSession.getDispatcher().findAccountInfo();
            } catch (NullPointerException ignored) {

            }
            // No stored account means manual entry. The loading dialog is cleared first, because
            // nothing else on this path would clear it.
            if (hashMap == null) {
                this.mainActivity.showLoadingDialog(false);
                this.mainActivity.showFragmentWithBack(idEntryFragment, true);
            } else {
                // The id and apw are copied into fields because the Yes handler runs later and
                // rebuilds the request parameters from them.
                this.userId = hashMap.get("id");
                this.userPassword = hashMap.get("apw");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.out_of_home_dialog_message));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The loading dialog was cleared before the confirm dialog appeared, so it
                        // is shown again for the request.
                        OutOfHomeFragment.this.mainActivity.showLoadingDialog(true);
                        Envelope modeHolder = new ModeHolder();
                        Message2 message = new Message2();
                        message.setType(MessageType.DKOutOfHomeSetting);
                        HashMap<String, String> hashMap = new HashMap<>();
                        // The enable request pairs RequestMode.DEVICE_LIST with a
                        // DKOutOfHomeSetting message whose parameters are the stored account's id
                        // and apw.
                        modeHolder.id = RequestMode.DEVICE_LIST;
                        hashMap.put("id", OutOfHomeFragment.this.userId);
                        hashMap.put("apw", OutOfHomeFragment.this.userPassword);
                        message.setParams(hashMap);
                        modeHolder.result = message;
                        modeHolder.callback = new ResponseCallback() {
                            @Override
                            public final void onFailure(RequestInfo requestInfo, final ResponseEnvelope responseEnvelope) {
                                ResultCode status = responseEnvelope.getStatus();
                                StringBuilder sb = new StringBuilder("result : ");
                                sb.append(status);
                                switch (status) {
                                    case TRUST_NG:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                DialogManager.getInstance().showLogoutDialog(2);
                                            }
                                        });
                                        return;
                                    case AUTH_NG:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                DialogManager.getInstance().showRestartDialog(2);
                                            }
                                        });
                                        return;
                                    case OK:
                                        // Fixed at true and captured by the inner callbacks, so
                                        // this chain always applies and shows the enabled state.
                                        final boolean enabled = true;
                                        Envelope modeHolder = new ModeHolder();
                                        modeHolder.id = RequestMode.BASIC_INFO;
                                        modeHolder.callback = new ResponseCallback() {
                                            @Override
                                            public final void onSuccess(RequestInfo requestInfo, final ResponseEnvelope responseEnvelope) {
                                                ResultCode status = responseEnvelope.getStatus();
                                                switch (status) {
                                                    case TRUST_NG:
                                                        MainActivity.uiHandler.post(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                DialogManager.getInstance().showLogoutDialog(2);
                                                            }
                                                        });
                                                        return;
                                                    case AUTH_NG:
                                                        MainActivity.uiHandler.post(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                                DialogManager.getInstance().showRestartDialog(2);
                                                            }
                                                        });
                                                        return;
                                                    case OK:
                                                        HashMap<String, String> values = responseEnvelope.getResult().getValues();
                                                        // Stores the BASIC_INFO reply's id, port and pw on
                                                        // the device together with the enabled flag before
                                                        // the UI is told. An id such as "abc" ends up both
                                                        // in applyConnection and, through userId, in
                                                        // statusText.
                                                        OutOfHomeFragment.this.settingsRequest.applyConnection(enabled, values.get("id"), values.get("port"), values.get("pw"));
                                                        MainActivity.uiHandler.post(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                                // enabled is true in this chain. The settings layout
                                                                // is therefore removed, the hidden layout and the
                                                                // change-password button are shown, and statusText
                                                                // gets the dispatcher's account id.
                                                                if (enabled) {
                                                                    OutOfHomeFragment.this.settingsLayout.setVisibility(View.GONE);
                                                                    OutOfHomeFragment.this.hiddenLayout.setVisibility(View.VISIBLE);
                                                                    OutOfHomeFragment.this.buttonLayout.setVisibility(View.VISIBLE);
                                                                    OutOfHomeFragment.this.statusText.setText(OutOfHomeFragment.this.userId);
                                                                    return;
                                                                }
                                                                OutOfHomeFragment.this.settingsLayout.setVisibility(View.VISIBLE);
                                                                OutOfHomeFragment.this.hiddenLayout.setVisibility(View.INVISIBLE);
                                                                OutOfHomeFragment.this.buttonLayout.setVisibility(View.INVISIBLE);
                                                                return;
                                                            }
                                                        });
                                                        return;
                                                    default:
                                                        MainActivity.uiHandler.post(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                                DialogManager.getInstance().showRetryDialog(2);
                                                            }
                                                        });
                                                        return;
                                                }
                                            }

                                            @Override
                                            public final void onFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
                                                String tag = OutOfHomeFragment.this.logTag;
                                                MainActivity.uiHandler.post(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                        DialogManager.getInstance().showRetryDialog(2);
                                                    }
                                                });
                                            }
                                        };
                                        // The second request uses handleRequest, while the enable
                                        // itself went through handleRequestRetry.
                                        DeviceSession.getTransport().handleRequest(OutOfHomeFragment.this.settingsRequest, modeHolder);
                                        // The first request's callback returns here without a UI
                                        // post. The loading dialog stays up until the BASIC_INFO
                                        // callback clears it.
                                        return;
                                    default:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                DialogManager.getInstance().showRetryDialog(2);
                                            }
                                        });
                                        return;
                                }
                            }

                            @Override
                            public final void onSuccess(RequestInfo requestInfo, final ResponseEnvelope responseEnvelope) {
                                ResultCode status = responseEnvelope.getStatus();
                                switch (status) {
                                    case TRUST_NG:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                DialogManager.getInstance().showLogoutDialog(2);
                                            }
                                        });
                                        return;
                                    case AUTH_NG:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                DialogManager.getInstance().showRestartDialog(2);
                                            }
                                        });
                                        return;
                                    default:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                DialogManager.getInstance().showRetryDialog(2);
                                            }
                                        });
                                        return;
                                }
                            }
                        };
                        // The enable request is sent with handleRequestRetry, and this is the last
                        // step of the Yes handler.
                        DeviceSession.getTransport().handleRequestRetry(OutOfHomeFragment.this.settingsRequest, modeHolder);
                    }
                });
                // Choosing No skips the stored account and sends the user to manual ID entry with
                // the same prepared fragment.
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        OutOfHomeFragment.this.mainActivity.showFragmentWithBack(idEntryFragment, true);
                    }
                });
                AlertDialog create = builder.create();
                // A touch outside does not close the dialog, so the user has to pick Yes or No.
                create.setCanceledOnTouchOutside(false);
                // The loading dialog from the start of onCheckedChanged is cleared only now, just
                // before the confirm dialog is shown.
                this.mainActivity.showLoadingDialog(false);
                create.show();
            }
            return;
        }
        // Unchecked path: no confirmation. The disable request is built straight from
        // settingsRequest's credential map.
        Envelope modeHolder = new ModeHolder();
        Message2 message = new Message2();
        message.setType(MessageType.DKOutOfHomeSetting);
        HashMap hashMap2 = new HashMap<>();
        // RequestMode.CONNECT_HOME_ONLY is sent with the device's current id, apw and port. If
        // getCredentialMap returns null here, the get calls throw, because this path has no catch.
        modeHolder.id = RequestMode.CONNECT_HOME_ONLY;
        hashMap2.put("id", this.settingsRequest.getCredentialMap().get("id"));
        hashMap2.put("apw", this.settingsRequest.getCredentialMap().get("apw"));
        hashMap2.put("port", this.settingsRequest.getCredentialMap().get("port"));
        message.setParams(hashMap2);
        modeHolder.result = message;
        modeHolder.callback = new ResponseCallback() {
            @Override
            public final void onFailure(RequestInfo requestInfo, final ResponseEnvelope responseEnvelope) {
                ResultCode status = responseEnvelope.getStatus();
                String str = OutOfHomeFragment.this.logTag;
                StringBuilder sb = new StringBuilder("result : ");
                sb.append(status);
                switch (status) {
                    case TRUST_NG:
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                DialogManager.getInstance().showLogoutDialog(2);
                            }
                        });
                        return;
                    case AUTH_NG:
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                DialogManager.getInstance().showRestartDialog(2);
                            }
                        });
                        return;
                    case OK:
                        // Fixed at false, so this chain records the disabled state in
                        // applyConnection and always takes the settings-layout branch in the UI
                        // update.
                        final boolean enabled = false;
                        Envelope modeHolder = new ModeHolder();
                        modeHolder.id = RequestMode.BASIC_INFO;
                        modeHolder.callback = new ResponseCallback() {
                            @Override
                            public final void onSuccess(RequestInfo requestInfo, final ResponseEnvelope responseEnvelope) {
                                ResultCode status = responseEnvelope.getStatus();
                                switch (status) {
                                    case TRUST_NG:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                DialogManager.getInstance().showLogoutDialog(2);
                                            }
                                        });
                                        return;
                                    case AUTH_NG:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                DialogManager.getInstance().showRestartDialog(2);
                                            }
                                        });
                                        return;
                                    case OK:
                                        HashMap<String, String> values = responseEnvelope.getResult().getValues();
                                        // The device is updated with enabled false and the id,
                                        // port and pw that BASIC_INFO reports.
                                        OutOfHomeFragment.this.settingsRequest.applyConnection(enabled, values.get("id"), values.get("port"), values.get("pw"));
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                if (enabled) {
                                                    OutOfHomeFragment.this.settingsLayout.setVisibility(View.GONE);
                                                    OutOfHomeFragment.this.hiddenLayout.setVisibility(View.VISIBLE);
                                                    OutOfHomeFragment.this.buttonLayout.setVisibility(View.VISIBLE);
                                                    OutOfHomeFragment.this.statusText.setText(OutOfHomeFragment.this.userId);
                                                    return;
                                                }
                                                // These use INVISIBLE, so the hidden layout and the
                                                // button keep their space. onResume uses GONE for
                                                // the same off state.
                                                OutOfHomeFragment.this.settingsLayout.setVisibility(View.VISIBLE);
                                                OutOfHomeFragment.this.hiddenLayout.setVisibility(View.INVISIBLE);
                                                OutOfHomeFragment.this.buttonLayout.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                        return;
                                    default:
                                        MainActivity.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                                DialogManager.getInstance().showRetryDialog(2);
                                            }
                                        });
                                        return;
                                }
                            }

                            @Override
                            public final void onFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
                                String tag = OutOfHomeFragment.this.logTag;
                                MainActivity.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                        DialogManager.getInstance().showRetryDialog(2);
                                    }
                                });
                            }
                        };
                        // The follow-up uses handleRequest, while the disable request itself went
                        // through handleRequestRetry.
                        DeviceSession.getTransport().handleRequest(OutOfHomeFragment.this.settingsRequest, modeHolder);
                        return;
                    default:
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                DialogManager.getInstance().showRetryDialog(2);
                            }
                        });
                        return;
                }
            }

            @Override
            public final void onSuccess(RequestInfo requestInfo, final ResponseEnvelope responseEnvelope) {
                ResultCode status = responseEnvelope.getStatus();
                String str = OutOfHomeFragment.this.logTag;
                StringBuilder sb = new StringBuilder("ERROR - onGetFinished : ");
                sb.append(status);
                switch (status) {
                    case TRUST_NG:
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                DialogManager.getInstance().showLogoutDialog(2);
                            }
                        });
                        return;
                    case AUTH_NG:
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                DialogManager.getInstance().showRestartDialog(2);
                            }
                        });
                        return;
                    default:
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                OutOfHomeFragment.this.mainActivity.showLoadingDialog(false);
                                DialogManager.getInstance().showRetryDialog(2);
                            }
                        });
                        return;
                }
            }
        };
        // Nothing is posted to the UI here. The loading dialog shown at the start stays until a
        // callback posts a runnable that clears it.
        DeviceSession.getTransport().handleRequestRetry(this.settingsRequest, modeHolder);
    }

    @Override
    public final void onClick(View view) {
        // Only the change-password view is registered with this listener. It opens
        // ChangePasswordFragment for the same device, with a back entry.
        if (view.getId() == R.id.button_change_password) {
            ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
            changePasswordFragment.device = this.settingsRequest;
            this.mainActivity.showFragmentWithBack(changePasswordFragment, true);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_out_of_home_setting, viewGroup, false);
        this.mainActivity = (MainActivity)getActivity();
        this.outOfHomeSwitch = (SwitchCompat) inflate.findViewById(R.id.out_of_home_setting_switch);
        this.settingsLayout = (LinearLayout) inflate.findViewById(R.id.lay_settings);
        this.hiddenLayout = (LinearLayout) inflate.findViewById(R.id.lay_hidden);
        // The change-password view is held as a LinearLayout and doubles as the button row whose
        // visibility follows the on or off state.
        this.buttonLayout = (LinearLayout) inflate.findViewById(R.id.button_change_password);
        this.buttonLayout.setOnClickListener(this);
        this.statusText = (TextView) inflate.findViewById(R.id.out_of_home_user_id);
        // A NullPointerException from a missing settingsRequest or credential map leaves userId as
        // an empty string, so statusText shows nothing rather than the view failing to build.
        try {
            Map credentialMap = this.settingsRequest.getCredentialMap();
            this.userId = (String) credentialMap.get("id");
        } catch (NullPointerException unused) {
            this.userId = "";
        }
        this.mainActivity.setTitleAndNavMode(getString(R.string.menu_out_of_home), 2);
        return inflate;
    }

    /**
     * settingsRequest must be set before this runs, because config.sending is read without a
     * null check. The flag decides the switch state and which layouts are visible.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (this.settingsRequest.config.sending) {
            this.outOfHomeSwitch.setChecked(true);
            this.settingsLayout.setVisibility(View.GONE);
            this.hiddenLayout.setVisibility(View.VISIBLE);
            this.buttonLayout.setVisibility(View.VISIBLE);
            this.statusText.setText(this.userId);
        } else {
            this.outOfHomeSwitch.setChecked(false);
            this.settingsLayout.setVisibility(View.VISIBLE);
            this.hiddenLayout.setVisibility(View.GONE);
            this.buttonLayout.setVisibility(View.GONE);
        }
        // The listener is attached after setChecked. On the first resume the state set above
        // cannot start a request, and on later resumes setChecked only notifies when the state
        // actually changes.
        this.outOfHomeSwitch.setOnCheckedChangeListener(this);
    }
}
