/*
 * Builds and drives the row of control buttons at the bottom of a unit's detail screen. The
 * constructor copies view, region, mode and capability data from the host fragment and loads the
 * icon maps that depend only on the model. loadSettings must run next: it marks the supported
 * buttons in buttonConfig and then calls refreshBottomMenu, which clears the container and lays
 * the buttons out in one of two styles depending on the region. onTouch swaps a button's image
 * between its normal and pressed ("hold") drawable, and onClick opens the matching popup or panel
 * and dims the window, or opens the schedule screen. Each icon map takes a state code as a string
 * and gives a drawable name, which getIdentifier resolves at runtime.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ItemHolder;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTime;
import jp.co.peldarel.dknetlib.a.a.state.AirflowMode;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.FanSpeed;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.a.a.state.SpecialMode;
import jp.co.peldarel.dknetlib.a.a.state.UpDownDirection;
import jp.co.peldarel.wwapp.layers.LayerGroups;

/**
 * Registered as both the click and the touch listener on the buttons it creates. onTouch returns
 * false, so the event is not consumed and onClick still runs after the image swap.
 */
public final class BottomMenuController
  implements View.OnClickListener, View.OnTouchListener
{
  private UnitDetailFragment host;
  /**
   * Container that refreshBottomMenu empties and refills; every button and divider is added as its
   * direct child.
   */
  private LinearLayout buttonContainer;
  /**
   * Appended to resource names, as in "fan_speed_background_icon_on_" + unitModel, and compared
   * with Region.jp to choose the two-row layout.
   */
  private Region unitModel;
  /**
   * Operation mode code held as a numeric string; Integer.parseInt throws NumberFormatException
   * for any other text, both in loadSettings and on a humidity click.
   */
  private String modeValue;
  private ScheduleSelector unitSettings;
  private Resources resources;
  private LayoutInflater inflater;
  private MainActivity activity;
  private DeviceCapability capabilities;
  
  /**
   * Humidity levels offered for the current mode; loadSettings fills it and each humidity click
   * fetches it again.
   */
  ArrayList modeList;
  /**
   * Current humidity level code. It is compared with FanSpeed.None.code to decide whether a
   * humidity button exists outside Japan and how the two-row humidity label reads.
   */
  private int humMode;
  /**
   * Fan speed codes. contains is called with a boxed Integer, so only Integer elements can match a
   * parsed key.
   */
  ArrayList fanSpeeds;
  ArrayList fanDirections;
  /**
   * Special function codes for the current mode. Econo is removed in Fan mode, and the list size
   * picks the icon set.
   */
  ArrayList specialFunctions;
  
  
  /**
   * Normal icons for the direction button, keyed by direction code string; the hold map below is
   * used while the button is pressed.
   */
  HashMap<String, String> fanDirectionIcons;
  HashMap<String, String> fanDirectionHoldIcons;
  HashMap<String, String> specialFunctionIcons;
  HashMap<String, String> specialFunctionOffIcons;
  HashMap<String, String> specialFunctionHoldIcons;
  
  private VerticalDirectionControl verticalDirectionSelector;
  private SpecialModeControl specialFunctionSelector;
  private StreamerControl streamerSelector;
  
  /**
   * Maps a button key to a flag, and a button is built only where the value equals "1". The
   * constructor loads it from an XML resource, then loadSettings writes "1" for each supported
   * feature.
   */
  private HashMap<String, String> buttonConfig;
  /**
   * Humidity value string taken from the host and passed to getModeLabel in the two-row layout.
   */
  private String currentMode;
  /**
   * Read once in the constructor, so a change to the system clock format shows only in a new
   * controller.
   */
  boolean is24Hour;
  
  private ModePopup modePicker;
  private FanSpeedPopup fanSpeedSelector;
  private FanDirectionPanel fanDirectionSelector;
  
  private HashMap<String, String> timerOnIcons;
  private HashMap<String, String> timerHoldIcons;
  
  HashMap<String, String> streamerOnIcons;
  HashMap<String, String> streamerHoldIcons;
  
  
  ImageView fanSpeedIcon;
  ImageView fanDirectionIcon;
  ImageView specialFunctionIcon;
  ImageView streamerIcon;
  
  /**
   * Icon map keys. They are re-read from their selectors before a lookup where the code does so;
   * otherwise they keep the value set when the button was built.
   */
  String fanDirectionKey;
  String scheduleTimerKey;
  
  String specialFunctionKey;
  String streamerFunctionKey;
  ImageView humIcon;
  TextView timerOffLabel;
  
  ImageView timerIcon;
  ImageView timerModeIcon;
  
  private DayOfWeek weekType;
  /**
   * Schedule entry captured in the constructor; the timer button shows its day, time, mode and
   * temperature.
   */
  private ScheduleEntry timerSetting;
  /**
   * Power flag of the schedule entry. When it is false, the timer button shows the plain status
   * image instead of a mode icon.
   */
  boolean timerEnabled;
  /**
   * Screen width in dp, set in refreshBottomMenu and used by both layouts to size the side
   * margins.
   */
  float screenWidthDp;
  float density;
  int screenHeight;
  /**
   * Current special function code. It becomes Off in Fan mode when it was Econo.
   */
  int currentSpecialFunction;
  
  HashMap<String, String> fanSpeedIcons;
  HashMap<String, String> fanSpeedHoldIcons;
  
  /**
   * frate_steps value from the model info; it stays empty when the key is absent.
   */
  String frateSteps="";
  
  String fanSpeedKey;
  
  
  /**
   * Decides which buttons the unit supports, records them in buttonConfig, loads the icon maps
   * that depend on the current mode, and rebuilds the menu. It needs the constructor to have set
   * capabilities, modeValue, buttonConfig and resources. Flags are only ever set to "1" here and
   * never cleared, so a button already enabled by an earlier call or by the XML defaults stays
   * enabled.
   */
  final void loadSettings()
  {
    // fromCode turns the numeric mode into the enum that every capability query below takes.
    OperationMode currentMode = OperationMode.fromCode(Integer.parseInt(modeValue));
    
    String.valueOf(this.unitSettings.selectedEntry);
    // The schedule button needs a unit with schedule support and a selected entry, because
    // layoutButtons reads the entry's day, time and settings.
    if (capabilities.hasScheduleTimer()) {
      if (unitSettings.selectedEntry != null) {
        buttonConfig.put("schedule_timer","1");
      }
    }
    if (capabilities.isJapanRegion()) {
      buttonConfig.put("notify", "1");
    }
    
    // The current value is cast to Integer; any other type in the holder throws
    // ClassCastException.
    ItemHolder h_r = capabilities.getHumidityLevels(currentMode);
    modeList = h_r.items;
    humMode = (Integer) h_r.current;
    
    // This region comes from the network controller, not from unitModel.
    Region r = MainActivity.getNetController().region;
    Boolean isJapan = r == Region.jp;
    if (isJapan) {
       if (capabilities.hasHumidityBits() ) {
          buttonConfig.put("hum", "1");
       }
    } else {
        // Outside Japan the button depends on a real current humidity level rather than on
        // capability bits.
        if (humMode != FanSpeed.None.code)
           buttonConfig.put("hum", "1");
    }
    
    
    ItemHolder st_r = capabilities.getSpecialModes();
    specialFunctions = st_r.items;
    currentSpecialFunction = (Integer)st_r.current;
    
    // Fan mode offers no Econo. The code is taken out of the offered list, and a current Econo
    // value is shown as Off.
    if(currentMode == OperationMode.Fan){
      int intindex = -1;
      
      if(specialFunctions.contains(SpecialMode.Econo.code)) {
         // indexOf comes first because remove with an int argument removes by position; passing
         // the code itself would delete whatever element sits at that index.
         intindex = specialFunctions.indexOf(SpecialMode.Econo.code);
         specialFunctions.remove(intindex);
      }
      
      if (currentSpecialFunction == SpecialMode.Econo.code) 
         currentSpecialFunction = SpecialMode.Off.code;
     }
    
    // An unknown current value enables nothing, and at least two options are needed before the
    // button appears.
    if (currentSpecialFunction != SpecialMode.Unknown.code) 
    {
      if (specialFunctions.size() > 1) 
      {
         buttonConfig.put("special_function", "1");
         
         String specialFunctionJSONFileOn = "";
         String specialFunctionJSONFileOff = "";
         String specialFunctionJSONFileHld = "";
         
         // The list size picks the icon set. Three options use the "all" set. Two options use the
         // powerful_only set when code 2 is present, otherwise the econo_only set when code 12 is
         // present. Any other case leaves the names empty, and getIdentifier returns 0 for a name
         // it cannot find.
         if (specialFunctions.size() == 3) { 
            specialFunctionJSONFileOn = "special_function_background_icon_on_all_" + this.unitModel;
            specialFunctionJSONFileOff = "special_function_background_icon_off_all_" + this.unitModel;       
            specialFunctionJSONFileHld = "special_function_background_icon_hld_all_" + this.unitModel;
         }else if (specialFunctions.size() == 2) { 
             if (specialFunctions.contains(Integer.parseInt("2"))) {
                specialFunctionJSONFileOn = "special_function_background_icon_on_powerful_only_" + this.unitModel;
                specialFunctionJSONFileOff = "special_function_background_icon_off_powerful_only_" + this.unitModel;       
                specialFunctionJSONFileHld = "special_function_background_icon_hld_powerful_only_" + this.unitModel;
             }else if(specialFunctions.contains(Integer.parseInt("12"))){
                specialFunctionJSONFileOn = "special_function_background_icon_on_econo_only_" + this.unitModel;
                specialFunctionJSONFileOff = "special_function_background_icon_off_econo_only_" + this.unitModel;       
                specialFunctionJSONFileHld = "special_function_background_icon_hld_econo_only_" + this.unitModel;
             }
         }
        
         // Three maps are loaded: on, off (shown when the host's power is not "1") and hold (shown
         // while pressed).
         int specialFunctionResourceOn = resources.getIdentifier(specialFunctionJSONFileOn, "xml", activity.getPackageName());             
         specialFunctionIcons = XmlMapLoader.loadMap(activity, specialFunctionResourceOn);
        
         int specialFunctionResourceOff = resources.getIdentifier(specialFunctionJSONFileOff, "xml", activity.getPackageName());             
         specialFunctionOffIcons = XmlMapLoader.loadMap(activity, specialFunctionResourceOff);
        
         int specialFunctionResourceHld = resources.getIdentifier(specialFunctionJSONFileHld, "xml", activity.getPackageName());             
         specialFunctionHoldIcons = XmlMapLoader.loadMap(activity, specialFunctionResourceHld);
      }
    }
    
    // fanSpeeds is assigned only in this branch, so the fan speed popup and the icon key checks
    // rely on it having run.
    if (capabilities.isFanRateControlEnabled()) {
    
      ItemHolder fs_r = capabilities.getFanRateSettings(currentMode);
      fanSpeeds = fs_r.items;
      
      // A current value of AirflowMode.Unknown keeps the button hidden even when speeds are
      // listed.
      int fanSpeed = (Integer) fs_r.current;
      if (fanSpeed != AirflowMode.Unknown.code)
        buttonConfig.put("frate", "1");
        
    }
    
    // QA units read the vertical swing list, and other units read the fan direction list.
    if (capabilities.isFanDirectionEnabled() || capabilities.hasSecondaryFanDirection()) {
      ItemHolder fd_r;
      if(capabilities.isQaUnit()) {
         fd_r = capabilities.getVerticalSwing(currentMode);
      } else {
         fd_r = capabilities.getFanDirections(currentMode);
      }
      if (!capabilities.isQaUnit() && capabilities.hasSecondaryFanDirection())
         fd_r = capabilities.getFanDirections(currentMode);
      
      fanDirections = fd_r.items;
      
      int fanDirection = (Integer) fd_r.current;
      // The icon maps also load when the current direction is unknown but a secondary direction
      // exists, because layoutButtons can still build a direction button then; only a known
      // current value turns the fdir flag on.
      if (fanDirection != UpDownDirection.Unknown.code || capabilities.hasSecondaryFanDirection()) {
        if (fanDirection != UpDownDirection.Unknown.code)
          buttonConfig.put("fdir", "1");
        
        String fanDirectionJSONFile = "";
        String fanDirectionJSONFileHold = "";
        
        // QA units: six entries select the level_5 set and two select level_0. Other units: four
        // entries select the "all" set, and two entries that include the Vertical code select
        // vertical_only. Any other size leaves the names empty.
        if(capabilities.isQaUnit()) {
           if (fanDirections.size() == 6) { 
              fanDirectionJSONFile = "vertical_direction_level_5_on_icon_bottom_menu";
              fanDirectionJSONFileHold = "vertical_direction_level_5_hold_icon_bottom_menu";
           }else if(fanDirections.size() == 2) {
              fanDirectionJSONFile = "vertical_direction_level_0_on_icon_bottom_menu";
              fanDirectionJSONFileHold = "vertical_direction_level_0_hold_icon_bottom_menu";
           }
        } else {
           if (fanDirections.size() == 4) { 
              fanDirectionJSONFile = "fan_direction_background_icon_on_all_" + this.unitModel;
              fanDirectionJSONFileHold = "fan_direction_background_icon_hld_all_" + this.unitModel;
           }else if(fanDirections.size() == 2) {
              if (fanDirections.contains(UpDownDirection.Vertical.code)) {
                 fanDirectionJSONFile = "fan_direction_background_icon_on_vertical_only_" + this.unitModel;
                 fanDirectionJSONFileHold = "fan_direction_background_icon_hld_vertical_only_" + this.unitModel;
              }
           }
        }
          
        int fanDirectionResource = resources.getIdentifier(fanDirectionJSONFile, "xml", activity.getPackageName());             
        fanDirectionIcons = XmlMapLoader.loadMap(activity, fanDirectionResource);
          
        int fanDirectionResourceHold = resources.getIdentifier(fanDirectionJSONFileHold, "xml", activity.getPackageName());             
        fanDirectionHoldIcons = XmlMapLoader.loadMap(activity, fanDirectionResourceHold);
      }
        
    }
    
    
    // The streamer button flag comes from hasSpecialMode.
    if (capabilities.hasSpecialMode())
      buttonConfig.put("streamer_function", "1");
    
    // The rebuild runs after every flag is set, so each call ends with a full redraw of the row.
    refreshBottomMenu();
  }
  
  /**
   * Shows a button's hold drawable on ACTION_DOWN and its normal drawable on release, on cancel,
   * or when the finger slides off. It always returns false so the event still reaches onClick. The
   * scroll view also sends touches here, but its id matches no case, so nothing changes.
   */
  @Override
  public final boolean onTouch(View view, MotionEvent event) 
  {
    switch (view.getId()) 
    {
      case R.id.im_fan_vdir_icon:
      case R.id.im_fan_direction_icon:

         // Two ids share this branch. The key comes from whichever selector owns the pressed view:
         // the vertical control for the vertical icon, the direction panel otherwise.
         fanDirectionKey = view.getId() == R.id.im_fan_vdir_icon ? 
                               verticalDirectionSelector.getCurrentLevel() : 
                               fanDirectionSelector.mDirectionCode;
      
        String  fanDirectionJSONFile;
        int  id;
        switch(event.getAction())
        {
          case MotionEvent.ACTION_DOWN:
            fanDirectionJSONFile = this.fanDirectionHoldIcons.get(this.fanDirectionKey);
            // A code with no entry in the map leaves the image unchanged.
            if(fanDirectionJSONFile == null) 
              return false;
            break;
          
          case MotionEvent.ACTION_MOVE:
            // A move inside the view changes nothing. Outside it, the case falls through to the
            // release handling, so sliding off restores the normal icon.
            if(ControlUtils.isTouchInside(event, view))
              return false;
            
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            fanDirectionJSONFile = this.fanDirectionIcons.get(this.fanDirectionKey);
            if(fanDirectionJSONFile == null) 
              return false;
            break;
          
          default:
            return false;
        }
        // The map value is a drawable name resolved to an id at runtime; a name that does not
        // exist gives 0.
        id = this.resources.getIdentifier(fanDirectionJSONFile, "drawable", this.activity.getPackageName());
        this.fanDirectionIcon.setImageResource(id);
        
       
        break;
      // streamerFunctionKey is set in layoutButtons when the streamer button is built, so that
      // must happen before a touch arrives.
      case R.id.im_streamer_function_icon:
        
        HashMap<String, String> valueMap = null;
        switch(event.getAction())
        {
          case MotionEvent.ACTION_DOWN:
            valueMap = this.streamerHoldIcons;
            break;

          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            valueMap = this.streamerOnIcons;
            break;

          case MotionEvent.ACTION_MOVE:
            if(ControlUtils.isTouchInside(event, view))
              return false;
            valueMap = this.streamerOnIcons;
            break;
            
          default:
            return false;
        }
            
        // Both streamer maps are loaded in the constructor, so only the key comes from the
        // button's state.
        int resIdS = this.resources.getIdentifier(valueMap.get(this.streamerFunctionKey), "drawable", this.activity.getPackageName());
        this.streamerIcon.setImageResource(resIdS);
        return false;
          
      case R.id.im_fan_fan_speed_icon:
        
        // The key is re-read from the popup so the icon follows a speed chosen there. A key
        // missing from LayerGroups.scheduleIndexes, or missing from the unit's speeds, becomes
        // "0". Example: key "3" with speeds [1, 3, 5] stays "3", and with [1, 5] it becomes "0".
        // parseInt runs only for keys already found in scheduleIndexes.
        this.fanSpeedKey = this.fanSpeedSelector.fanSpeed;
        if ((!LayerGroups.scheduleIndexes.contains(this.fanSpeedKey)) || 
          (!this.fanSpeeds.contains(Integer.parseInt(this.fanSpeedKey)))) {
          this.fanSpeedKey = ("0");
        }
        int valueDrId = 0;

        
        valueMap = null;
        switch(event.getAction())
        {
          case MotionEvent.ACTION_DOWN:    
            valueMap = this.fanSpeedHoldIcons;
            break;
          case MotionEvent.ACTION_MOVE:
            if(ControlUtils.isTouchInside(event, view))
              return false;  
    
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            valueMap = this.fanSpeedIcons;
            break;
          default:
            return false;  
        
        }
        
        // The chosen map, hold or normal, is indexed by the checked key.
        valueDrId = this.resources.getIdentifier(valueMap.get(this.fanSpeedKey), "drawable", this.activity.getPackageName());
            
        this.fanSpeedIcon.setImageResource(valueDrId);
          
        return false;  
          
      // This branch does not re-read the special function key; it uses the value held in
      // specialFunctionKey.
      case R.id.im_specialfunction_icon:
        
        switch(event.getAction())
        {
          case MotionEvent.ACTION_DOWN:    
            valueMap = this.specialFunctionHoldIcons;
            break;
          case MotionEvent.ACTION_MOVE:
            if(ControlUtils.isTouchInside(event, view))
              return false;
    
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            valueMap = this.specialFunctionIcons;
            break;
          default:
            return false;          
          
        }
            
        int resId = this.resources.getIdentifier(valueMap.get(this.specialFunctionKey), "drawable", this.activity.getPackageName());
        this.specialFunctionIcon.setImageResource(resId);
        return false;  
        
      // layout1 is the schedule button. With the timer off, only the clock and status images
      // change and the method returns early, since no mode icon map applies.
      case R.id.layout1:
        
        switch(event.getAction())
        {
          case MotionEvent.ACTION_DOWN:
            // The clock image changes on press whatever the timer state.
            this.timerIcon.setImageResource(R.drawable.schedule_button_icon_clock_pushed);
            if (!timerEnabled) {
              this.timerModeIcon.setImageResource(R.drawable.schedule_button_icon_status_pushed);
              return false;
            }
            valueMap = this.timerHoldIcons;
            break;
          
          case MotionEvent.ACTION_MOVE:
            if(ControlUtils.isTouchInside(event, view))
              return false;
            
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            this.timerIcon.setImageResource(R.drawable.schedule_button_icon_clock);
            if (!timerEnabled) {
              this.timerModeIcon.setImageResource(R.drawable.schedule_button_icon_status);
              return false;
            }
            valueMap = this.timerOnIcons;
            break;
            
          default:
            return false;  
        
        }
        
        // The mode icon is looked up by the schedule entry's mode code as a string.
        int valueTmId = this.resources.getIdentifier(valueMap.get(this.scheduleTimerKey), "drawable", this.activity.getPackageName());
        this.timerModeIcon.setImageResource(valueTmId);
          
        break;
      default:
        break;
    }
    return false;
  }
  
  /**
   * Opens the control tied to the tapped view and dims the window behind it; the schedule button
   * instead opens the schedule screen. Several ids lead to one action, for example the humidity
   * icon and both humidity texts open the humidity popup.
   */
  @Override
  public final void onClick(View view)
  {
    OperationMode currentMode;
    
    switch (view.getId()) {
      case R.id.im_fan_fan_speed_icon:
      case R.id.tv_fan_speed_value:
      case R.id.tv_fan_speed_unit:
        
        // fanSpeedSelector is created in layoutButtons, so this call needs it to exist already.
        this.fanSpeedSelector.show(view, this.fanSpeeds);
        dimWindow();
        break;
      case R.id.hum_value:
      case R.id.IconHHum:
      case R.id.hum_lab:
        // Levels are fetched again for the current mode, and a new popup is built on every tap, so
        // the list shows what the unit offers now.
        currentMode = OperationMode.fromCode(Integer.parseInt(modeValue));
        ItemHolder h_r = capabilities.getHumidityLevels(currentMode);
        
        modeList = h_r.items;
        modePicker = new ModePopup(this.host);
        
        modePicker.show(view, modeList);
        dimWindow();
        
        break;
      case R.id.layout1:
        {
          Bundle scheduleBundle = new Bundle();
          
          // The day is passed as the first two letters of its toString in lower case, for example
          // "Mon" becomes "mo".
          scheduleBundle.putString("WeekType", this.weekType.toString().toLowerCase().substring(0, 2));
          
          MainActivity.getScheduleFragment().setArguments(scheduleBundle);
          // The shared schedule fragment instance receives the arguments and is then shown with
          // back navigation.
          this.host.activity.showFragmentWithBack(MainActivity.getScheduleFragment(), true);
          break;
        }
      case R.id.im_fan_direction_icon:
        this.fanDirectionSelector.showPanel(view, fanDirections);
        dimWindow();
        break;
      case R.id.im_streamer_function_icon:
        streamerSelector.showAnchored(view);
        dimWindow();
        break;
      
      case R.id.im_specialfunction_icon:
        specialFunctionSelector.showAnchored(view);
        dimWindow();
        break;
        
      case R.id.im_fan_vdir_icon:
        // The vertical control receives the tapped view and the direction list through bindValues.
        verticalDirectionSelector.bindValues(view, fanDirections);
        dimWindow();
        break;
      
      default:
        break;
    }
  }
  
   /**
    * Sets the activity window's alpha to 0.5 while a control is open; this class never sets it
    * back to 1.
    */
   private void dimWindow() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.5f;
        window.setAttributes(params);
    }
    
    /**
     * Copies state from the host fragment, loads the button flag map and every icon map that
     * depends only on the model, and hooks the scroll view's touch events. The host's rootView,
     * scheduleSelector and model info listener must be ready, because each is dereferenced here.
     */
    public BottomMenuController(UnitDetailFragment host) {
        this.host = host;
        View root = host.rootView;
        this.buttonContainer = (LinearLayout) root.findViewById(R.id.layout_button);
        HorizontalScrollView hsv = (HorizontalScrollView) root.findViewById(R.id.bottom_menu);
        // The scroll view's touches go to onTouch, where its id matches no case, so they pass on
        // untouched.
        hsv.setOnTouchListener(this);
        this.unitModel = host.region;
        this.modeValue = host.mode;
        this.capabilities = host.unitInfo2;
        this.activity = host.activity;
        this.currentMode = host.humidityValue;
        this.density = activity.getResources().getDisplayMetrics().density;
        this.is24Hour = DateFormat.is24HourFormat(activity);
        this.unitSettings = host.scheduleSelector;
        // The selected entry is captured now; this controller does not pick up later changes to
        // the selector's entry.
        this.timerSetting = this.unitSettings.selectedEntry;
        
        this.resources = host.resources;
        this.inflater = LayoutInflater.from(activity);
        int bottomMenuResource = this.resources.getIdentifier("bottom_menu_button", "xml", activity.getPackageName());
        // The map comes from an XML resource and is cast to HashMap; loadSettings later writes
        // into it.
        this.buttonConfig = ((HashMap)XmlMapLoader.loadMap(this.activity, bottomMenuResource));
        
        // Model info for this unit comes from the listener registry; its frate_steps entry chooses
        // the fan speed icon set.
        HashMap<String,String> modelInfo = DeviceSession.getListenerRegistry()
                                .findListener(host.unit, MessageType.DKModelInfo).getValues();
        
        String fanSpeedJSONString = "fan_speed_background_icon_on_";
        // frate_steps adds an infix to the resource name. "2", "3" and "0" add "2_", "3_" and
        // "0_", while "5" and any other value add nothing. Example: "3" gives
        // "fan_speed_background_icon_on_3_" followed by unitModel.
        if (modelInfo.containsKey("frate_steps")) {
            frateSteps = modelInfo.get("frate_steps");
            if(frateSteps != null && !frateSteps.isEmpty()) {
                switch(frateSteps) {
                    case "2":
                        fanSpeedJSONString += "2_";
                        break;
                    case "3":
                        fanSpeedJSONString += "3_";
                        break;
                    case "5":
                        fanSpeedJSONString += "";
                        break;
                    case "0":
                        fanSpeedJSONString += "0_";
                        break;
                    default:
                        fanSpeedJSONString += "";
                }
            }
        }
        
        int fanSpeedJSONResource = this.resources.getIdentifier(fanSpeedJSONString + this.unitModel, 
            "xml", this.activity.getPackageName());
        this.fanSpeedIcons = XmlMapLoader.loadMap(this.activity, fanSpeedJSONResource);
        
        // The hold map repeats the same lookup with the hld prefix, so the normal and hold maps
        // follow the same frate_steps value.
        HashMap<String,String> modelInfoHold = DeviceSession.getListenerRegistry()
                                .findListener(host.unit, MessageType.DKModelInfo).getValues();
        
        String fanSpeedHoldJS = "fan_speed_background_icon_hld_";
        if (modelInfoHold.containsKey("frate_steps")) {
            String holdSteps = modelInfoHold.get("frate_steps");
            if(holdSteps != null && !holdSteps.isEmpty()) {
                switch(holdSteps) {
                    case "2":
                        fanSpeedHoldJS += "2_";
                        break;
                    case "3":
                        fanSpeedHoldJS += "3_";
                        break;
                    case "5":
                        fanSpeedHoldJS += "";
                        break;
                    case "0":
                        fanSpeedHoldJS += "0_";
                        break;
                    default:
                        fanSpeedHoldJS += "";
                }
            }
        }
        
        int fanSpeedJSONResourceHold = this.resources.getIdentifier(fanSpeedHoldJS + this.unitModel, 
            "xml", this.activity.getPackageName());
        this.fanSpeedHoldIcons = XmlMapLoader.loadMap(this.activity, fanSpeedJSONResourceHold);
        
        // Timer and streamer icons depend only on the model, so they load once here rather than in
        // loadSettings.
        String timerOnJS = "schedule_timer_mode_icon_on_"+ this.unitModel;
        int timerOnJSResource = this.resources.getIdentifier(timerOnJS, "xml", this.activity.getPackageName());
        this.timerOnIcons = XmlMapLoader.loadMap(this.activity, timerOnJSResource);
        
        
        String timerHoldJS = "schedule_timer_mode_icon_hld_"+ this.unitModel;
        int timerHoldJSResource = this.resources.getIdentifier(timerHoldJS, "xml", this.activity.getPackageName());
        this.timerHoldIcons = XmlMapLoader.loadMap(this.activity, timerHoldJSResource);
        
        String streamerOnJS = "streamer_function_background_icon_on_"+ this.unitModel;
        int streamerOnJSResource = this.resources.getIdentifier(streamerOnJS, "xml", this.activity.getPackageName());
        this.streamerOnIcons = XmlMapLoader.loadMap(this.activity, streamerOnJSResource);
        
        String streamerHoldJS = "streamer_function_background_icon_hld_"+ this.unitModel;
        int streamerHoldJSResource = this.resources.getIdentifier(streamerHoldJS, "xml", this.activity.getPackageName());
        this.streamerHoldIcons = XmlMapLoader.loadMap(this.activity, streamerHoldJSResource);
       
    }
    
    /**
     * Clears the container and rebuilds it from buttonConfig. The count of enabled buttons goes to
     * the layout method, which uses it for the margins and to detect the last button.
     */
    private void refreshBottomMenu() {
        int itemsCount = 0; 
        // Removing all views first means repeated calls never stack duplicate buttons.
        this.buttonContainer.removeAllViews();
        
        for (Map.Entry<String, String> showBtn : this.buttonConfig.entrySet()) {
           // In Japan the special function and streamer buttons are not counted; the two-row
           // layout has no case for them.
           if (unitModel == Region.jp && (showBtn.getKey().equals("special_function")
                   || showBtn.getKey().equals("streamer_function")))
                continue;
           // Only "1" counts; any other value leaves that button out.
           if (showBtn.getValue().equals("1")) 
                itemsCount = itemsCount + 1;
        }
        // With no enabled button, the container is left empty.
        if (itemsCount == 0) return;
        
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Converts pixels to dp, for example 1080 px at density 3 gives 360 dp.
        screenWidthDp = outMetrics.widthPixels / density;
        // Japan gets the two-row text layout, and other regions get the icon layout.
        if (unitModel == Region.jp) layoutButtonsWide(itemsCount);
        else layoutButtons(itemsCount);
        
    }
    
    /**
     * Lays out 92 by 48 dp icon buttons, sized for at most three per screen width, with equal side
     * margins, and adds dividers. Buttons follow the iteration order of buttonConfig. Each enabled
     * case also creates its selector and sets the starting image from the icon maps loaded
     * earlier.
     */
    private void layoutButtons(int itemsCount) {
        LinearLayout.LayoutParams lparam;
        ImageView tmpView; 
        int buttonWidth = (int) (92 * density);
        int buttonHeight = (int) (48 * density);
        // Worked example: a 360 dp screen with 4 items gives cw = 328 / 3 ≈ 109.3 dp. At density
        // 2, hMargin = (109.3 − 92) / 2 × 2 ≈ 17 px. Below density 1 the margin gets one extra
        // pixel.
        double cw = (screenWidthDp - (16 +16)) / ((itemsCount > 3) ? 3 : itemsCount);
        int hMargin = (density < 1.0f)? 1 + (int) (((cw - 92) / 2) * density) : (int) (((cw - 92) / 2) * density);
        int vMargin = (int) (12.0 * density);
        lparam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        lparam.setMargins(hMargin, vMargin, hMargin, vMargin);
        int tcount = 0;
        boolean buttonAdded = false;
         
        // With three or fewer buttons, a blank divider goes at the start and another after the
        // last button, padding both ends of the row.
        if (itemsCount <= 3) {
            tmpView = (ImageView) inflater.inflate(R.layout.im_blank_divider, this.buttonContainer, false);
            this.buttonContainer.addView(tmpView);
        }
        for (Map.Entry<String, String> bbutton : this.buttonConfig.entrySet()) {
            String bkey = bbutton.getKey();
            String btext = bbutton.getValue();
            
            
            buttonAdded = false;
            switch (bkey) {
                case "notify" : 
                {
                    // The notify button is only inflated and added; no listener is attached here.
                    if (btext.equals("1")) {
                        Button notifyButton = (Button) inflater.inflate(
                            R.layout.button_notify, this.buttonContainer, false);
                        this.buttonContainer.addView(notifyButton, lparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                    }
                }
                break;
                
                
                case "hum" :
                {
                    if (btext.equals("1")) {
                        humIcon = (ImageView) inflater.inflate(R.layout.im_hum_icon, this.buttonContainer, false);
                        this.buttonContainer.addView(humIcon, lparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                        humIcon.setOnClickListener(this);
                        
                    }                    
                }
                break;   
                
                
                case "frate" : 
                {
                    if (btext.equals("1")) {
                        fanSpeedIcon = (ImageView) inflater.inflate(R.layout.im_fan_speed_icon, this.buttonContainer, false);
                        this.buttonContainer.addView(fanSpeedIcon, lparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                        
                        
                        fanSpeedIcon.setOnClickListener(this);
                        fanSpeedIcon.setOnTouchListener(this);
                        // A new popup is built on each refresh from the current speed list, and
                        // its fanSpeed value gives the starting icon key.
                        this.fanSpeedSelector=new FanSpeedPopup(host, this.fanSpeeds, this);
                        this.fanSpeedKey= this.fanSpeedSelector.fanSpeed;

                        // Here a key outside the known set falls back to "10", not to the "0" used
                        // in onTouch.
                        if ((!LayerGroups.scheduleIndexes.contains(this.fanSpeedKey)) || 
                            (!this.fanSpeeds.contains(Integer.parseInt(this.fanSpeedKey)))) {
                           this.fanSpeedKey = ("10");
                        }
                        String defaultFanSpeedJSB = this.fanSpeedIcons.get(this.fanSpeedKey);
                        int defaultFanSpeedResourceB = this.resources.getIdentifier(defaultFanSpeedJSB, "drawable", this.activity.getPackageName());
                        fanSpeedIcon.setImageResource(defaultFanSpeedResourceB);
                    }                    
                }
                break;
                
                case "special_function" : 
                {
                    if (btext.equals("1")) {
                        specialFunctionIcon = (ImageView) inflater.inflate(R.layout.im_specialfunctionmode, this.buttonContainer, false);
                        this.buttonContainer.addView(specialFunctionIcon, lparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                        
                        // The new control supplies specialFunctionKey, which picks the on or off
                        // icon below.
                        specialFunctionSelector = new SpecialModeControl(this.host, this);
                        this.specialFunctionKey= this.specialFunctionSelector.currentMode;

                        if ((!LayerGroups.scheduleIndexes.contains(this.fanSpeedKey)) || 
                            (!this.fanSpeeds.contains(Integer.parseInt(this.fanSpeedKey)))) {
                           this.fanSpeedKey = ("0");
                        }
                        String defaultIconJSONFile;
                        // When power is not "1", the off icon is shown and both listeners are
                        // removed, so the button does not respond.
                        if(host.power.equals("1")) {
                            defaultIconJSONFile = this.specialFunctionIcons.get(this.specialFunctionKey);
                            specialFunctionIcon.setOnClickListener(this);
                            specialFunctionIcon.setOnTouchListener(this);
                        } else {
                            defaultIconJSONFile = this.specialFunctionOffIcons.get(this.specialFunctionKey);
                            specialFunctionIcon.setOnClickListener(null);
                            specialFunctionIcon.setOnTouchListener(null);
                        }
                        
                        int defaultIconResource = this.resources.getIdentifier(defaultIconJSONFile, "drawable", this.activity.getPackageName());
                        specialFunctionIcon.setImageResource(defaultIconResource);
                        
                        // While special function code "2" is active, the fan speed button shows
                        // its hold image and its listeners are cleared. This uses fanSpeedIcon
                        // from the frate case, so that button must already be built in the same
                        // pass.
                        if(this.buttonConfig.get("frate").equals("1"))
                        {
                            if(this.specialFunctionKey.equals("2"))
                            {
                                String fanSpeedHoldIconName = this.fanSpeedHoldIcons.get(this.fanSpeedKey);
                                int fanSpeedHoldIconResource = this.resources.getIdentifier(fanSpeedHoldIconName, "drawable", this.activity.getPackageName());

                                fanSpeedIcon.setImageResource(fanSpeedHoldIconResource);
                                fanSpeedIcon.setOnClickListener(null);
                                fanSpeedIcon.setOnTouchListener(null);
                                
                            }
                            
                        }
                    }                    
                }
                break;
                
                case "fdir" :
                {
                    if (btext.equals("1")) {
                        String defaultMenuIconName = "";
                        
                        // QA units get the vertical direction view, and their control sets its
                        // image. Other units get the direction panel and an image from
                        // fanDirectionIcons when the key has one.
                        if(capabilities.isQaUnit()) {
                            fanDirectionIcon = (ImageView) inflater.inflate(R.layout.im_fan_vert_dir_icon, this.buttonContainer, false);
                            // The vertical control receives the size of the direction list.
                            verticalDirectionSelector = new VerticalDirectionControl(host,fanDirections.size(), host.unit);
                            verticalDirectionSelector.setDirectionIcon(fanDirectionIcon, host.unit, fanDirections.size());
                        } else {
                            fanDirectionIcon = (ImageView) inflater.inflate(R.layout.im_fan_direction_icon, this.buttonContainer, false);
                            fanDirectionSelector = new FanDirectionPanel(host, this);
                            this.fanDirectionKey= this.fanDirectionSelector.mDirectionCode;
                            defaultMenuIconName = fanDirectionIcons.get(this.fanDirectionKey);
                            if(defaultMenuIconName != null) {
                               int defaultMenuIconResource = resources.getIdentifier(defaultMenuIconName, "drawable", activity.getPackageName());
                               fanDirectionIcon.setImageResource(defaultMenuIconResource);
                            }
                        }
                    } else {
                        // With the flag off, a direction button is still built for units with a
                        // secondary direction; otherwise the break leaves the switch and nothing
                        // is added.
                        String defaultMenuIconName = "";
                        if (capabilities.hasSecondaryFanDirection()) { 
                            fanDirectionIcon = (ImageView) inflater.inflate(R.layout.im_fan_direction_icon, this.buttonContainer, false);
                            fanDirectionSelector = new FanDirectionPanel(host, this);
                            this.fanDirectionKey= this.fanDirectionSelector.mDirectionCode;
                            defaultMenuIconName = fanDirectionIcons.get(this.fanDirectionKey);
                            if(defaultMenuIconName != null) {
                               int defaultMenuIconResource = resources.getIdentifier(defaultMenuIconName, "drawable", activity.getPackageName());
                               fanDirectionIcon.setImageResource(defaultMenuIconResource);
                            }
                        } else {
                           break;
                        }
                    }
                    // Both paths that reach here add the button and attach both listeners.
                    this.buttonContainer.addView(fanDirectionIcon, lparam);
                    tcount = tcount + 1;
                    buttonAdded = true;
                    fanDirectionIcon.setOnClickListener(this);
                    fanDirectionIcon.setOnTouchListener(this);
                    break;
                }
                
                case "streamer_function" : 
                {
                    if (btext.equals("1")) {
                        streamerIcon = (ImageView) inflater.inflate(R.layout.im_streamer_function_icon, this.buttonContainer, false);
                        this.buttonContainer.addView(streamerIcon, lparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                        streamerIcon.setOnClickListener(this);
                        streamerIcon.setOnTouchListener(this);
                        
                        // The streamer control supplies the starting key that onTouch later uses
                        // for its lookups.
                        streamerSelector = new StreamerControl(this.host, this);
                        streamerFunctionKey = streamerSelector.currentMode;
                        String streamerDefaultIconFile = streamerOnIcons.get(streamerFunctionKey);
                        int streamerDefaultIconResource = this.resources.getIdentifier(streamerDefaultIconFile, "drawable", this.activity.getPackageName());
                        streamerIcon.setImageResource(streamerDefaultIconResource);
                        
                    }                    
                }
                break;
                
                case "schedule_timer" : 
                {
                  if (btext.equals("1")) {
                        // The schedule button is a layout whose clock, label, mode icon, off label
                        // and temperature views are looked up by id below.
                        RelativeLayout scheduleButton = (RelativeLayout) inflater.inflate(R.layout.im_schedule_timer, this.buttonContainer, false);
                        this.buttonContainer.addView(scheduleButton, lparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                        scheduleButton.setOnClickListener(this);
                        scheduleButton.setOnTouchListener(this);
                        
                        this.timerIcon = (ImageView) scheduleButton.findViewById(R.id.wash_button_icon);
                        TextView buttonLabel = (TextView) scheduleButton.findViewById(R.id.textview_wash_button);
                        this.timerModeIcon = (ImageView) scheduleButton.findViewById(R.id.timeronoff);
                        this.timerOffLabel = (TextView) scheduleButton.findViewById(R.id.timeroff);
                        TextView buttonTempValue = (TextView) scheduleButton.findViewById(R.id.timerTemp);
                        ImageView buttonTempUnit = (ImageView) scheduleButton.findViewById(R.id.timerForU);
                        
                        
                        // Every value shown on the timer button comes from timerSetting, captured
                        // in the constructor.
                        this.weekType = timerSetting.day;
                        this.timerEnabled = timerSetting.settings.power;
                        this.scheduleTimerKey = String.valueOf(timerSetting.settings.mode);
                       
                        String temp = String.valueOf(timerSetting.settings.setTemp);
                        
                        // temperature is stored in tenths of a degree; "-9" means none
                        if(!temp.equals("-9")) temp = String.valueOf(Double.parseDouble(temp) / 10.0);

                        timerIcon.setImageResource(R.drawable.schedule_button_icon_clock);
                        
                        String lblTime;
                        lblTime = timerSetting.time.toString();
                        
                        String lblWeekType = "";
                        switch (this.weekType)
                        {
                            case Sun:
                                lblWeekType = this.activity.getString(R.string.schweek_sun);
                                break;
                            case Mon:
                                lblWeekType = this.activity.getString(R.string.schweek_mon);
                                break;
                            case Tue:
                                lblWeekType = this.activity.getString(R.string.schweek_tue);
                                break;
                            case Wed:
                                lblWeekType = this.activity.getString(R.string.schweek_wed);
                                break;
                            case Thu:
                                lblWeekType = this.activity.getString(R.string.schweek_thu);
                                break;
                            case Fri:
                                lblWeekType = this.activity.getString(R.string.schweek_fri);
                                break;
                            case Sat:
                                lblWeekType = this.activity.getString(R.string.schweek_sat);
                                break;
                            default:
                                new StringBuilder("Unknown week type : ").append(this.weekType.toString());
                        }
                        
                        // %1s has a minimum width of one, so the label is just the time and the
                        // localized day name joined by a space.
                        buttonLabel.setText(String.format("%1s %1s", new Object[] { lblTime, lblWeekType }));
                        if(timerEnabled) {
                            
                            int timerDefaultIconResource1 = this.resources.getIdentifier(timerOnIcons.get(scheduleTimerKey), "drawable", this.activity.getPackageName());
                            this.timerModeIcon.setVisibility(View.VISIBLE);
                            this.timerOffLabel.setVisibility(View.GONE);
                            this.timerModeIcon.setImageResource(timerDefaultIconResource1);
                            
                            // Mode keys "3" and "4" show no temperature. Other modes show it,
                            // converted to Fahrenheit when the controller is set to Fahrenheit.
                            if(!"3".equals(this.scheduleTimerKey ) && !"4".equals(this.scheduleTimerKey )){

                                if (MainActivity.getNetController().isFahrenheit()) {
                                    try {
                                        // If parsing fails, the text stays as it was and the unit
                                        // image is not changed.
                                        temp = String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(temp)));
                                        buttonTempUnit.setImageResource(R.drawable.common_listpicker_unit_farenheit);
                                    } catch (NumberFormatException e) {
                                        this.getClass().getSimpleName();
                                    }
                                 }
                                
                                buttonTempValue.setText(this.activity.getString(R.string.schedule_temp_value,temp));
                                buttonTempValue.setVisibility(View.VISIBLE);
                                buttonTempUnit.setVisibility(View.VISIBLE);
                                
                            }else{
                                buttonTempValue.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            this.timerModeIcon.setVisibility(View.GONE);
                            this.timerOffLabel.setVisibility(View.VISIBLE);
                            buttonTempValue.setVisibility(View.GONE);
                        }
                  
                    }
                }
            }
            
            // A single divider follows every added button except the last, which is found by
            // tcount reaching itemsCount. Example with 2 items: blank, button, single, button,
            // blank.
            if (buttonAdded && tcount < itemsCount) {
                tmpView = (ImageView) inflater.inflate(R.layout.im_single_divider, this.buttonContainer, false);
                this.buttonContainer.addView(tmpView);
            }          
            if (itemsCount <= 3) {
                if (buttonAdded && tcount == itemsCount) {                    
                    tmpView = (ImageView) inflater.inflate(R.layout.im_blank_divider, this.buttonContainer, false); 
                    this.buttonContainer.addView(tmpView);
                }
            }
        }
    }
    
    /**
     * Japan layout: each button is a RelativeLayout with a 28 dp top text and a 20 dp bottom text.
     * Only notify, humidity, fan rate, direction and schedule timer have cases here. The text
     * views get click listeners only, and the schedule button also gets touch handling.
     */
    private void layoutButtonsWide(int itemsCount) {
        int buttonWidthDp = 92;
        // Fewer than three buttons widens each one to 140 dp. Example: 2 items on a 360 dp screen
        // at density 2 gives cw = 328 / 2 = 164 dp and hMargin = (164 − 140) / 2 × 2 = 24 px. Each
        // button is then 280 px wide and 96 px tall.
        if (itemsCount < 3) {
            buttonWidthDp = 140;
        }
        int buttonWidth = (int) (buttonWidthDp * density);
        int buttonHeight = (int) (28 * density);
        int buttonHeightBtm = (int) (20 * density);
        double cw = (screenWidthDp - (16 +16)) / ((itemsCount > 3) ? 3 : itemsCount);
        int hMargin = (density < 1.0f)? 1 + (int) (((cw - buttonWidthDp) / 2) * density) : (int) (((cw - buttonWidthDp) / 2) * density);
        int vMargin = (int) (12.0 * density);
        
        RelativeLayout customLayout;
        LinearLayout.LayoutParams ctmLparam;
        RelativeLayout.LayoutParams lparam1;
        RelativeLayout.LayoutParams lparam2;
        
        // The same two parameter objects pin the top text to the parent's top and the bottom text
        // to its bottom in every button.
        lparam1 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lparam1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        lparam2 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeightBtm);
        lparam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        ctmLparam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight+ buttonHeightBtm);
        ctmLparam.setMargins(hMargin, vMargin, hMargin, vMargin);
        
        
        // One container per button type, created once per call; each case adds its container at
        // most once per pass.
        customLayout = new RelativeLayout(activity);
        RelativeLayout hlayout = new RelativeLayout(activity);
        RelativeLayout btplayout = new RelativeLayout(activity);
        RelativeLayout dlayout = new RelativeLayout(activity);
	    
        int tcount = 0; 
        boolean buttonAdded = false;
        TextView bottomText;
        
        if (itemsCount <= 3) {
          ImageView tmpView = (ImageView) inflater.inflate(R.layout.im_blank_divider, this.buttonContainer, false);
          buttonContainer.addView(tmpView);
        }
          for (Map.Entry<String, String> bbutton : this.buttonConfig.entrySet()) {
            String bkey = bbutton.getKey();
            String btext = bbutton.getValue();
            buttonAdded = false;
            TextView humText;
            switch (bkey) {
                case "notify" : 
                {
                    if (btext.equals("1")) {
                        customLayout.addView(((TextView) inflater.inflate(R.layout.notifi_v_tv, customLayout, false)), lparam1);
                        customLayout.addView(((TextView) inflater.inflate(R.layout.notific_v_tv, customLayout, false)), lparam2);
                        this.buttonContainer.addView(customLayout, ctmLparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                    }
                }
                break;
                
                
                case "hum" :
                {
                    // Both text views are inflated even when the flag is off, but they are
                    // attached only when it is "1".
                    humText = ((TextView) inflater.inflate(R.layout.hum_v_tv, hlayout, false));
                    bottomText = ((TextView) inflater.inflate(R.layout.hum_v_tv_bottom, hlayout, false));
                    
                    if (btext.equals("1")) {
                        // The humidity label shows the current mode only when the special function
                        // is standard ("0") and a humidity mode exists. Otherwise it shows "--%" in
                        // dark grey.
                        if (String.valueOf(currentSpecialFunction).equals("0")&& this.humMode!=FanSpeed.None.code){
                            String  string2 = getModeLabel(currentMode);
                            humText.setText(string2);
                        } else {
                            String  string2 = getModeLabel("--");
                            humText.setText(string2);
                            humText.setTextColor(resources.getColor(R.color.dark_grey));
                            bottomText.setTextColor(resources.getColor(R.color.dark_grey));
                        }
                      
                        bottomText.setText(activity.getString(R.string.hum_lablel_bottom));
                        humText.setOnClickListener(this);
                        bottomText.setOnClickListener(this);
                        hlayout.addView(humText, lparam1);
                        hlayout.addView(bottomText, lparam2);
                        this.buttonContainer.addView(hlayout, ctmLparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                        
                    }
                }
                break;
                
                
                case "frate" : 
                {
                    if (btext.equals("1")) {
                        // The fan rate button is built from two text rows, and taps reach onClick
                        // through their own view ids.
                        TextView topcdirArrow = ((TextView) inflater.inflate(R.layout.fan_direction_topv_tv, btplayout, false));
                        btplayout.addView(topcdirArrow, lparam1);
                        TextView	bottomcdirArrow = ((TextView) inflater.inflate(R.layout.fan_direction_bv_tv, btplayout, false));
                        btplayout.addView(bottomcdirArrow, lparam2);
                        this.buttonContainer.addView(btplayout, ctmLparam);
                        topcdirArrow.setOnClickListener(this);
	                    bottomcdirArrow.setOnClickListener(this);
                        tcount = tcount + 1;
                        buttonAdded = true;
                    }
                }
                break;
                
                case "fdir" :
                {
                    if (btext.equals("1")) {
                        TextView   topcdirArrow = ((TextView) inflater.inflate(R.layout.fan_direction_v_tv, dlayout, false));
                        dlayout.addView(topcdirArrow, lparam1);
                        TextView	bottomcdirArrow = ((TextView) inflater.inflate(R.layout.fan_direction_bottom_v_tv, dlayout, false));
                        dlayout.addView(bottomcdirArrow, lparam2);
                        this.buttonContainer.addView(dlayout, ctmLparam);
                        topcdirArrow.setOnClickListener(this);
	                    bottomcdirArrow.setOnClickListener(this);
                        tcount = tcount + 1;
                        buttonAdded = true;
                    }
                }
                
                break;
                
                case "schedule_timer" : 
                {
                  if (btext.equals("1")) {
                        // The schedule button here takes the two-row size from ctmLparam.
                        RelativeLayout scheduleButton = (RelativeLayout) inflater.inflate(R.layout.im_schedule_timer, this.buttonContainer, false);
                        this.buttonContainer.addView(scheduleButton, ctmLparam);
                        tcount = tcount + 1;
                        buttonAdded = true;
                        scheduleButton.setOnClickListener(this);
                        scheduleButton.setOnTouchListener(this);
                        
                        this.timerIcon = (ImageView) scheduleButton.findViewById(R.id.wash_button_icon);
                        TextView buttonLabel = (TextView) scheduleButton.findViewById(R.id.textview_wash_button);
                        this.timerModeIcon = (ImageView) scheduleButton.findViewById(R.id.timeronoff);
                        TextView buttonTempValue = (TextView) scheduleButton.findViewById(R.id.timerTemp);
                        ImageView buttonTempUnit = (ImageView) scheduleButton.findViewById(R.id.timerForU);
                        
                        
                        ScheduleTime _tempTimePicker = timerSetting.time;
                       
                        this.weekType = timerSetting.day;
                        String lblWeekType = this.weekType.toString();
                        this.timerEnabled = timerSetting.settings.power;
                        this.scheduleTimerKey = String.valueOf(timerSetting.settings.mode);
                        String temp = String.valueOf(timerSetting.settings.setTemp);
                        // The same tenths conversion as in the icon layout, for example 220
                        // becomes "22.0".
                        if(!temp.equals("-9")) temp = String.valueOf(Double.parseDouble(temp) / 10.0);
                        
                        
                        String lblTime;
                        
                        // In 24-hour mode the time prints as stored. Otherwise the clock image
                        // shows am or pm, and the hour is folded into the range 1 to 12.
                        if (this.is24Hour) {
                            lblTime = timerSetting.time.toString();
                            timerIcon.setImageResource(R.drawable.schedule_button_icon_clock);
                           
                            
                        } else {
                            int hour = _tempTimePicker.hour;
                            int minute = _tempTimePicker.minute;
                            // screenHeight holds the time of day in minutes here, and values below
                            // 720 are before noon. Example: 14:30 is 870 minutes, so the pm clock
                            // is shown with "02:30"; 00:30 and 12:30 show "12:30".
                            this.screenHeight = _tempTimePicker.toMinutes();
                            if (this.screenHeight < 12 * 60) {
                                timerIcon.setImageResource(R.drawable.schedule_button_icon_clock_am);
                            } else {
                                timerIcon.setImageResource(R.drawable.schedule_button_icon_clock_pm);
                            }
                            // (hour + 11) % 12 + 1 maps 9 to 9, 12 to 12, 13 to 1 and 23 to 11.
                            lblTime = String.format("%02d:%02d",
                                new Object[] { Integer.valueOf((hour + 11) % 12 + 1), Integer.valueOf(minute) });
                        }
                        
                        // This label uses the weekType toString directly rather than a localized
                        // day string.
                        buttonLabel.setText(this.activity.getString(R.string.schedule_tmp_week, new Object[] { lblTime, lblWeekType }));
                        if(timerEnabled) {
                            int timerDefaultIconResource1 = this.resources.getIdentifier(timerOnIcons.get(scheduleTimerKey), "drawable", this.activity.getPackageName());
                            this.timerModeIcon.setImageResource(timerDefaultIconResource1);
                            // Here the temperature is shown whenever it is not "-9", whatever the
                            // mode key, unlike the icon layout.
                            if(!temp.equals("-9")){
                                if (MainActivity.getNetController().isFahrenheit()) {
                                    try {
                                        temp = String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(temp)));
                                        buttonTempUnit.setImageResource(R.drawable.common_listpicker_unit_farenheit);
                                    } catch (NumberFormatException e) {
                                        this.getClass().getSimpleName();
                                    }
                                }
                                buttonTempValue.setText(this.activity.getString(R.string.schedule_temp_value,new Object[] { temp }));
                                buttonTempValue.setVisibility(View.VISIBLE);
                                buttonTempUnit.setVisibility(View.VISIBLE);
                            }else{
                                buttonTempValue.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            // With the timer off, the mode icon stays visible and shows the plain
                            // status image.
                            timerModeIcon.setImageResource(R.drawable.schedule_button_icon_status);
                            buttonTempValue.setVisibility(View.GONE);
                        }
                  
                    }
                }
            }
            
            // With a single button no single divider is added; with more, every added button
            // except the last is followed by one.
            if (itemsCount > 1) {
                if (buttonAdded && tcount < itemsCount) {
                    ImageView tmpView = (ImageView) inflater.inflate(R.layout.im_single_divider, this.buttonContainer, false);
                    this.buttonContainer.addView(tmpView);
                }
            }
            
            // Blank end padding follows the last button only when there are at most three.
            if (itemsCount > 0 && itemsCount <= 3) {
                if (buttonAdded && tcount == itemsCount) {
                    ImageView tmpView = (ImageView) inflater.inflate(R.layout.im_blank_divider, this.buttonContainer, false); 
                    this.buttonContainer.addView(tmpView);
                }
            } 
        }
   } 
  
  /**
   * Turns a humidity value into display text. Five known names map to string resources, and
   * anything else gets a percent sign, for example "50" gives "50%" and "--" gives "--%". A null
   * argument throws NullPointerException in the string switch.
   */
  private String getModeLabel(String currentMode)
  {
    switch (currentMode) {
      case "Auto":
        return activity.getString(R.string.mode_auto);
      case "Continuous":
        return activity.getString(R.string.mode_turbo);
      case "Auto_Low":
        return activity.getString(R.string.mode_auto_Low);
      case "Auto_High":
        return activity.getString(R.string.mode_auto_High);
      case "Off":
        return activity.getString(R.string.fan_speed_off);
      default:
    }
    return currentMode + "%";
  }
  
}
