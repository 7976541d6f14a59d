/*
 * Builds and drives one device tile: it inflates a region-specific layout and shows the room and
 * set temperatures, power and mode icons and status badges, and it turns taps into power commands
 * or navigation. bind is the entry point for each refresh; it stores the DeviceNode and then runs
 * updateRoomTemperature, updateControlState and updateBasicInfo in that order. updateBasicInfo
 * clears the status flags, and updateStatus then sets them again through one on... handler;
 * onClick reads those flags to pick a lock, password, device-info or detail screen. A power tap
 * redraws the tile at once and sends the command after a one-second timer, or at once after a
 * confirm dialog for read-only units. The send callback's onFailure reports errors through
 * ResultErrorRunnable and otherwise starts a read-back chain through ResendCallback and
 * RefreshCallback after three seconds.
 */
package jp.co.peldarel.wwapp.view.climate;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.peldarel.dknetlib.MapUtils;
import jp.co.peldarel.dknetlib.convert.BaseEndpoint;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoReader;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.ValueRange;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.a.a.state.AirConditionerState;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.lock.AccountPasswordFragment;
import jp.co.peldarel.wwapp.view.lock.LockCodeFragment;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;
import jp.co.peldarel.wwapp.view.unitcontrol.UnitDetailFragment;

public class ClimatePanel implements View.OnClickListener {
   private static final String TAG = "a";
   MainActivity activity;
   /**
    * Told from the send callback once a result has been handled; it may be null, and the callback
    * checks for that.
    */
   CompletionListener listener;
   /**
    * Index passed to the icon selector. updateBasicInfo sets it from the first endpoint's node
    * index when the basic info has an "icon" key, and to 0 otherwise.
    */
   private int iconIndex = 0;
   /**
    * Mode number parsed from the control info's "mode", or -1 when that is absent or not numeric.
    * Values 0, 1 and 2 map to Auto, Cool and Heat for the set temperature, and 3 to 5 hide it; it
    * also picks the mode icon.
    */
   private int mode = 0;
   /**
    * Holds the delayed power command scheduled by onClick; it is replaced on every non-read-only
    * power tap.
    */
   private Timer timer;
   /**
    * True from a non-read-only power tap until the send callback finishes. A tile tap in between
    * only sets openControlOnResponse.
    */
   public boolean sending = false;
   /**
    * Set when the tile is tapped while a command is in flight. The send callback opens the detail
    * screen if the result is OK, and it clears this flag either way.
    */
   private boolean openControlOnResponse = false;
   /**
    * These status flags are cleared together in updateBasicInfo and set again by whichever on...
    * handler updateStatus runs; onClick reads them to route taps.
    */
   public boolean holiday = false;
   public boolean demandRunning = false;
   boolean firmwareUpdate = false;
   public boolean locked = false;
   public boolean unavailable = false;
   private boolean unauthenticated = false;
   public boolean networkError = false;
   /**
    * Set by a power tap. The send callback shows an error dialog only while this is set and then
    * clears it, so each tap reports at most one error.
    */
   private boolean commandPending = false;
   private boolean defaultState = false;

   private IconSelector iconResolver;
   private IconResources modeIconResolver;

   private String unitName;
   /**
    * Set from the basic info's "pow" in updateBasicInfo, and set right away by power taps;
    * updateStatus reads it to choose the mode-conflict badge.
    */
   public String pendingPower; //"1" or "0"
   public DeviceNode unitInfo;
   public LinearLayout panel;
   public String displayName;

   /**
    * Button drawables for each state, picked by region in the constructor.
    */
   private int upImageOn;
   private int upImageOff;
   private int upImagePressed;
   private int upImageDisabled;
   private int downImageOn;
   private int downImageOff;
   private int downImagePressed;
   private int downImageDisabled;

   private int statusImageOn;
   private int statusImageOff;

   /**
    * Image each button returns to after a press. It is set to the on or off drawable whenever
    * power is drawn, and onClick compares it to tell which power state the tile shows.
    */
   private int upIdleImage;
   private int downIdleImage;

   private FrameLayout touchArea;

   private TextView nameLabel;
   private TextView setTempText;
   private TextView roomTempText;
   private ImageView iconView;
   private ImageView roomTempIcon;
   private ImageView setTempIcon;
   private ImageView powerIcon;
   private ImageView operationIcon;
   private ImageView remoteIcon;
   public ImageView errorIcon;
   public ImageView passwordIcon;

   private ImageView statusIcon;
   public ImageView upButton;
   public ImageView downButton;

