/*
 * Screen for changing the device's lock password. The user types the current password, a new one
 * and its confirmation. All three fields share one TextWatcher that validates again on every edit
 * and sets the status text and check button. On a valid click it hides the keyboard, shows the
 * loading dialog and sends the new and current passwords as a DKOutOfHomeSetting message through
 * DeviceSession's transport. ChangePasswordCallback handles the reply and may post
 * ShowResetDialogRunnable, which clears the three fields. userId is read from device in
 * onCreateView, so device must be set before the view is created.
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

/** 暗証番号設定(変更時)画面 */
public final class ChangePasswordFragment extends CredentialFragment {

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
    /**
     * ShowResetDialogRunnable reads these three fields directly to empty them after an ACCOUNT_NG
     * reply.
     */
    EditText currentPassword;
    EditText newPassword;
    EditText confirmPassword;

    /**
     * Both are set in onCreateView and used by ChangePasswordCallback and the runnables to hide
     * the loading dialog and pop the back stack.
     */
    MainActivity mainActivity;
    FragmentManager fragmentManager;

    /**
     * This stays empty until onCreateView copies it from the device's out-of-home ID.
     */
    private String userId = "";
    /**
     * Must be non-null before onCreateView, which reads its connection id. It is also the target
     * of the change request.
     */
    DeviceNode device;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actinbar_regist_lock, menu);
        // The menu item's action view is the ImageButton that acts as the submit button. Its
        // initial state reads all three fields, which onCreateView has already created.
        menuButton = (ImageButton) menu.findItem(R.id.item_regist).getActionView();
        menuButton.setImageResource(R.drawable.ic_btn_check);
        // Starts enabled only if the restored text already passes validation. The text watcher
        // updates it.
        menuButton.setEnabled(validateCredentials(userId, currentPassword.getText().toString(),
                newPassword.getText().toString(), confirmPassword.getText().toString()) == ValidationResult.OK);
        menuButton.setBackgroundColor(Color.argb(0, 0, 0, 0)); // 透明化
        // メニューバーのボタン押下
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the keyboard through confirmPassword's window token. If the manager is
                // null, this step is skipped.
                final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(confirmPassword.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                final String current = currentPassword.getText().toString();
                final String original = newPassword.getText().toString();
                final String confirm = confirmPassword.getText().toString();
                // Validation runs again at click time. On any result other than OK the click does
                // nothing, and no loading dialog is shown.
                if (validateCredentials(userId, current, original, confirm) == ValidationResult.OK) {
                    mainActivity.showLoadingDialog(true);
                    // Only "new_pw" and "spw" are sent. userId is used only for validation on this
                    // screen.
                    HashMap<String, String> prms = new HashMap<>();
                    prms.put("new_pw", newPassword.getText().toString()); // 新しいパスワード
                    prms.put("spw", currentPassword.getText().toString()); // 現在のパスワード
                    Message2 message = new Message2();
                    message.setType(MessageType.DKOutOfHomeSetting);
                    message.setParams(prms);
                    Envelope envelope = new ModeHolder();
                    // This uses ACCOUNT_PASSWORD with the DKOutOfHomeSetting type, and the reply arrives in
                    // ChangePasswordCallback.
                    envelope.id = RequestMode.ACCOUNT_PASSWORD;
                    envelope.result = message;
                    envelope.callback = new ChangePasswordCallback(ChangePasswordFragment.this);
                    // The loading dialog shown above stays until a runnable posted by
                    // ChangePasswordCallback hides it.
                    DeviceSession.getTransport().handleRequestRetry(device, envelope);
                }
            }
        });
    }

    /**
     * 画面生成
     * 
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_lock_password, container, false);
        mainActivity = (MainActivity) this.getActivity();
        fragmentManager = getFragmentManager();
        // Dereferences device, its config and connectionInfo. The id read here is passed to every
        // later validateCredentials call.
        userId = device.config.connectionInfo.getId();
        statusText = (TextView) myView.findViewById(R.id.text_status);

        // One 20-character limit is shared by all three fields. The current password gets the
        // wider passwordFilter, while the new password and its confirmation get the alphanumeric
        // one.
        InputFilter lengthFilter = new InputFilter.LengthFilter(20);
        InputFilter[] idFilters = { passwordFilter, lengthFilter };
        currentPassword = (EditText) myView.findViewById(R.id.edit_current_password);
        currentPassword.addTextChangedListener(textWatcher);
        currentPassword.setFilters(idFilters);

        InputFilter[] passwordFilters = { alphanumericFilter, lengthFilter };
        newPassword = (EditText) myView.findViewById(R.id.edit_new_password);
        newPassword.addTextChangedListener(textWatcher);
        newPassword.setFilters(passwordFilters);

        confirmPassword = (EditText) myView.findViewById(R.id.edit_confirm_password);
        confirmPassword.addTextChangedListener(textWatcher);
        confirmPassword.setFilters(passwordFilters);

        // Without this the fragment's onCreateOptionsMenu is not called, so the check button would
        // never appear.
        setHasOptionsMenu(true);
        // タイトルを設定
        mainActivity.setTitleAndNavMode(getString(R.string.nav_item_change_lock_password), 2);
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
     * パスワード文字列の変換（漢字・Unicode禁止）チェック。
     * 
     * @param source 入力された未加工文字列
     * @param dest 現在表示されている文字列
     * @return チェックが通った場合は入力された未加工文字列を返す。
     *         入力制限にひっかかる文字列が一文字でも入っていた場合＝空文字列を返す。
     */
    private InputFilter passwordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // The class allows ASCII letters, digits, "@", ".", "_", backslash and "-". For
            // example, "a.b@c" is kept whole, while "a b" contains a space and adds nothing. An
            // empty deletion source fails the + match and returns "", which still deletes.
            if (source.toString().matches("^[0-9a-zA-Z@\\.\\_\\\\-]+$")) {
                return source;
            } else {
                return "";
            }
        }
    };

    /**
     * Used for the new password and its confirmation. A chunk with any other character, such as
     * pasting "ab_1", is dropped whole.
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
     * Registered on all three fields, so changing any one of them validates the whole set again.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            statusText.setVisibility(View.VISIBLE);
            // The local named id holds the current password, passed in the slot where
            // ChangeIdFragment passes null.
            final String id = currentPassword.getText().toString();
            final String original = newPassword.getText().toString();
            final String confirm = confirmPassword.getText().toString();
            final ValidationResult result = validateCredentials(userId, id, original, confirm);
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
