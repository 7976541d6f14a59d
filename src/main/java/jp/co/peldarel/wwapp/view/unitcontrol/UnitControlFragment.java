/*
 * Holds the state of a unit control screen in fields only. These include its buttons and text
 * views, the name and icon lookup maps for modes and fan rates, and the last known values as
 * strings. It also keeps progress and timer helpers and the panels that draw status. Fields
 * without an access modifier are open to classes in this package. The panels read fields with
 * matching names from the fragment they are given, such as unit, activity, resources, density,
 * rootView, controlInfo, mode, power and fanDirections.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.app.Fragment;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import jp.co.peldarel.wwapp.view.climate.UnitState;

public class UnitControlFragment extends Fragment {
    protected ImageButton powerButton;
    protected ImageButton modeButton;
    protected ImageButton fanRateButton;
    protected ImageButton fanDirectionButton;
    protected ImageButton tempUpButton;
    protected ImageButton tempDownButton;
    protected ImageButton timerButton;
    protected ImageButton settingsButton;
    SeekArc seekArc;
    /**
     * Starts at 0 because Java default-initialises int fields to 0.
     */
    protected int currentLevel;
    String selectedKey;
    protected ProgressTicker progressTicker;
    protected ProgressTicker subProgressTicker;
    MainActivity activity;
    protected PollingTimers pollingTimers;
    protected ScrollView scrollView;
    protected List<String> modeKeys;
    protected ArrayList<String> optionKeys;
    protected HashMap<String, String> modeNames;
    protected HashMap<String, String> modeIcons;
    protected HashMap<String, String> fanRateNames;
    protected HashMap<String, String> fanRateIcons;
    protected HashMap<String, String> temperatureSettings;
    protected HashMap<String, String> humiditySettings;
    protected HashMap<String, String> modeTemperatures;
    protected HashMap<String, String> modeHumidities;
    protected HashMap<String, String> modeFanRates;
    ScheduleSelector scheduleSelector;
    BottomMenuController bottomMenuController;
    protected HashMap<String, String> displaySettings;
    protected AlertDialog errorDialog;
    protected AlertDialog confirmDialog;
    MenuItem refreshMenuItem;
    ImageButton refreshButton;
    MenuItem editMenuItem;
    ImageButton editButton;
    ProgressBar progressBar;
    protected RemoCircleView circleView;
    ImageButton previousButton;
    ImageButton nextButton;
    ImageView previousArrow;
    ImageView nextArrow;
    TextView unitNameText;
    TextView roomNameText;
    ImageView statusIcon;
    ImageView subStatusIcon;
    protected FrameLayout infoLayout;
    protected UnitViewHolder unitViewHolder;
    protected ControlStatusUpdater controlStatusUpdater;
    Resources resources;
    protected UnitStatusPanel unitStatusPanel;
    float density;
    DeviceNode unit;
    protected boolean updating;
    View rootView;
    Region region;
    ClimatePanel climatePanel;
    HashMap<String, String> sensorInfo;
    HashMap<String, String> modelInfo;
    HashMap<String, String> controlInfo;
    DeviceCapability unitInfo2;
    protected TextView temperatureText;
    protected TextView humidityText;
    protected TextView modeText;
    protected TextView fanRateText;
    protected ImageView modeIcon;
    protected ImageView fanRateIcon;
    protected ImageView fanDirectionIcon;
    protected ImageView powerIcon;
    protected ImageView tempDownIcon;
    protected ImageView tempUpIcon;
    TextView outdoorTempText;
    String unitName;
    /**
     * Boxed flags start as Boolean.FALSE rather than null, so unboxing them before a first
     * assignment does not throw.
     */
    protected Boolean isSending = Boolean.FALSE;
    protected boolean isTouching = false;
    protected int tempIndex = 0;
    protected int humidityIndex = 0;
    protected int modeIndex = 0;
    protected int fanRateIndex = 0;
    protected Boolean isTempChanging = Boolean.FALSE;
    protected Boolean isHumidityChanging = Boolean.FALSE;
    protected Boolean isModeChanging = Boolean.FALSE;
    /**
     * These strings start empty rather than null, so calls such as equals on them succeed before a
     * first value is stored. UnitStatusPanel compares fields named mode and power with "0" to "2"
     * and with "1".
     */
    String mode = "";
    String power = "";
    /**
     * Both control maps start empty, so code can read or put entries without a null check.
     */
    HashMap<String, String> pendingControl = new HashMap<>();
    HashMap<String, String> previousControl = new HashMap<>();
    String setTemp = "";
    String setHumidity = "";
    String roomTemp = "";
    String roomHumidity = "";
    String outdoorTemp = "";
    String fanRateCode = "";
    String fanDirectionCode = "";
    String holidayFlag = "";
    String errorCode = "";
    protected String selectedUnitKey = "";
    /**
     * Stays null until a Timer is assigned elsewhere.
     */
    protected Timer timer = null;
    protected HashMap<String, Integer> modeIconIds = new HashMap<>();
    protected HashMap<String, Integer> fanRateIconIds = new HashMap<>();
    protected HashMap<String, ImageButton> modeButtons = new HashMap<>();
    protected HashMap<String, ImageButton> fanRateButtons = new HashMap<>();
    /**
     * Uses View keys, so lookups rely on View's default identity equality.
     */
    protected HashMap<View, Integer> viewPositions = new HashMap<>();
    /**
     * The screen starts in the NORMAL state.
     */
    protected UnitState unitState = UnitState.NORMAL;
    protected HashMap<String, String> fanRates = new HashMap<>();
    /**
     * Unit key to fan direction code. FanDirectionPanel keeps a reference to a map with this name,
     * writes the chosen code into it, and treats a missing key as "0".
     */
    protected HashMap<String, String> fanDirections = new HashMap<>();
}
