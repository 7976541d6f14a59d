/*
 * Screen where the user enters a new lock password twice while the userId stays as set. Both
 * fields share one filter pair and one TextWatcher, which validates again on every edit and
 * updates the status text and the check button's enabled state. On a valid click the button hides
 * the keyboard, shows the loading dialog and sends the id and password as a DKOutOfHomeSetting
 * message through DeviceSession's transport, and ChangeIdCallback handles the reply. Neither
 * device nor userId is assigned anywhere in this class.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;

/** ロック解除 ユーザーID・パスワード変更画面 */
public final class ChangeIdFragment extends CredentialFragment {
    /**
     * The watcher makes it visible on every edit and shows the validation message, green when the
     * result is OK and red otherwise.
     */
    private TextView statusText;
    /**
     * Null until onCreateOptionsMenu runs, which is why the watcher checks it before changing its
     * enabled state.
     */
    private ImageButton menuButton;
    private EditText password;
    private EditText confirmPassword;

    /**
     * Passed to every validateCredentials call and sent as the "id" param. It stays the empty
     * string unless code outside this class assigns it.
     */
    String userId = "";
    /**
     * Target of the change request, and later of the follow-up BASIC_INFO fetch whose values
     * ReconnectCallback writes back into it.
     */
    DeviceNode device;

    /**
     * Both are set in onCreateView, and the callbacks and runnables in this package read them to
     * hide the loading dialog and pop the back stack.
     */
    MainActivity mainActivity;
    FragmentManager fragmentManager;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actinbar_regist_lock, menu);
        // The menu item's action view is the ImageButton that acts as the submit button, and its
        // click listener below sends the request.
        menuButton = (ImageButton) menu.findItem(R.id.item_regist).getActionView();
        menuButton.setImageResource(R.drawable.ic_btn_check);
        // Starts enabled only if the restored text is already valid. The text watcher updates it.
        menuButton.setEnabled(validateCredentials(userId, null, password.getText().toString(),
                confirmPassword.getText().toString()) == ValidationResult.OK);
        menuButton.setBackgroundColor(Color.argb(0, 0, 0, 0)); // 透明化
        // メニューバーのボタン押下
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the keyboard through confirmPassword's window token. If the manager is
                // null, this step is skipped and the rest still runs.
                final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(confirmPassword.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                final String firstPassword = password.getText().toString();
                final String confirm = confirmPassword.getText().toString();
                // Validation runs again at click time. On any result other than OK the click does
                // nothing, and no loading dialog is shown.
                if (validateCredentials(userId, null, firstPassword, confirm) == ValidationResult.OK) {
                    mainActivity.showLoadingDialog(true);
                    // Only "id" and "spw" are sent. The confirmation text is used only for
                    // validation.
                    HashMap<String, String> prms = new HashMap<>();
                    prms.put("id", userId);
                    prms.put("spw", password.getText().toString());
                    Message2 message = new Message2();
                    message.setType(MessageType.DKOutOfHomeSetting);
                    message.setParams(prms);
                    Envelope envelope = new ModeHolder();
                    // This uses DEVICE_LIST, and the reply goes to ChangeIdCallback, which starts a
                    // follow-up fetch on OK.
                    envelope.id = RequestMode.DEVICE_LIST;
                    envelope.result = message;
                    envelope.callback = new ChangeIdCallback(ChangeIdFragment.this);
                    // The loading dialog shown above stays until a runnable posted by
                    // ChangeIdCallback or ReconnectCallback hides it.
                    DeviceSession.getTransport().handleRequestRetry(device, envelope);
                }
            }
        });
    }

    /**
     * 
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_lock_id, container, false);
        mainActivity = (MainActivity) this.getActivity();
        fragmentManager = getFragmentManager();
        statusText = (TextView) myView.findViewById(R.id.text_status);

        // Both fields accept at most 20 characters. The alphanumeric filter comes first in the
        // array, so each inserted chunk is checked before the length cut.
        InputFilter lengthFilter = new InputFilter.LengthFilter(20);
        InputFilter[] filters = { alphanumericFilter, lengthFilter };
        password = (EditText) myView.findViewById(R.id.edit_password);
        password.addTextChangedListener(textWatcher);
        password.setFilters(filters);

        confirmPassword = (EditText) myView.findViewById(R.id.edit_confirm_password);
        confirmPassword.addTextChangedListener(textWatcher);
        confirmPassword.setFilters(filters);

        // Without this the fragment's onCreateOptionsMenu is not called, so the check button would
        // never appear.
        setHasOptionsMenu(true);
        // タイトルを設定
        mainActivity.setTitleAndNavMode(getString(R.string.lock_title_regist_id), 2);
        return myView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 表示されているIMEをクローズさせる。
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(confirmPassword.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Keeps an inserted chunk only if every character is an ASCII letter or digit, and otherwise
     * inserts nothing. For example, pasting "ab1" is kept, while pasting "ab-1" adds nothing. A
     * deletion has an empty source, which fails the + match, so "" is returned and the deletion
     * still goes through.
     */
    private InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            if (source.toString().matches("^[0-9a-zA-Z]+$")) {
                return source;
            } else {
                return "";
            }
        }
    };

    /**
     * Shared by both password fields, so an edit to either one checks the pair again. Only
     * afterTextChanged does work.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            statusText.setVisibility(View.VISIBLE);
            final String pw = password.getText().toString();
            final String confirm = confirmPassword.getText().toString();

            // Null goes in the slot where ChangePasswordFragment passes its current-password text.
            final ValidationResult result = validateCredentials(userId, null, pw, confirm);
            final boolean isReady = result == ValidationResult.OK;
            statusText.setText(result.messageResId);
            statusText.setTextColor(isReady ? Color.GREEN : Color.RED);
            if (menuButton != null) {
                menuButton.setEnabled(isReady);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };
}
