/*
 * Runs the login screen. It pre-fills the id, the password and two save-option check icons from
 * the network controller's saved login info. The login button is enabled only while the id has at
 * least 4 characters and the password at least 8, and a tap sends a registration request with the
 * typed values. The response status is handled on MainActivity.uiHandler, where OK stores
 * credentials, token and history and other statuses show dialogs. loginInProgress blocks repeat
 * taps and is also cleared by AccountErrorDialogListener and onDestroyView. When an id history
 * exists, a drop-down popup offers the saved ids.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;

import jp.co.peldarel.dknetlib.ConnectionManager;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.ServerNode;
import jp.co.peldarel.dknetlib.convert.TokenParser;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.common.RegistrationRequests;

/**
 * Shows the login screen.
 */

public final class LoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener
{
    View rootView;
    /**
     * Package-visible so AccountErrorDialogListener can hide the loading dialog through it.
     */
    MainActivity activity;
    private Button loginButton;
    private EditText idField;
    private EditText passwordField;
    private ImageView idSaveIcon;
    private ImageView passwordSaveIcon;
    private PopupWindow idPopupWindow;
    private OptionPicker idHistoryPopup;
    private LinearLayout topLayout;
    private LinearLayout middleLayout;
    private LinearLayout bottomLayout;
    /**
     * These mirror the two check icons; the click handling below turns the id option on only
     * together with the password option, and both values go to setLoginInfo after a successful
     * login.
     */
    private boolean saveIdChecked = false;
    private boolean savePasswordChecked = false;
    /**
     * The current text lengths of the two fields, kept by their text watchers so either watcher
     * can decide the button state without reading the other field.
     */
    private int idLength = 0;
    private int passwordLength = 0;
    /**
     * True from a login tap until the response has been handled; package-visible so
     * AccountErrorDialogListener can reset it.
     */
    boolean loginInProgress = false;
    /**
     * Set when either field gains focus and consumed by onTouch, which then pulls focus off the
     * fields on the next finger lift.
     */
    private boolean focusResetPending = false;

    private void hideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Keeps the two save options linked: turning the id option on also turns the password option
     * on, and turning the password option off also turns the id option off, so these taps never
     * leave the id option on without the password option.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.loginIdSaveIcon:
                if (saveIdChecked)
                {
                    saveIdChecked = false;
                    idSaveIcon.setImageResource(R.drawable.go_check_off);
                }
                else
                {
                    saveIdChecked = true;
                    idSaveIcon.setImageResource(R.drawable.go_check_on);
                    // checking this option also checks the password option
                    savePasswordChecked = true;
                    passwordSaveIcon.setImageResource(R.drawable.go_check_on);
                }
                break;
            case R.id.loginPasswordSaveIcon:
                if (savePasswordChecked)
                {
                    savePasswordChecked = false;
                    passwordSaveIcon.setImageResource(R.drawable.go_check_off);
                    // Unchecking the password option drops the id option as well.
                    saveIdChecked = false;
                    idSaveIcon.setImageResource(R.drawable.go_check_off);
                }
                else
                {
                    savePasswordChecked = true;
                    passwordSaveIcon.setImageResource(R.drawable.go_check_on);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        topLayout = (LinearLayout) rootView.findViewById(R.id.loginTopLayout);
        // All three layouts share onTouch, so a tap anywhere outside the fields can clear focus
        // from them.
        topLayout.setOnTouchListener(this);
        middleLayout = (LinearLayout) rootView.findViewById(R.id.loginMiddleLayout);
        middleLayout.setOnTouchListener(this);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.loginBottomLayout);
        bottomLayout.setOnTouchListener(this);

        activity = (MainActivity) getActivity();


        // retrieve saved id data
        DeviceSlot savedData = MainActivity.getNetController().getLoginInfo();

        idField = (EditText) rootView.findViewById(R.id.loginIdEditText);

        // idLength is seeded here because the text watcher is attached only further down and does
        // not see this setText.
        if (savedData != null && savedData.name != null)
        {
            idField.setText(savedData.name);
            idLength = savedData.name.length();
        }

        idField.setHint(activity.getResources().getString(R.string.loginIdHint));