   /**
    * Inflates the layout, picks the region's drawables and wires the listeners. unitInfo is still
    * unset here, so bind has to run before anything that reads the unit.
    */
   public ClimatePanel(LayoutInflater inflater, MainActivity act) {
      this.activity = act;
      timer = new Timer();

      iconResolver = new IconSelector();
      modeIconResolver = new IconResources();

      int layout = 0;

      // The jp region gets its own layout and drawables, and every other region shares the intl
      // set.
      if (MainActivity.getNetController().region.toString().equals("jp")) {
         layout = R.layout.island_climate_panel_jp;
      } else {
         layout = R.layout.island_climate_panel_intl;
      }

      // Inflated without a parent; the caller adds it to a container, and detach removes it from
      // there.
      panel = (LinearLayout) inflater.inflate(layout, null);

      if (MainActivity.getNetController().region.toString().equals("jp")) {
         upImageOff = R.drawable.b_button_jp;
         upImagePressed = R.drawable.b_button_pressed_jp;
         upImageOn = R.drawable.b_button_on_jp;
         downImageOn = R.drawable.c_button_on_jp;
         downImagePressed = R.drawable.c_button_pressed_jp;
         downImageOff = R.drawable.c_button_jp;
         upImageDisabled = R.drawable.b_button_disabled_jp;
         downImageDisabled = R.drawable.c_button_disabled_jp;

         statusImageOn = R.drawable.on_status_jp;
         statusImageOff = R.drawable.off_status_jp;
      } else {
         upImageOff = R.drawable.b_button_intl;
         upImagePressed = R.drawable.b_button_pressed_intl;
         upImageOn = R.drawable.b_button_on_intl;
         downImageOn = R.drawable.c_button_on_intl;
         downImagePressed = R.drawable.c_button_pressed_intl;
         downImageOff = R.drawable.c_button_intl;
         upImageDisabled = R.drawable.b_button_disabled_intl;
         downImageDisabled = R.drawable.c_button_disabled_intl;

         statusImageOn = R.drawable.on_status_intl;
         statusImageOff = R.drawable.off_status_intl;
      }

      touchArea = (FrameLayout) panel.findViewById(R.id.touch_area);
      // Starts transparent; the touch listener below tints it only while a finger is down.
      touchArea.setBackgroundColor(activity.getResources().getColor(R.color.dk_transparent));

      touchArea.setOnClickListener(this);

      // Tints the tile orange on down and clears the tint on up, on cancel, or as soon as the
      // finger leaves the view. Returning false lets the click listener still fire.
      touchArea.setOnTouchListener(new View.OnTouchListener() {

         @Override
         public boolean onTouch(View view, MotionEvent event) {
            if (!ControlUtils.isTouchInside(event, view)) {
               touchArea.setBackgroundColor(activity.getResources().getColor(R.color.dk_transparent));
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
               touchArea.setBackgroundColor(activity.getResources().getColor(R.color.dk_transparent));
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               touchArea.setBackgroundColor(activity.getResources().getColor(R.color.dk_pale_orange));
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
               touchArea.setBackgroundColor(activity.getResources().getColor(R.color.dk_transparent));
            }
            return false;
         }
      });

      nameLabel = (TextView) panel.findViewById(R.id.unit_label);
      roomTempText = (TextView) panel.findViewById(R.id.current_temp);
      setTempText = (TextView) panel.findViewById(R.id.set_temp);
      roomTempIcon = (ImageView) panel.findViewById(R.id.current_temp_icon);
      // Both zone icons start hidden until updateRoomTemperature or applySetTemperature has a
      // value to show.
      roomTempIcon.setImageResource(R.drawable.st_zone_intl);
      roomTempIcon.setVisibility(View.INVISIBLE);
      setTempIcon = (ImageView) panel.findViewById(R.id.set_temp_icon);
      setTempIcon.setImageResource(R.drawable.st_zone_intl);
      setTempIcon.setVisibility(View.INVISIBLE);
      statusIcon = (ImageView) panel.findViewById(R.id.notify_status);
      errorIcon = (ImageView) panel.findViewById(R.id.error_status);
      remoteIcon = (ImageView) panel.findViewById(R.id.online_device);
      passwordIcon = (ImageView) panel.findViewById(R.id.password_icon);

      iconView = (ImageView) panel.findViewById(R.id.select_unit_icon);
      iconView.setImageResource(iconResolver.defaultIconFor(unitInfo));

      powerIcon = (ImageView) panel.findViewById(R.id.note);
      operationIcon = (ImageView) panel.findViewById(R.id.mode_icon);

      upButton = (ImageView) panel.findViewById(R.id.up);
      downButton = (ImageView) panel.findViewById(R.id.down);

      upButton.setOnClickListener(this);
      // Shows the pressed image on down. On up, a background thread waits 50 ms and then posts the
      // idle image back through the UI handler, so the press stays visible briefly. A finger
      // leaving the view or a cancel restores it at once, and returning false keeps onClick
      // firing.
      upButton.setOnTouchListener(new View.OnTouchListener() {

         @Override
         public boolean onTouch(View view, MotionEvent event) {
            if (!ControlUtils.isTouchInside(event, view)) {
               upButton.setImageResource(upIdleImage);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               upButton.setImageResource(upImagePressed);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
               new Thread() {

                  @Override
                  public void run() {
                     try {
                        Thread.sleep(50);
                        MainActivity.uiHandler.post(new Runnable() {

                           @Override
                           public void run() {
                              upButton.setImageResource(upIdleImage);

                           }
                        });
                     } catch (InterruptedException e) {
                        // ignore
                     }
                  }
               }.start();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
               upButton.setImageResource(upIdleImage);
            }

            return false;
         }
      });

      // The down button is looked up again and wired the same way as the up button, with its own
      // images.
      downButton = (ImageView) panel.findViewById(R.id.down);
      downButton.setOnClickListener(this);
      downButton.setOnTouchListener(new View.OnTouchListener() {

         @Override
         public boolean onTouch(View view, MotionEvent event) {
            if (!ControlUtils.isTouchInside(event, view)) {
               downButton.setImageResource(downIdleImage);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               downButton.setImageResource(downImagePressed);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
               new Thread() {

                  @Override
                  public void run() {
                     try {
                        Thread.sleep(50);
                        MainActivity.uiHandler.post(new Runnable() {

                           @Override
                           public void run() {
                              downButton.setImageResource(downIdleImage);

                           }
                        });
                     } catch (InterruptedException e) {
                        // ignore
                     }
                  }
               }.start();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
               downButton.setImageResource(downIdleImage);
            }

            return false;
         }
      });
   }

