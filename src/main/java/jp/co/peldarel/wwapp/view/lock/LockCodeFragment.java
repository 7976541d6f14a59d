/*
 * Collects a four-digit lock code for one unit and sends it to the unit for verification. The
 * fragment is its own TextWatcher: each edit redraws the four digit icons to match the entry
 * length, and an entry of exactly four characters stores the code on the unit and sends a request
 * through the device session transport with an UnlockCallback. The callback later reads this
 * fragment's unit, fragment manager and optional views to unlock the screen or report an error.
 * The remember-code check box sets the net controller's active flag to the inverse of its state.
 */
package jp.co.peldarel.wwapp.view.lock;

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

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.wwapp.view.consumption.UnitItem;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import jp.co.peldarel.wwapp.view.schedule.ScheduleView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class LockCodeFragment extends Fragment implements TextWatcher, View.OnClickListener {
  /**
   * Entry field whose text length drives the digit icons; WrongPasswordTask clears it after a
   * wrong code.
   */
  EditText pinInput;
  /**
   * Read in onCreateView for the title, so it must be assigned before the view is created.
   */
  public DeviceNode unit;
  /**
   * Cached in onCreateView; fragmentManager is used by UnlockCallback to pop the back stack after
   * an accepted code.
   */
  MainActivity mainActivity;
  FragmentManager fragmentManager;
  private ImageView pinDigit1;
  private ImageView pinDigit2;
  private ImageView pinDigit3;
  private ImageView pinDigit4;
  /**
   * Optional views that UnlockCallback updates on success; it null-checks each one, and
   * onDestroyView clears all three.
   */
  public ClimatePanel statusPanel;
  public UnitItem consumptionController;
  /**
   * Stays invisible until WrongPasswordTask shows it for a rejected code.
   */
  TextView errorView;
  public ScheduleView scheduleController;

  @Override
  public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    mainActivity = (MainActivity) getActivity();
    fragmentManager = getFragmentManager();
    View view = inflater.inflate(R.layout.log_pinnumber, container, false);
    ((ImageView) view.findViewById(R.id.help_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage("if you checked this,this \napplication save lock code until \nexiting");
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        builder.show();
      }
    });
    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.lock_cb);
    // The box starts checked when the controller is inactive, matching the inverse mapping in the
    // listener below.
    checkBox.setChecked(!MainActivity.getNetController().active);
    checkBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (checkBox.isChecked()) {
          // The flag is the inverse of the box: checked clears active, unchecked sets it.
          MainActivity.getNetController().active = false;
          return;
        }
        MainActivity.getNetController().active = true;
      }
    });
    // Each digit icon starts empty and sends taps to onClick, which brings the keyboard back.
    pinDigit1 = (ImageView) view.findViewById(R.id.pin_digit1);
    pinDigit1.setImageResource(R.drawable.icon_lock_not);
    pinDigit1.setOnClickListener(this);
    pinDigit2 = (ImageView) view.findViewById(R.id.pin_digit2);
    pinDigit2.setImageResource(R.drawable.icon_lock_not);
    pinDigit2.setOnClickListener(this);
    pinDigit3 = (ImageView) view.findViewById(R.id.pin_digit3);
    pinDigit3.setImageResource(R.drawable.icon_lock_not);
    pinDigit3.setOnClickListener(this);
    pinDigit4 = (ImageView) view.findViewById(R.id.pin_digit4);
    pinDigit4.setImageResource(R.drawable.icon_lock_not);
    pinDigit4.setOnClickListener(this);
    errorView = (TextView) view.findViewById(R.id.msg_wronglpw);
    errorView.setVisibility(View.INVISIBLE);
    pinInput = (EditText) view.findViewById(R.id.pin_input);
    pinInput.addTextChangedListener(this);
    // The keyboard is hidden first and then toggled, so the toggle opens it for the focused entry
    // field.
    pinInput.requestFocus();
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
    if (imm != null) {
      imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
      imm.toggleSoftInput(1, 1);
    }
    // Sets the title to the unit's display name.
    mainActivity.setTitleAndNavMode(ControlUtils.getDisplayName(unit), 2);
    return view;
  }

  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public final void afterTextChanged(Editable s) {
    new StringBuilder().append(pinInput.getText().length());
    // Lengths 0 to 3 set the first three icons and then fall through to clear pinDigit4 below; for
    // example, a third digit gives length 3, icons one to three filled and the fourth empty. Only
    // longer entries take the final branch and return.
    if (pinInput.getText().length() == 0) {
      // An empty field, including after WrongPasswordTask clears it, brings the keyboard back.
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
      if (imm != null) {
        imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
        imm.toggleSoftInput(1, 1);
      }
      pinDigit1.setImageResource(R.drawable.icon_lock_not);
      pinDigit2.setImageResource(R.drawable.icon_lock_not);
      pinDigit3.setImageResource(R.drawable.icon_lock_not);
    } else if (pinInput.getText().length() == 1) {
      pinDigit1.setImageResource(R.drawable.icon_lock_ok);
      pinDigit2.setImageResource(R.drawable.icon_lock_not);
      pinDigit3.setImageResource(R.drawable.icon_lock_not);
    } else if (pinInput.getText().length() == 2) {
      pinDigit1.setImageResource(R.drawable.icon_lock_ok);
      pinDigit2.setImageResource(R.drawable.icon_lock_ok);
      pinDigit3.setImageResource(R.drawable.icon_lock_not);
    } else if (pinInput.getText().length() == 3) {
      pinDigit1.setImageResource(R.drawable.icon_lock_ok);
      pinDigit2.setImageResource(R.drawable.icon_lock_ok);
      pinDigit3.setImageResource(R.drawable.icon_lock_ok);
    } else {
      // A complete four-digit code is sent to the unit for verification
      if (pinInput.getText().length() == 4) {
        pinDigit1.setImageResource(R.drawable.icon_lock_ok);
        pinDigit2.setImageResource(R.drawable.icon_lock_ok);
        pinDigit3.setImageResource(R.drawable.icon_lock_ok);
        pinDigit4.setImageResource(R.drawable.icon_lock_ok);
        String pin = pinInput.getText().toString();
        // Stores the code on the unit before any reply; WrongPasswordTask resets it to empty if
        // the unit rejects it.
        unit.applyLockState(true, pin);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
        if (imm != null) {
          imm.hideSoftInputFromWindow(pinDigit4.getWindowToken(), 2);
        }
        Envelope envelope = new ModeHolder();
        // Common adapter units get a date-time request and all others a mode request;
        // UnlockCallback looks only at the reply status, not its payload.
        envelope.id = this.unit.config.address.category == DeviceType.CommonAdapter ? RequestMode.DATE_TIME : RequestMode.MODE;
        // The callback keeps this fragment and the sent code so it can update views and status
        // text when the reply arrives.
        envelope.callback = new UnlockCallback(this, pin);
        DeviceSession.getTransport().handleRequest(this.unit, envelope);
      }
      return;
    }
    // Reached only for lengths 0 to 3, so the fourth icon is empty whenever fewer than four
    // characters are entered.
    pinDigit4.setImageResource(R.drawable.icon_lock_not);
  }

  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public final void onClick(View view) {
    // Tapping any digit icon hides and then toggles the keyboard so it shows again for the entry
    // field.
    if (view == pinDigit1 || view == pinDigit2 || view == pinDigit3 || view == pinDigit4) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
      if (imm != null) {
        imm.hideSoftInputFromWindow(this.pinInput.getWindowToken(), 0);
        imm.toggleSoftInput(1, 1);
      }
    }
  }

  @Override
  public final void onDestroyView() {
    // Hides the keyboard using the fourth icon's window token, then nulls the optional views so a
    // late UnlockCallback skips them.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
    if (imm != null) {
      imm.hideSoftInputFromWindow(pinDigit4.getWindowToken(), 2);
    }
    statusPanel = null;
    consumptionController = null;
    scheduleController = null;
    super.onDestroyView();
  }
}
