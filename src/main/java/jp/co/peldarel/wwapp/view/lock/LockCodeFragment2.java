/*
 * Screen for typing a four-digit lock code, drawn as four dots over a text field. controlMode
 * picks one of two flows. In control mode, a full code is stored on the device node and sent in a
 * control request, and PinSendCallback handles the reply. Otherwise the code must be typed twice,
 * and matching entries are sent as a new lock password, which ChangePinCallback handles. The
 * callbacks and runnables post their UI changes through MainActivity.uiHandler and reach into this
 * fragment's package-private views and fields, so onCreateView must have run before any of them.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;

public final class LockCodeFragment2 extends Fragment implements TextWatcher, View.OnClickListener {

    /**
     * Read by afterTextChanged and the callbacks but never assigned in this class, so the caller
     * must set it before a full code is entered.
     */
    DeviceNode device;
    MainActivity activity;
    FragmentManager fragmentManager;

    /**
     * Set by the caller before use: true sends each full code in a control request, false runs the
     * enter-twice flow that sets a new code.
     */
    boolean controlMode = false;
    // Pop extra BackStack
    boolean popExtra = false;
    // Save the entered lock code
    private String savedCode;

    /**
     * Bound in onCreateView and written by the posted runnables; they stay null until the view
     * exists.
     */
    TextView titleView;
    ImageView pinDot1;
    ImageView pinDot2;
    ImageView pinDot3;
    ImageView pinDot4;
    TextView messageView;
    EditText codeInput;


    // 文字が入力されたときに呼ばれる
    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // EMPTY
    }

    // 文字が入力される前に呼ばれる
    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // EMPTY
    }

    // 文字が入力された後に呼ばれる
    @Override
    public final void afterTextChanged(final Editable s) {

        new StringBuilder().append(codeInput.getText().length());

        // Each edit redraws the dots from the current length: lengths 0 to 3 light that many dots
        // from the left, and 4 lights all of them and acts on the code. A length above 4 matches
        // no branch and leaves the dots unchanged.
        if (codeInput.getText().length() == 0) {
            //[4桁の入力フォームが0桁のとき]
            pinDot1.setImageResource(R.drawable.pindot_off);
            pinDot2.setImageResource(R.drawable.pindot_off);
            pinDot3.setImageResource(R.drawable.pindot_off);
            pinDot4.setImageResource(R.drawable.pindot_off);
        } else if (codeInput.getText().length() == 1) {
            //[4桁の入力フォームが1桁のとき]
            pinDot1.setImageResource(R.drawable.pindot_on);
            pinDot2.setImageResource(R.drawable.pindot_off);
            pinDot3.setImageResource(R.drawable.pindot_off);
            pinDot4.setImageResource(R.drawable.pindot_off);
        } else if (codeInput.getText().length() == 2) {
            //[4桁の入力フォームが2桁のとき]
            pinDot1.setImageResource(R.drawable.pindot_on);
            pinDot2.setImageResource(R.drawable.pindot_on);
            pinDot3.setImageResource(R.drawable.pindot_off);
            pinDot4.setImageResource(R.drawable.pindot_off);
        } else if (codeInput.getText().length() == 3) {
            //[4桁の入力フォームが3桁のとき]
            pinDot1.setImageResource(R.drawable.pindot_on);
            pinDot2.setImageResource(R.drawable.pindot_on);
            pinDot3.setImageResource(R.drawable.pindot_on);
            pinDot4.setImageResource(R.drawable.pindot_off);
        } else if (codeInput.getText().length() == 4) {
            //[4桁の入力フォームが4桁のとき]
            pinDot1.setImageResource(R.drawable.pindot_on);
            pinDot2.setImageResource(R.drawable.pindot_on);
            pinDot3.setImageResource(R.drawable.pindot_on);
            pinDot4.setImageResource(R.drawable.pindot_on);

            // In control mode, each full code is sent at once; there is no second entry.
            if (controlMode) {

                // get input lock code
                final String pin = codeInput.getText().toString();
                // save lock code
                device.applyLockState(true, pin);

                // create envelope for sending control
                Envelope envelope = new ModeHolder();
                // CommonAdapter devices get the DATE_TIME request id and all others get MODE. In
                // both cases the body is an empty DKControlInfo message.
                envelope.id = (device.config.address.category == DeviceType.CommonAdapter) ? RequestMode.DATE_TIME : RequestMode.MODE;

                // create callback
                final PinSendCallback callback = new PinSendCallback(this, pin);
                // The callback keeps the code as typed now, because ClearDotsRunnable empties the
                // field before an OK reply copies the code into the status message.
                envelope.callback = callback;

                final HashMap<String, String> bodyMessage = new HashMap<String, String>();
                final Message2 message2 = new Message2();
                message2.setValues(bodyMessage);
                message2.setType(MessageType.DKControlInfo);
                envelope.result = message2;

                //send control
                DeviceSession.getTransport().handleRequest(device, envelope);


            } else {

                // save code
                if (savedCode.equals("")) {
                    // 1回目 => 保存する
                    savedCode = codeInput.getText().toString();

                    // First entry: the code is kept and ResetRunnable asks for it again. Posting
                    // the reset defers its setText("") until this watcher call has returned, so
                    // the field is not changed from inside its own callback.
                    MainActivity.uiHandler.post(new ResetRunnable(LockCodeFragment2.this));
                } else {
                    // 2回目 => 1回目と一致しているか確認
                    if (savedCode.equals(codeInput.getText().toString())) {
                        // 一致

                        //lock code設定APIへ送信
                        getClass().getName();

                        // Both entries match, so the code goes out as new_lpw in a
                        // DKLockPasswordSetting message under LOGIN_PASSWORD, sent with
                        // handleRequestRetry. For example, 1234 then 1234 sends new_lpw=1234,
                        // while 1234 then 1243 reaches the mismatch branch instead.
                        Envelope envelope = new ModeHolder();
                        envelope.id = RequestMode.LOGIN_PASSWORD;

                        // ChangePinCallback acts only in onFailure, where it reads the status.
                        final ChangePinCallback callback = new ChangePinCallback(this);
                        envelope.callback = callback;

                        final HashMap<String, String> bodyMessage = new HashMap<String, String>();
                        bodyMessage.put("new_lpw", codeInput.getText().toString());

                        final Message2 message2 = new Message2();
                        message2.setValues(bodyMessage);
                        message2.setType(MessageType.DKLockPasswordSetting);
                        envelope.result = message2;

                        //send control
                        DeviceSession.getTransport().handleRequestRetry(device, envelope);

                    } else {
                        // 不一致
                        // エラーメッセージ表示
                        savedCode = "";
                        // savedCode is emptied first, so the next full entry counts as a new first
                        // entry.
                        MainActivity.uiHandler.post(new ErrorRunnable(LockCodeFragment2.this));
                    }
                }
            }

        }
    }

    @Override
    public final void onClick(final View v) {
        // A tap on any of the four dots brings the keyboard back; other views are ignored.
        if (v == pinDot1 || v == pinDot2 || v == pinDot3 || v == pinDot4) {

            final InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

            // Hiding first means the toggle that follows shows the keyboard rather than closing
            // one that was already up.
            if (inputMethodManager != null) {
                // キーボードを隠す
                inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                // キーボードを開く
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
            }

        }
    }


    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The cast ties this fragment to MainActivity. The manager saved here is the one the
        // callbacks later use to pop or replace screens.
        activity = (MainActivity) getActivity();
        fragmentManager = getFragmentManager();

        final View view = inflater.inflate(R.layout.lock_activity, container, false);

        titleView = ((TextView) view.findViewById(R.id.label_back));

        pinDot1 = (ImageView) view.findViewById(R.id.pin_dot1);
        pinDot1.setImageResource(R.drawable.pindot_off);
        pinDot1.setOnClickListener(this);

        pinDot2 = (ImageView) view.findViewById(R.id.pin_dot2);
        pinDot2.setImageResource(R.drawable.pindot_off);
        pinDot2.setOnClickListener(this);

        pinDot3 = (ImageView) view.findViewById(R.id.pin_dot3);
        pinDot3.setImageResource(R.drawable.pindot_off);
        pinDot3.setOnClickListener(this);

        pinDot4 = (ImageView) view.findViewById(R.id.pin_dot4);
        pinDot4.setImageResource(R.drawable.pindot_off);
        pinDot4.setOnClickListener(this);

        messageView = (TextView) view.findViewById(R.id.text_invalidpin);
        // Starts hidden; the runnables that report a cleared or rejected code make it visible.
        messageView.setVisibility(View.INVISIBLE);

        codeInput = (EditText) view.findViewById(R.id.edit_code);

        // As its own watcher, the fragment runs afterTextChanged on every edit; focus lets typed
        // digits land in this field.
        codeInput.addTextChangedListener(this);
        codeInput.requestFocus();

        // An empty savedCode means no first entry yet. It is reset on each view creation, so
        // coming back to the screen restarts the enter-twice flow.
        savedCode = "";

        final InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // キーボードを隠す
            inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
            // キーボードを開く
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
        }

        // The hint only shows an information dialog whose OK button just closes it.
        final ImageView hint = (ImageView) view.findViewById(R.id.pin_hint);
        hint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ヘルプダイアログ表示
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage("if you checked this,this \napplication save lock code until \nexiting");

                alertDialog.setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        final CheckBox popExtraBox = (CheckBox) view.findViewById(R.id.pin_check);
        // The box shows the inverse of the net controller's active flag, checked when active is
        // false. Each click writes the inverse back, so checking sets active false and unchecking
        // sets it true. The popExtra field is not touched.
        if (MainActivity.getNetController().active) {
            popExtraBox.setChecked(false);
        } else {
            popExtraBox.setChecked(true);
        }
        popExtraBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popExtraBox.isChecked()) {
                    MainActivity.getNetController().active = false;
                } else {
                    MainActivity.getNetController().active = true;
                }
            }
        });

        return view;
    }


    @Override
    public final void onDestroyView() {
        // The keyboard is hidden while pinDot4 is still attached, so its window token is valid.
        final InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // キーボードを隠す
            inputMethodManager.hideSoftInputFromWindow(pinDot4.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        super.onDestroyView();
    }


}