   /**
    * Turns a set-point string into an int kept inside the capability's range for the given mode,
    * and returns -9 when the string is not a number. A value below the minimum is kept as is when
    * isAdpKindFour is true and raised to the minimum otherwise; a value above the maximum is
    * lowered to it. Example: with a range of 180 to 320, "350" gives 320 and "L" gives -9.
    */
   private static int parseTemperature(String temp, DeviceCapability capability, OperationMode operationMode) {
      int setPoint;
      try {
         setPoint = Integer.parseInt(temp);
      } catch (NumberFormatException e) {
         return -9;
      }
      ValueRange tempRange = capability.getTempRange(operationMode);
      int minTemperature = (Integer) tempRange.min;
      int maxTemperature = (Integer) tempRange.max;
      if (setPoint < minTemperature) {
         setPoint = capability.isAdpKindFour() ? setPoint : minTemperature;
      } else if (setPoint > maxTemperature) {
         setPoint = maxTemperature;
      }
      return setPoint;
   }

   /**
    * Shows the set temperature for the current mode. A missing or empty "stemp", modes 3 to 5, or
    * an unparsable number show "-" through clearSetTemperature. Any other mode, including -1,
    * returns early and leaves the text as it was.
    */
   private void applySetTemperature(HashMap<String, String> controlState, DeviceCapability capability) {
      if (!MapUtils.hasNonEmptyValue(controlState, "stemp")) {
         clearSetTemperature();
         return;
      }

      OperationMode operationMode = null;
      switch (mode) {
         case 0:
            operationMode = OperationMode.Auto;
            break;
         case 1:
            operationMode = OperationMode.Cool;
            break;
         case 2:
            operationMode = OperationMode.Heat;
            break;
         case 3:
         case 4:
         case 5:
            clearSetTemperature();
            return;
      }
      if (operationMode == null) {
         return;
      }

      String rawSetPoint = controlState.get("stemp");
      // Parsed before the switch because the default branch needs it. "L", "M" and "H" also parse
      // to -9, but they are caught first and shown as letters with no zone icon.
      int parsedTemp = parseTemperature(rawSetPoint, capability, operationMode);
      switch (rawSetPoint) {
         case "L":
            setTempText.setText("L");
            setTempIcon.setVisibility(View.INVISIBLE);
            break;
         case "M":
            setTempText.setText("M");
            setTempIcon.setVisibility(View.INVISIBLE);
            break;
         case "H":
            setTempText.setText("H");
            setTempIcon.setVisibility(View.INVISIBLE);
            break;
         default:
            if (parsedTemp == -9) {
               clearSetTemperature();
               return;
            }
            // The raw value is in tenths. In Celsius it is divided and truncated, so 255 shows
            // as 25. Otherwise 25.5 goes through celsiusToFahrenheit.
            int display = MainActivity.getNetController().isCelsius()
               ? parsedTemp / 10 : TemperatureCodec.celsiusToFahrenheit(parsedTemp / 10.0);
            setTempText.setText(String.valueOf(display));
            setTempIcon.setVisibility(View.VISIBLE);
            break;
      }
   }

   /**
    * The zone icon depends on both the temperature unit and whether the unit is on.
    */
   private static int getStateImage(boolean isOnline) {
      // Celsius uses one pair of zone icons and Fahrenheit the other; false picks the dimmed image
      // of the pair.
      if (MainActivity.getNetController().isCelsius()) {
         return isOnline ? R.drawable.st_zone_intl : R.drawable.st_zone_intl_disable;
      }
      return isOnline ? R.drawable.st_zone_intl_too : R.drawable.st_zone_intl_too_off;
   }

   /**
    * Shows the room temperature from "htemp", which is in tenths like the set point. A literal "-"
    * or a non-number shows "--", and an empty map or a missing key blanks the text and hides both
    * text and icon. Example: "234" shows 23 in Celsius.
    */
   private void updateRoomTemperature(HashMap<String, String> sensorState) {
      int visibility;
      if (sensorState.isEmpty() || !sensorState.containsKey("htemp")) {
         roomTempText.setText("");
         visibility = View.INVISIBLE;
      } else {
         String temperatureText;
         try {
            if (sensorState.get("htemp").equals("-")) {
               temperatureText = "--";
            } else {
               int controllerTemp = Integer.parseInt(sensorState.get("htemp"));
               int display = MainActivity.getNetController().isCelsius()
                  ? controllerTemp / 10 : TemperatureCodec.celsiusToFahrenheit(controllerTemp / 10.0);
               temperatureText = String.valueOf(display);
            }
         } catch (NumberFormatException e) {
            temperatureText = "--";
            this.getClass().getSimpleName();
         }
         roomTempText.setText(temperatureText);
         visibility = View.VISIBLE;
      }
      roomTempText.setVisibility(visibility);
      roomTempIcon.setVisibility(visibility);
   }