        // Gaining focus arms focusResetPending for onTouch; losing focus hides the keyboard.
        idField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    focusResetPending = true;
                }
                else
                {
                    hideKeyboard(v);
                }
            }
        });

        idField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Recomputes the state from both lengths; for example, id "abcd" with a
                // 7-character password keeps the button disabled until an eighth character is
                // typed. loginButton is assigned further down, before any user edit can fire this
                // watcher.
                idLength = charSequence.length();
                if (idLength >= 4 && passwordLength >= 8)
                {
                    loginButton.setEnabled(true);
                }
                else
                {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        passwordField = (EditText) rootView.findViewById(R.id.loginPasswordEditText);

        // The password is restored from the saved slot's host field only when its connected flag,
        // also read as savePassword below, is true.
        if (savedData != null && savedData.host != null && savedData.connected == true)
        {
            passwordField.setText(savedData.host);
            passwordLength = savedData.host.length();
        }

        passwordField.setHint(activity.getResources().getString(R.string.loginPasswordHint));

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    focusResetPending = true;
                }
                else
                {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                passwordLength = charSequence.length();
                if (idLength >= 4 && passwordLength >= 8)
                {
                    loginButton.setEnabled(true);
                }
                else
                {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        // Both icons start unchecked and are then switched from the saved flags below.
        idSaveIcon = (ImageView) rootView.findViewById(R.id.loginIdSaveIcon);
        idSaveIcon.setImageResource(R.drawable.go_check_off);
        idSaveIcon.setOnClickListener(this);

        passwordSaveIcon = (ImageView) rootView.findViewById(R.id.loginPasswordSaveIcon);
        passwordSaveIcon.setImageResource(R.drawable.go_check_off);
        passwordSaveIcon.setOnClickListener(this);

        if (savedData != null)
        {
            boolean saveId = savedData.enabled;
            boolean savePassword = savedData.connected;

            // initialize icons according to saved data
            if (saveId == true)
            {
                // With the id option saved, both icons are drawn checked, but the next block
                // redraws the password icon from the saved password flag and so has the final say
                // on it.
                passwordSaveIcon.setImageResource(R.drawable.go_check_on);
                idSaveIcon.setImageResource(R.drawable.go_check_on);
                saveIdChecked = saveId;
                savePasswordChecked = savePassword;
            }
            else
            {
                idSaveIcon.setImageResource(R.drawable.go_check_off);
            }

            if (savePassword == true)
            {
                passwordSaveIcon.setImageResource(R.drawable.go_check_on);
                savePasswordChecked = savePassword;

            }
            else
            {
                passwordSaveIcon.setImageResource(R.drawable.go_check_off);
            }
        }

        loginButton = (Button) rootView.findViewById(R.id.loginLoginButton);
        // The initial button state comes from the actual field texts, which covers the pre-filled
        // values that the watchers never saw.
        if (idField.getText().length() >= 4 && passwordField.getText().length() >= 8)
        {
            loginButton.setEnabled(true);
        }
        else
        {
            loginButton.setEnabled(false);
        }
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {

                // don't do anything if network activity is active
                if (loginInProgress)
                {
                    return;
                }
                // Set before the request is sent, so a second tap during the network round trip
                // returns early.
                loginInProgress = true;

                activity.showLoadingDialog(true);

                // Read once at tap time; the callback saves exactly these values even if the
                // fields change meanwhile.
                final String id = idField.getText().toString();
                final String password = passwordField.getText().toString();

                // All outcome handling sits in onFailure, which branches on the response status,
                // OK included; onSuccess does nothing.
                RegistrationRequests.sendRegistration(id, password, "", null, new ResponseCallback()
                {
                    @Override
                    public void onSuccess(RequestInfo request, ResponseEnvelope response)
                    {
                    }

                    @Override
                    public void onFailure(RequestInfo request, final ResponseEnvelope response)
                    {

                        final ResultCode result = response.getStatus();

                        // The status is read on the callback's thread, and the UI work is posted
                        // to MainActivity.uiHandler.
                        MainActivity.uiHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                switch (result)
                                {
                                    case OK:
                                        // Stores the id, the password, both save options and a
                                        // token parsed from the response values, then marks the
                                        // login as remembered before the history is written.
                                        MainActivity.getNetController().setLoginInfo(id, password, saveIdChecked, savePasswordChecked, TokenParser.parseToken(response.getResult().getValues()));
                                        MainActivity.getNetController().setRemembered(true);

                                        // save login info
                                        MainActivity.getNetController().loginStore.saveHistory();

                                        activity.showErrorMessage(id);

                                        break;

                                    case TRUST_NG:

                                        activity.showLoadingDialog(false);
                                        DialogManager.getInstance().showLogoutDialog(0);
                                        break;

                                    case AUTH_NG:

                                        activity.showLoadingDialog(false);
                                        DialogManager.getInstance().showRestartDialog(0);
                                        break;

                                    // The loading dialog stays up in this branch; the alert cannot
                                    // be cancelled, and its OK button goes through
                                    // AccountErrorDialogListener, which hides the dialog.
                                    case ACCOUNT_NG:
                                        AlertDialog.Builder errorPopup = new AlertDialog.Builder(activity);
                                        errorPopup.setCancelable(false);
                                        errorPopup.setTitle(activity.getString(R.string.errorMessageTitle));
                                        errorPopup.setMessage(activity.getString(R.string.accountErrorMessage));
                                        errorPopup.setPositiveButton(activity.getString(R.string.okButton), new AccountErrorDialogListener(LoginFragment.this));
                                        errorPopup.create().show();
                                        break;
                                    default:
                                        activity.showLoadingDialog(false);
                                        DialogManager.getInstance().showRetryDialog(0);
                                        break;
                                }
                                // Runs after every branch, ACCOUNT_NG included, so the flag is
                                // already clear while that alert is still open.
                                loginInProgress = false; // requests is finished - ready for next one
                            }
                        });
                    }
                });

                // Runs right after the request is handed off, without waiting for the response.
                hideKeyboard(v);
            }
        });

        // The popup and its button listener are set up only when the history holds at least one
        // slot; with an empty history, idPopupWindow and idHistoryPopup stay null.
        ArrayList<DeviceSlot> savedIds = MainActivity.getNetController().loginStore.history.slots;

        if (savedIds.size() > 0)
        {
            idPopupWindow = new PopupWindow(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(16, 0, 16, 0);
            idPopupWindow.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            View popupView = activity.getLayoutInflater().inflate(R.layout.popup_ids, null);

            idHistoryPopup = new OptionPicker(activity, idPopupWindow, popupView, savedIds, idField);

            idPopupWindow.setOutsideTouchable(true);
            idPopupWindow.setFocusable(true);
            idPopupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            idPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            idPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            ImageView popupButton = (ImageView) rootView.findViewById(R.id.loginIdPopupButton);

            popupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reloads the slots on every open, so entries saved since onCreateView are
                    // shown.
                    idHistoryPopup.items = MainActivity.getNetController().loginStore.history.slots;
                    PopupWindow p = idPopupWindow;
                    OptionPicker picker = idHistoryPopup;

                    // clear highlight on all option rows
                    for (int i = 0; i < picker.rows.length; ++i)
                    {
                        picker.rows[i].setBackgroundColor(picker.activity.getResources().getColor(R.color.background_material_dark));
                        picker.icons[i].setVisibility(View.GONE);
                    }

                    // create list of rows
                    ConnectionManager s;
                    s = DeviceSession.getDispatcher();
                    ServerNode n;
                    n = (ServerNode) s.connectionInfo;

                    // Labels are filled and rows shown only while the dispatcher has connection
                    // info; otherwise the rows keep their previous state. The loop needs rows and
                    // labels to hold at least as many entries as items.
                    if (n != null)
                    {
                        String selectedId = picker.input.getText().toString();
                        for (int i = 0; i < picker.items.size(); ++i)
                        {
                            picker.labels[i].setText(picker.items.get(i).name);

                            // check if item was the last/current selection
                            if (picker.items.get(i).name.equals(selectedId))
                            {
                                picker.rows[i].setBackgroundColor(picker.activity.getResources().getColor(R.color.material_blue_500));
                                // The matching row is also recorded in the picker's selected map,
                                // keyed by the row's view id.
                                picker.selected.put(picker.rows[i].getId(), true);
                            }
                            picker.rows[i].setVisibility(View.VISIBLE);
                        }
                    }

                    // create popup window and anchor below id field
                    p.setContentView(picker.root);
                    // Anchored to the popup button and shifted down by the field height, read at
                    // click time, plus 10 pixels.
                    final int offset = idField.getHeight();
                    idPopupWindow.showAsDropDown(v, 0, offset + 10);
                    // The keyboard is hidden after the popup is shown, so it does not cover the
                    // list.
                    hideKeyboard(v);
                }
            });

            // A picked slot replaces the id. The password is cleared first so that a slot without
            // a saved password does not keep the previous one, then refilled from the slot's host
            // when its connected flag is set. These setText calls pass through the text watchers,
            // which update the lengths and the button.
            idHistoryPopup.listener = new OnIdSelectedListener()
            {
                @Override
                public void onIdSelected(DeviceSlot idItem)
                {
                    passwordField.setText("");
                    idField.setText(idItem.name);
                    if (idItem.connected)
                    {
                        passwordField.setText(idItem.host);
                    }
                }
            };
        }

        // initialize title and navigation
        ((MainActivity) getActivity()).setTitleAndNavMode(getString(R.string.backTitleLogin), 2);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the flag after hiding the keyboard lets a recreated view start a new login.
        super.onDestroyView();
        hideKeyboard(rootView);
        loginInProgress = false;
    }

    /**
     * Implemented below and assigned to the picker's listener field to receive the chosen slot.
     */
    interface OnIdSelectedListener
    {
        void onIdSelected(DeviceSlot slot);
    }

    /**
     * Only the password case acts, hiding the keyboard when that field loses focus; the id case
     * and any other view do nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {

        switch (v.getId())
        {
            case R.id.loginIdEditText:
                break;
            case R.id.loginPasswordEditText:
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only a finger lift with a pending reset requests focus for the top layout, pulling it
        // off the text fields so their focus listeners hide the keyboard. Returning true consumes
        // every touch on the three layouts.
        if (event.getAction() == MotionEvent.ACTION_UP && focusResetPending)
        {
            topLayout.requestFocus();
            focusResetPending = false;
        }
        return true;
    }
}