   /**
    * Leaves the text visible, showing "-", so the visibility set in updateControlState still
    * holds.
    */
   private void clearSetTemperature() {
      setTempText.setText("-");
      setTempIcon.setVisibility(View.INVISIBLE);
   }

   /**
    * Resolves the unit's state and runs the matching on... handler, which greys or hides parts of
    * the tile and sets the flags onClick reads. Aircon units pass their read-only setting to the
    * resolver, and other categories use the plain resolve. It has to run after updateBasicInfo's
    * reset, because the handlers only hide views and set flags and never restore them.
    */
   private void updateStatus(HashMap<String, String> controlState) {
      boolean isNotable = false;

      UnitState is;
      if (unitInfo.config.address.category == DeviceType.Aircon) {
         is = UnitState.resolveWithDemand(unitInfo, unitInfo.config.readOnly);
      } else {
         is = UnitState.resolve(unitInfo);
      }

      switch (is) {
         case NETWORK_ERROR:
            onNetworkError();
            break;
         case UNIT_ERROR:
         case COM_ERROR:
            onUnitError();
            break;

         case MODE_BATTING:
            // pendingPower has to be set before this runs. "1" shows the mode-change badge, and
            // anything else hides it.
            if (pendingPower.equals("1")) {
               onClimateModeConflict();

            } else {
               onClimateModeSuccess();

            }
            break;
         case DEMAND:
            onDemand();

            break;
         case HOLIDAY:
            onHoliday();

            break;
         case UNIT_LOCKED:
            onUnitLocked();
            break;
         case FW_UPDATE:
            onFwInProcess();

            break;
         case UNIT_UNAUTHENTICATED:
            onUnitUnauthenticated();

            break;
         case COMMON_DEFAULT:
            onCommonDefault();
            break;
         // Any other state keeps the normal look that updateBasicInfo just set.
         default:
            break;
      }

      // the local password icon is only shown for authenticated units with a stored password
      UnitState isLock = UnitState.resolveWithDemand(unitInfo, false);
      // Resolved again with false whatever the read-only setting is. The icon also needs
      // "lpw_flag" to be "1" and a non-empty "lpw" in the unit's credential map.
      if (isLock != UnitState.UNIT_UNAUTHENTICATED
         && controlState.containsKey("lpw_flag") && controlState.get("lpw_flag").equals("1")
         && unitInfo.getCredentialMap().containsKey("lpw")
         && !unitInfo.getCredentialMap().get("lpw").isEmpty()) {

         isNotable = true;

      }

      // Only ever shows the icon; hiding it is left to the reset in updateBasicInfo, which runs
      // just before.
      if (isNotable) {
         passwordIcon.setImageResource(R.drawable.st_lpw);
         passwordIcon.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Greys the name, switches to the alternate icon for index 0, shows the error badge and hides
    * temperatures, mode, power and both buttons. defaultState makes any later tap show the info
    * dialog.
    */
   private void onCommonDefault() {
      nameLabel.setTextColor(activity.getResources().getColor(R.color.dk_gray));
      iconView.setImageResource(iconResolver.altIconFor(0, unitInfo));

      errorIcon.setImageResource(R.drawable.st_err);
      errorIcon.setVisibility(View.VISIBLE);
      powerIcon.setVisibility(View.INVISIBLE);
      roomTempText.setVisibility(View.INVISIBLE);
      roomTempIcon.setVisibility(View.INVISIBLE);
      operationIcon.setVisibility(View.INVISIBLE);
      setTempText.setVisibility(View.INVISIBLE);
      setTempIcon.setVisibility(View.INVISIBLE);

      upButton.setVisibility(View.INVISIBLE);
      downButton.setVisibility(View.INVISIBLE);
      defaultState = true;
   }

   /**
    * Hides the controls and shows the lock badge. locked sends tile taps to the lock-code screen
    * and blocks both power buttons in onClick.
    */
   private void onUnitLocked() {
      nameLabel.setTextColor(activity.getResources().getColor(R.color.dk_gray));

      powerIcon.setVisibility(View.INVISIBLE);
      roomTempText.setVisibility(View.INVISIBLE);
      roomTempIcon.setVisibility(View.INVISIBLE);
      operationIcon.setVisibility(View.INVISIBLE);
      setTempText.setVisibility(View.INVISIBLE);
      setTempIcon.setVisibility(View.INVISIBLE);

      upButton.setVisibility(View.INVISIBLE);
      downButton.setVisibility(View.INVISIBLE);

      errorIcon.setImageResource(R.drawable.st_lock);
      errorIcon.setVisibility(View.VISIBLE);

      locked = true;
      unavailable = true;
   }

   /**
    * Same look as the default error, but it keeps the current icon index. networkError makes a
    * tile tap post the retry dialog instead of opening the detail screen.
    */
   private void onNetworkError() {
      nameLabel.setTextColor(activity.getResources().getColor(R.color.dk_gray));

      iconView.setImageResource(iconResolver.altIconFor(iconIndex, unitInfo));

      errorIcon.setImageResource(R.drawable.st_err);
      errorIcon.setVisibility(View.VISIBLE);
      powerIcon.setVisibility(View.INVISIBLE);
      roomTempText.setVisibility(View.INVISIBLE);
      roomTempIcon.setVisibility(View.INVISIBLE);
      operationIcon.setVisibility(View.INVISIBLE);
      setTempText.setVisibility(View.INVISIBLE);
      setTempIcon.setVisibility(View.INVISIBLE);

      upButton.setVisibility(View.INVISIBLE);
      downButton.setVisibility(View.INVISIBLE);

      unavailable = true;
      networkError = true;

   }

   /**
    * Keeps the temperatures visible but disables both buttons, gives them their disabled images
    * and shows the holiday badge. holiday blocks power taps, while a tile tap still opens the
    * detail screen.
    */
   private void onHoliday() {
      statusIcon.setImageResource(R.drawable.st_holiday);
      statusIcon.setVisibility(View.VISIBLE);

      holiday = true;
      unavailable = true;
      upButton.setEnabled(false);
      downButton.setEnabled(false);
      upButton.setImageResource(upImageDisabled);
      downButton.setImageResource(downImageDisabled);
   }



   /**
    * Hides the controls and shows the error badge. It sets only unavailable, so a tile tap still
    * opens the detail screen.
    */
   private void onUnitError() {
      nameLabel.setTextColor(activity.getResources().getColor(R.color.dk_gray));
      errorIcon.setImageResource(R.drawable.st_err);
      errorIcon.setVisibility(View.VISIBLE);
      powerIcon.setVisibility(View.INVISIBLE);
      roomTempText.setVisibility(View.INVISIBLE);
      roomTempIcon.setVisibility(View.INVISIBLE);
      operationIcon.setVisibility(View.INVISIBLE);
      setTempText.setVisibility(View.INVISIBLE);
      setTempIcon.setVisibility(View.INVISIBLE);

      upButton.setVisibility(View.INVISIBLE);
      downButton.setVisibility(View.INVISIBLE);

      unavailable = true;

   }

   /**
    * Shows the download badge and hides the controls; firmwareUpdate sends taps to the device-info
    * screen.
    */
   private void onFwInProcess() {
      errorIcon.setImageResource(R.drawable.st_dl);
      errorIcon.setVisibility(View.VISIBLE);
      powerIcon.setVisibility(View.INVISIBLE);
      roomTempText.setVisibility(View.INVISIBLE);
      roomTempIcon.setVisibility(View.INVISIBLE);
      operationIcon.setVisibility(View.INVISIBLE);
      setTempText.setVisibility(View.INVISIBLE);
      setTempIcon.setVisibility(View.INVISIBLE);

      upButton.setVisibility(View.INVISIBLE);
      downButton.setVisibility(View.INVISIBLE);

      firmwareUpdate = true;
      unavailable = true;

   }

   /**
    * Shows the add badge and hides the controls. In onClick, unauthenticated is checked before
    * every other flag and opens the account password screen.
    */
   private void onUnitUnauthenticated() {
      powerIcon.setVisibility(View.INVISIBLE);
      roomTempText.setVisibility(View.INVISIBLE);
      roomTempIcon.setVisibility(View.INVISIBLE);
      operationIcon.setVisibility(View.INVISIBLE);
      setTempText.setVisibility(View.INVISIBLE);
      setTempIcon.setVisibility(View.INVISIBLE);

      upButton.setVisibility(View.INVISIBLE);
      downButton.setVisibility(View.INVISIBLE);

      errorIcon.setImageResource(R.drawable.st_add);
      errorIcon.setVisibility(View.VISIBLE);

      unauthenticated = true;
      unavailable = true;

   }

   /**
    * Only shows the badge; no flag is set, so taps and power buttons keep working.
    */
   private void onDemand() {
      statusIcon.setImageResource(R.drawable.st_demand);
      statusIcon.setVisibility(View.VISIBLE);

   }

   private void onClimateModeConflict() {
      statusIcon.setImageResource(R.drawable.st_modechange);
      statusIcon.setVisibility(View.VISIBLE);

   }

   private void onClimateModeSuccess() {
      statusIcon.setVisibility(View.INVISIBLE);
   }

   /**
    * GONE rather than INVISIBLE, so a hidden tile takes no space in its parent.
    */
   public final void setVisible(boolean visible) {
      panel.setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   /**
    * Redraws the tile for a power state before any reply arrives: button, status and zone images,
    * text colour and the mode icon for the current mode. It also sets the idle images that onClick
    * later reads as the shown power state. A value other than "0" or "1" changes nothing.
    */
   public final void setPowerState(String power) {
      switch (power) {
         case "0":

            downButton.setImageResource(downImageOff);
            upButton.setImageResource(upImageOff);

            upIdleImage = upImageOff;
            downIdleImage = downImageOff;

            setTempText.setTextColor(activity.getResources().getColor(R.color.dk_gray));
            roomTempText.setTextColor(activity.getResources().getColor(R.color.dk_gray));
            roomTempIcon.setImageResource(getStateImage(false));
            setTempIcon.setImageResource(getStateImage(false));

            powerIcon.setImageResource(statusImageOff);
            // jp uses the mid and high icon sets for off and on, and other regions use the auto
            // and low sets; updateControlState chooses the same way.
            operationIcon.setImageResource(MainActivity.getNetController().region == Region.jp ?
               modeIconResolver.getMidIcon(mode) :
               modeIconResolver.getAutoIcon(mode));
            break;
         case "1":
            upButton.setImageResource(upImageOn);
            downButton.setImageResource(downImageOn);

            upIdleImage = upImageOn;
            downIdleImage = downImageOn;

            setTempText.setTextColor(activity.getResources().getColor(2131034349));
            roomTempText.setTextColor(activity.getResources().getColor(2131034349));
            roomTempIcon.setImageResource(getStateImage(true));
            setTempIcon.setImageResource(getStateImage(true));

            powerIcon.setImageResource(statusImageOn);
            operationIcon.setImageResource(MainActivity.getNetController().region == Region.jp ?
               modeIconResolver.getHighIcon(mode) :
               modeIconResolver.getLowIcon(mode));
            break;
      }

   }

   /**
    * Applies the control info: power look, mode, demand flag and set temperature. An empty map
    * only sets the off button images and idle images, then returns and leaves everything else as
    * it was. The capability is loaded from the first endpoint, so unitInfo needs at least one.
    */
   public final void updateControlState(HashMap<String, String> controlState) {
      if (controlState.isEmpty()) {
         upButton.setImageResource(upImageOff);
         downButton.setImageResource(downImageOff);

         upIdleImage = upImageOff;
         downIdleImage = downImageOff;
         return;
      }

      // Removes the key from the map passed in by the caller.
      controlState.remove("f_dir");

      InfoReader dm = DeviceSession.getEventBus();
      DeviceCapability c = (DeviceCapability) dm.load(unitInfo.endpoints.get(0));

      powerIcon.setVisibility(View.VISIBLE);
      operationIcon.setVisibility(View.VISIBLE);
      setTempText.setVisibility(View.VISIBLE);

      // True only when "dmnd_run" is present and exactly "1".
      demandRunning = MapUtils.hasNonEmptyValue(controlState, "dmnd_run")
         && controlState.get("dmnd_run").equals("1");

      // Parsed before any drawing, because the mode icon and applySetTemperature below both use
      // it.
      try {
         mode = MapUtils.hasNonEmptyValue(controlState, "mode")
            ? Integer.parseInt(controlState.get("mode"))
            : -1;
      } catch (NumberFormatException e) {
         mode = -1;
      }

      // Anything other than "pow" equal to "1", including a missing key, is drawn as off.
      boolean isOn = MapUtils.hasNonEmptyValue(controlState, "pow")
         && controlState.get("pow").equals("1");

      upButton.setImageResource(isOn ? upImageOn : upImageOff);
      downButton.setImageResource(isOn ? downImageOn : downImageOff);

      upIdleImage = isOn ? upImageOn : upImageOff;
      downIdleImage = isOn ? downImageOn : downImageOff;

      setTempText.setTextColor(activity.getResources()
         .getColor(isOn ? R.color.dk_white : R.color.dk_gray));
      roomTempText.setTextColor(activity.getResources()
         .getColor(isOn ? R.color.dk_white : R.color.dk_gray));
      roomTempIcon.setImageResource(getStateImage(isOn));
      setTempIcon.setImageResource(getStateImage(isOn));

      powerIcon.setImageResource(isOn ? statusImageOn : statusImageOff);

      boolean isJapan = MainActivity.getNetController().region == Region.jp;
      operationIcon.setImageResource(isOn
         ? (isJapan ? modeIconResolver.getHighIcon(mode) : modeIconResolver.getLowIcon(mode))
         : (isJapan ? modeIconResolver.getMidIcon(mode) : modeIconResolver.getAutoIcon(mode)));

      // Runs last so it sees the mode parsed above.
      applySetTemperature(controlState, c);
   }

   /**
    * Refreshes the tile from three maps: sensor info, control info, and the basic info passed as
    * cdc_ac. unitInfo is stored first because all three updates read it. updateBasicInfo runs last
    * because it resets and reapplies the status flags and may hide views that the earlier steps
    * showed.
    */
   public final void bind(HashMap<String, String> sensorState,
                    HashMap<String, String> controlState,
                    HashMap<String, String> cdc_ac,
                    DeviceNode di) {
      unitInfo = di;
      // The remote badge marks read-only units, which need a confirm dialog before a power
      // command.
      remoteIcon.setVisibility(unitInfo.config.readOnly ? View.VISIBLE : View.INVISIBLE);

      updateRoomTemperature(sensorState);
      updateControlState(controlState);
      updateBasicInfo(cdc_ac);

   }

   /**
    * Returns the tile to its normal, enabled look and clears the seven flags that the on...
    * handlers set. It then sets the name, icon and pendingPower from the basic info and lets
    * updateStatus apply the unit's state. Calling updateStatus alone would keep flags and hidden
    * views left over from an earlier state.
    */
   public final void updateBasicInfo(HashMap<String, String> demandState) {
      upButton.setVisibility(View.VISIBLE);
      downButton.setVisibility(View.VISIBLE);
      upButton.setEnabled(true);
      downButton.setEnabled(true);

      errorIcon.setVisibility(View.INVISIBLE);
      statusIcon.setVisibility(View.INVISIBLE);
      passwordIcon.setVisibility(View.INVISIBLE);
      nameLabel.setTextColor(activity.getResources().getColor(R.color.dk_white));
      iconView.setImageResource(iconResolver.iconFor(iconIndex, unitInfo));

      networkError = false;
      unavailable = false;
      locked = false;
      holiday = false;
      firmwareUpdate = false;
      unauthenticated = false;
      defaultState = false;

      displayName = ControlUtils.getDisplayName(unitInfo);

      nameLabel.setText(displayName);

      // Any "icon" key, whatever its value, takes the first endpoint's node index; without the key
      // the index is 0.
      if (demandState.containsKey("icon")) {
         iconIndex = unitInfo.endpoints.get(0).node.getIndex();
      } else {
         iconIndex = 0;
      }
      iconView.setImageResource(iconResolver.iconFor(iconIndex, unitInfo));
      // pendingPower follows the reported power here, before updateStatus reads it for the
      // mode-conflict case.
      if (demandState.containsKey("pow") && demandState.get("pow").equals("1")) {
         pendingPower = "1";
      } else {
         pendingPower = "0";
      }

      updateStatus(demandState);
   }

   /**
    * Looks up this unit's cached basic info and returns its "pow", or "0" when the key is missing.
    */
   final String getPowerState() {
      HashMap<String, String> demandSettings = DeviceSession.getListenerRegistry()
         .findListener(unitInfo, MessageType.DKBasicInfo).getValues();
      if (demandSettings.containsKey("pow")) {
         return demandSettings.get("pow");
      }
      return "0";
   }

   /**
    * Lets the same tile be added to another container; with no parent it does nothing.
    */
   public final void detach() {
      ViewGroup parent = (ViewGroup) panel.getParent();
      if (parent != null) {
         parent.removeView(panel);
      }
   }

   /**
    * Sends a power command: it sets power on the control-info state from the listener registry and
    * sends it with retry. The callback's onFailure does the follow-up work: it queues this panel
    * when the status is not OK, notifies the listener, handles a local-password rejection and
    * reports errors for a tapped command. It then either opens the detail screen or waits and
    * starts the read-back chain.
    */
   public final void sendControl(final String power) {

      InfoReader dm = DeviceSession.getEventBus();
      DeviceCapability capability = (DeviceCapability) dm
         .load(unitInfo.endpoints.get(0));

      AirConditionerState acs = (AirConditionerState) DeviceSession.getListenerRegistry()
         .findListener(unitInfo, MessageType.DKControlInfo);

      acs.status.power = power.equals("1");
      acs.enabled = capability.hasSecondaryFanDirection()
         ? Boolean.TRUE
         : Boolean.FALSE;

      Envelope envelope = new ModeHolder();
      envelope.result = acs;
      envelope.id = RequestMode.CONTROL_INFO;

      envelope.callback = new ResponseCallback() {

         @Override
         public void onSuccess(RequestInfo request, ResponseEnvelope response) {
            String.valueOf(request.getHeaders());
            response.getResult().getValues();
         }

         @Override
         public void onFailure(RequestInfo request, ResponseEnvelope response) {
            String.valueOf(request.getHeaders());

            // A non-OK status queues this panel on the mode fragment when login override is on,
            // and on the home fragment otherwise.
            if (!response.getStatus().toString().equals(ResultCode.OK.toString())) {
               if (MainActivity.getNetController().loginOverride.enabled) {
                  MainActivity.getModeFragment().changedUnits.add(ClimatePanel.this);
               } else {
                  MainActivity.getHomeFragment().pendingUnits.add(ClimatePanel.this);
               }
            }

            if (listener != null) {
               listener.onComplete();
            }

            // A local-password rejection marks the unit locked with an empty code and clears the
            // cached status text. A missing status entry shows up as NullPointerException and is
            // ignored.
            if (response.getStatus().toString().equals(ResultCode.LPW_NG.toString())) {
               unitInfo.applyLockState(true, "");
               try {
                  StatusMessage statusState = (StatusMessage) DeviceSession.getListenerRegistry()
                     .findListener(unitInfo, MessageType.DKNetStatus);
                  statusState.text = "";

               } catch (NullPointerException e) {

               }

            }
            // Only power taps set commandPending, so only their non-OK results post a dialog to
            // the UI thread.
            if (commandPending) {
               if (!response.getStatus().equals(ResultCode.OK)) {
                  MainActivity.uiHandler.post(new ResultErrorRunnable(ClimatePanel.this, response.getStatus()));

               }
               commandPending = false;

            }

            // Opens the detail screen only when the tile was tapped during the send and the result
            // is OK; the read-back is skipped in that case.
            if (openControlOnResponse && response.getStatus() == ResultCode.OK) {
               UnitDetailFragment controller = new UnitDetailFragment();
               controller.bindUnit(unitInfo, ClimatePanel.this);
               activity.showFragmentWithBack(controller, true);
            } else {
               try {
                  // Otherwise blocks the callback's thread for 3 s, then reads the control info
                  // back; ResendCallback then reads the basic info.
                  Thread.sleep(3000);
                  Envelope envelope2 = new ModeHolder();
                  envelope2.id = RequestMode.CONTROL_INFO;
                  envelope2.callback = new ResendCallback(ClimatePanel.this);

                  DeviceSession.getTransport().handleRequest(unitInfo, envelope2);

               } catch (InterruptedException e) {

               }
            }
            // Cleared only after the three-second wait, so a tile tap during the wait still just
            // sets openControlOnResponse.
            sending = false;
            openControlOnResponse = false;
         }

      };

      // The command goes through handleRequestRetry, while the follow-up reads use handleRequest.
      DeviceSession.getTransport().handleRequestRetry(unitInfo, envelope);

   }

   public final boolean isSelectable() {
      return unitInfo.config.paired;
   }

   /**
    * The last endpoint with a non-null group name wins. If none has one, the previous value is
    * returned, which starts as null.
    */
   public final String getUnitName() {
      for (BaseEndpoint endpoint : unitInfo.endpoints) {
         if (endpoint.node.getName() != null) {
            unitName = endpoint.node.getName();
         }
      }

      return unitName;

   }

   /**
    * Handles taps on the tile and both buttons in two steps. First, the flags pick a screen in
    * order: unauthenticated, then locked, firmware update and default state. Only when none of
    * these is set does a tile tap post the retry dialog, set openControlOnResponse, or open the
    * detail screen. Second, when neither holiday nor locked is set, the up and down buttons turn
    * power on or off, but only if the tile currently shows the opposite state.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   @Override
   public void onClick(View view) {
      if (unauthenticated) {

         AccountPasswordFragment pw = new AccountPasswordFragment();
         pw.device = unitInfo;
         pw.homeFragment = this;
         activity.showFragmentWithBack(pw, true);
      } else if (locked) {
         LockCodeFragment pw = new LockCodeFragment();
         pw.statusPanel = this;
         pw.unit = unitInfo;
         activity.showFragmentWithBack(pw, true);
      } else if (firmwareUpdate) {
         DeviceInfoFragment pw = new DeviceInfoFragment();
         pw.unit = unitInfo;
         activity.showFragmentWithBack(pw, true);
      } else if (defaultState) {
         MainActivity.uiHandler.post(new Runnable() {

            @Override
            public void run() {
               DialogManager.getInstance().showInfoDialog();

            }
         });

      } else if (view == touchArea) {

         if (networkError) {
            MainActivity.uiHandler.post(new RetryDialogRunnable(this));
         } else if (sending) {
            openControlOnResponse = true;
         } else {

            UnitDetailFragment controller = new UnitDetailFragment();
            controller.bindUnit(unitInfo, this);
            activity.showFragmentWithBack(controller, true);
         }
      }

      if (!holiday && !locked) {
         if (view == upButton) {

            // A down idle image equal to the off image means the tile shows power off, so up turns
            // it on. Otherwise the tap only restores the up button's idle image.
            if (downIdleImage == downImageOff) {
               commandPending = true;

               // Read-only units ask for confirmation first. This path never sets sending, and on
               // OK the command is sent at once with no timer.
               if (unitInfo.config.readOnly) {

                  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                  builder.setMessage(R.string.remote_issue_on_en);
                  builder.setPositiveButton(R.string.ok,
                     new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           pendingPower = "1";
                           if (MainActivity.getNetController().loginOverride.enabled) {
                              MainActivity.getModeFragment().updateButtons();
                           } else {
                              MainActivity.getHomeFragment()
                                 .updateModeIcons();
                           }
                           setPowerState("1");
                           sendControl("1");
                        }
                     });
                  builder.setNegativeButton(activity.getString(R.string.cancel),
                     new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // Do nothing
                        }
                     });
                  builder.show();

               } else {
                  // sending is set before the delay, so a tile tap in the meantime waits for the
                  // result instead of opening the detail screen.
                  pendingPower = "1";
                  sending = true;
                  MainActivity.getHomeFragment().updateModeIcons();
                  setPowerState("1");
                  // A cancelled Timer cannot schedule again, so a new one is made for each tap. A
                  // second tap within the second drops the earlier command, and only the last one
                  // is sent.
                  timer.cancel();
                  TimerTask powerOnTask = new TimerTask() {

                     @Override
                     public void run() {
                        sendControl("1");
                     }
                  };
                  timer = new Timer();
                  timer.schedule(powerOnTask, 1000);
               }

            } else {
               upButton.setImageResource(upIdleImage);
            }

         }

         if (view == downButton) {

            // An up idle image equal to the on image means the tile shows power on, so down turns
            // it off. Otherwise the tap only restores the down button's idle image.
            if (upIdleImage == upImageOn) {
               this.commandPending = true;
               if (unitInfo.config.readOnly) {

                  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                  builder.setMessage(R.string.remote_issue_off_en);
                  builder.setPositiveButton(activity.getString(R.string.ok),
                     new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           pendingPower = "0";
                           if (MainActivity.getNetController().loginOverride.enabled) {
                              MainActivity.getModeFragment().updateButtons();
                           } else {
                              MainActivity.getHomeFragment()
                                 .updateModeIcons();
                           }
                           setPowerState("0");
                           sendControl("0");
                        }
                     });
                  builder.setNegativeButton(activity.getString(R.string.cancel),
                     new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // Do nothing
                        }
                     });
                  builder.show();

               } else {
                  // Same delayed send as power on, with "0".
                  pendingPower = "0";
                  sending = true;
                  MainActivity.getHomeFragment().updateModeIcons();
                  setPowerState("0");
                  timer.cancel();
                  TimerTask powerOffTask = new TimerTask() {

                     @Override
                     public void run() {
                        sendControl("0");
                     }
                  };
                  timer = new Timer();
                  timer.schedule(powerOffTask, 1000);
               }
            } else {
               downButton.setImageResource(downIdleImage);
            }

         }
      }
   }
}
