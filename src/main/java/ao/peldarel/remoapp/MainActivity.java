/*
 * Hosts one fragment container (latest_unit_list) and a navigation drawer, and keeps the
 * connection and demo-mode status shown in the drawer in step with the shared DeviceSession.
 * onCreate picks the locale and caps the font scale based on the session's region. It then
 * rebuilds the static fragment instances and the UnitStatusPoller that holds two of them, and
 * shows either the home list or a license screen. Drawer touches go through onTouch, which picks a
 * fragment or address, into handleFragmentTouch or handleUrlTouch, which track press state and act
 * when the finger lifts. Network callbacks reach the UI by posting to uiHandler, and setDemoMode,
 * showErrorMessage and disconnectAndReset all clear the shared unit lists through resetState.
 */
package ao.peldarel.remoapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RegionUtil;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.wwapp.view.climate.UnitStatusPoller;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.common.ProgressDialogManager;
import jp.co.peldarel.wwapp.view.common.RegistrationRequests;
import jp.co.peldarel.wwapp.view.consumption.ConsumptionFragment2;
import jp.co.peldarel.wwapp.view.holiday.HolidaySettingFragment;
import jp.co.peldarel.wwapp.view.lock.LicenseFragment;
import jp.co.peldarel.wwapp.view.lock.LoginFragment;
import jp.co.peldarel.wwapp.view.lock.ManualFragment;
import jp.co.peldarel.wwapp.view.lock.SettingsFragment;
import jp.co.peldarel.wwapp.view.schedule.ScheduleTimerFragment;
import jp.co.peldarel.wwapp.view.setup2.ModeSelectFragment;

public class MainActivity extends AppCompatActivity implements OnTouchListener {
   //Controller
   public static DeviceSession netController;

   /**
    * new Handler() binds to the Looper of the thread that initializes this class; network
    * callbacks post Runnables here so that view changes run on that thread.
    */
   public final static Handler uiHandler = new Handler();

   /**
    * The fragment statics are replaced with fresh instances in every onCreate, so other classes
    * must read them through the getters rather than keep their own references.
    */
   public static jp.co.peldarel.wwapp.view.climate.UnitListFragment homeFragment = new jp.co.peldarel.wwapp.view.climate.UnitListFragment();
   private static jp.co.peldarel.wwapp.view.unitlist.UnitListFragment modeFragment = new jp.co.peldarel.wwapp.view.unitlist.UnitListFragment();
   private static ScheduleTimerFragment scheduleFragment = new ScheduleTimerFragment();
   private static ConsumptionFragment2 consumptionFragment = new ConsumptionFragment2();
   private static jp.co.peldarel.wwapp.view.demand.UnitListFragment secondaryFragment = new jp.co.peldarel.wwapp.view.demand.UnitListFragment();
   private static HolidaySettingFragment infoFragment = new HolidaySettingFragment();
   /**
    * Set true in onCreate and onResume and false in onPause; isInForeground reports it.
    */
   private static boolean resumed = false;

   DrawerLayout drawerLayout;
   ScrollView drawerScroll;

   private ActionBarDrawerToggle drawerToggle;
   ImageButton navButton;

   private TextView statusLabel, errorMessage, statusTitle, actionLabel;

   public LinearLayout homeButton;

   private LinearLayout consumptionButton, scheduleButton, timerButton, infoButton, stopButton, remoteButton, webButton, demoButton, aboutButton, iftttButton, errorLayout, tutorialButton;

   private ImageView statusIcon;

   private Display display;

   private View overlayView;

   private ProgressDialog loadingDialog, sendingDialog;

   /**
    * Id of the pointer whose ACTION_DOWN began the current gesture, or -1 when no gesture is being
    * tracked.
    */
   private int activePointerId = -1;

   /**
    * Shared by every drawer item: set on ACTION_DOWN and cleared when the finger leaves the item
    * or the gesture is cancelled, so a lift outside the item does nothing.
    */
   private boolean touchActive = false;

   private TextView titleText;

   private ProgressBar progressBar;

   public FragmentManager fragmentManager;
   /**
    * Holds the last transaction begun by replaceFragment, showFragment, showFragmentWithBack or
    * onCreate; each of them overwrites it.
    */
   public FragmentTransaction transaction;

   /**
    * Built at construction from the static fragments of that moment; onCreate replaces it after
    * creating new fragments, so that the poller and the container use the same instances.
    */
   public UnitStatusPoller presenter = new UnitStatusPoller(this, homeFragment, modeFragment);

   final String className = getClass().getName();

   public Boolean enabledFlag = false;

   /**
    * Admits a single-finger gesture only: ACTION_DOWN, ACTION_MOVE and ACTION_CANCEL pass through,
    * and the end of the gesture passes only if it belongs to the pointer recorded on ACTION_DOWN.
    * Any other action, such as a second finger's POINTER_DOWN or the lift of a pointer at index 1
    * or above, returns false and reaches no view.
    */
   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      int action = event.getAction();
      // getAction() keeps the pointer index bits, so only a POINTER_UP at index 0 equals
      // ACTION_POINTER_UP and skips the switch; for example a lift at index 1 arrives as
      // ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT) and falls to the default case.
      if (action != MotionEvent.ACTION_POINTER_UP) {
         switch (action) {
            case MotionEvent.ACTION_DOWN:
               activePointerId = event.getPointerId(0);
               return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_UP:
               // ACTION_UP leaves the switch so that the pointer check below runs; its index bits
               // are zero, so it is compared against pointer index 0.
               break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
               return super.dispatchTouchEvent(event);
            default:
               return false;
         }
      }
      // Only the pointer that started the gesture may end it
      final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      if (activePointerId != event.getPointerId(pointerIndex)) {
         return false;
      }
      // The gesture is over, so the next ACTION_DOWN records a new pointer.
      activePointerId = -1;
      return super.dispatchTouchEvent(event);
   }

   public static jp.co.peldarel.wwapp.view.climate.UnitListFragment getHomeFragment() {
      return homeFragment;
   }

   public static jp.co.peldarel.wwapp.view.unitlist.UnitListFragment getModeFragment() {
      return modeFragment;
   }

   public static ScheduleTimerFragment getScheduleFragment() {
      return scheduleFragment;
   }

   public static ConsumptionFragment2 getConsumptionFragment() {
      return consumptionFragment;
   }

   public static jp.co.peldarel.wwapp.view.demand.UnitListFragment getSecondaryFragment() {
      return secondaryFragment;
   }

   public static HolidaySettingFragment getInfoFragment() {
      return infoFragment;
   }

   public static DeviceSession getNetController() {
      return netController;
   }

   public static boolean isInForeground() {
      return resumed;
   }

   /**
    * Pops back to and including the first back stack entry, which empties the stack and leaves the
    * fragment that was in the container before the first stacked transaction; both the check and
    * the pop are asynchronous on the manager.
    */
   public final void popToRoot()								{ if (fragmentManager.getBackStackEntryCount() > 0) { fragmentManager.popBackStack( fragmentManager.getBackStackEntryAt(0).getName(), android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE); } }
   /**
    * Both sizes are those of the fragment container; they read 0 until the container has been laid
    * out.
    */
   public final int getContentWidth()             { return findViewById(R.id.latest_unit_list).getWidth(); }
   public final int getContentHeight()            { return findViewById(R.id.latest_unit_list).getHeight(); }
   /**
    * Not added to the back stack, so the new fragment becomes the root that popToRoot returns to.
    */
   public final void replaceFragment(Fragment f)  { transaction = fragmentManager.beginTransaction(); transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right); transaction.replace(R.id.latest_unit_list, f); transaction.commit(); }

   public final void switchFragment(Fragment fragment) {
      // Demo mode is on exactly when the new root is the demo list. Because setDemoMode also calls
      // resetState, the lists are cleared before the new fragment attaches.
      popToRoot(); setDemoMode(fragment == modeFragment); replaceFragment(fragment);
   }

   /**
    * Order matters here: the locale and font configuration must be applied before setContentView
    * so that the layout inflates with them, and the fragments must exist before the presenter and
    * the first transaction use them.
    */
   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The session outlives the activity, because onConfigurationChanged relaunches it, so only
      // the first launch creates it.
      if (netController == null) { netController = DeviceSession.getInstance(this); }

      Configuration config = new Configuration();
      Locale loc = Locale.getDefault();
      getClass().getName();
      new StringBuilder("Get Region(").append(loc.toString()).append(")");

      // Only the eu region follows the device language; jp always uses "en" and every other region
      // uses en_us.
      switch (netController.region) {
         case eu:
            // The match is a case-sensitive substring test on the whole locale string, tried in
            // the listed order, and the first hit wins; for example "de_AT" contains "de" and
            // gives German, while a language missing from the list falls back to "en".
            if (loc.toString().indexOf("bg") != -1) { config.locale = new Locale("bg"); }
            else if (loc.toString().indexOf("cs") != -1) { config.locale = new Locale("cs"); }
            else if (loc.toString().indexOf("da") != -1) { config.locale = new Locale("da"); }
            else if (loc.toString().indexOf("de") != -1) { config.locale = new Locale("de"); }
            else if (loc.toString().indexOf("el") != -1) { config.locale = new Locale("el"); }
            else if (loc.toString().indexOf("es") != -1) { config.locale = new Locale("es"); }
            else if (loc.toString().indexOf("fi") != -1) { config.locale = new Locale("fi"); }
            else if (loc.toString().indexOf("fr") != -1) { config.locale = new Locale("fr"); }
            else if (loc.toString().indexOf("hr") != -1) { config.locale = new Locale("hr"); }
            else if (loc.toString().indexOf("hu") != -1) { config.locale = new Locale("hu"); }
            else if (loc.toString().indexOf("it") != -1) { config.locale = new Locale("it"); }
            else if (loc.toString().indexOf("nb") != -1) { config.locale = new Locale("nb"); }
            else if (loc.toString().indexOf("nl") != -1) { config.locale = new Locale("nl"); }
            else if (loc.toString().indexOf("pl") != -1) { config.locale = new Locale("pl"); }
            else if (loc.toString().indexOf("pt") != -1) { config.locale = new Locale("pt"); }
            else if (loc.toString().indexOf("ro") != -1) { config.locale = new Locale("ro"); }
            else if (loc.toString().indexOf("ru") != -1) { config.locale = new Locale("ru"); }
            else if (loc.toString().indexOf("sk") != -1) { config.locale = new Locale("sk"); }
            else if (loc.toString().indexOf("sl") != -1) { config.locale = new Locale("sl"); }
            else if (loc.toString().indexOf("sv") != -1) { config.locale = new Locale("sv"); }
            else if (loc.toString().indexOf("tr") != -1) { config.locale = new Locale("tr"); }
            else if (loc.toString().indexOf("zh") != -1) { config.locale = new Locale("zh"); }
            else { config.locale = new Locale("en"); }
            break;
         case jp:
            config.locale = new Locale("en"); break;
         default:
            config.locale = new Locale("en", "us"); break;
      }
      // The deprecated updateConfiguration changes this activity's Resources in place, so strings
      // read later in onCreate come out in the chosen language.
      getResources().updateConfiguration(config, null);
      Configuration configu = getResources().getConfiguration();
      // Caps the font scale at 1 so that sp text is never larger than dp. For example, at density
      // 3.0 and font scale 1.3, scaledDensity would be 3.9 and becomes 3.0.
      if (configu.fontScale > 1.0) {
         configu.fontScale = 1;
         DisplayMetrics metrics = getResources().getDisplayMetrics();
         WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
         if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            metrics.scaledDensity = configu.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configu, metrics);
         }
      }

      setContentView(R.layout.activity_main);

      // Each launch starts with the remembered flag and demo mode (loginOverride) off; the drawer
      // labels set later assume this state.
      netController.setRemembered(false);

      netController.setLoginOverride(false);

      homeFragment = new jp.co.peldarel.wwapp.view.climate.UnitListFragment(); modeFragment = new jp.co.peldarel.wwapp.view.unitlist.UnitListFragment(); scheduleFragment = new ScheduleTimerFragment(); consumptionFragment = new ConsumptionFragment2(); secondaryFragment = new jp.co.peldarel.wwapp.view.demand.UnitListFragment(); infoFragment = new HolidaySettingFragment();

      // clearUnits empties the list that the new home fragment shares with the poller before any
      // data arrives.
      presenter = new UnitStatusPoller(this, homeFragment, modeFragment); homeFragment.clearUnits();

      // The dialog managers are created for this activity here so that later getInstance calls,
      // such as in exitDemoMode and showConfirmExitDialog, find them.
      DialogManager.getOrCreate(this); ProgressDialogManager.getOrCreate(this);

      // Set up nav drawer
      drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout); drawerScroll = (ScrollView)findViewById(R.id.mode_drawer_scroll);
      drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.label_menu, R.string.label_close) {
         @Override
         public final void onDrawerOpened(View drawerView) {
            navButton.setActivated(true);
         }
         @Override
         public final void onDrawerSlide(View drawerView, float slideOffset) {
            // Repaints the drawer items on every slide step so that the highlighted item matches
            // the fragment that is showing now.
            resetButtonColors(); super.onDrawerSlide(drawerView, slideOffset);
         }
         @Override
         public final void onDrawerClosed(View drawerView) {
            navButton.setActivated(false);
         }
      };
      drawerLayout.setDrawerListener(drawerToggle);
      // resumed is set here as well as in onResume, so isInForeground is true from creation
      // onward.
      resumed = true;
      navLocked = false;
      getSupportActionBar().setDisplayHomeAsUpEnabled(false); getSupportActionBar().setDisplayShowHomeEnabled(false); getSupportActionBar().setDisplayShowTitleEnabled(false); getSupportActionBar().setElevation(0.0F);

      final String title = getString(R.string.app_name);
      // The title, progress bar and navigation button live in this custom action bar view, not in
      // the standard action bar title.
      final View actionBarSingle = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
      ((View)actionBarSingle).setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent ev) {
            // A touch on the action bar hides the soft keyboard and moves focus to the bar, so an
            // edit field in the current fragment loses focus; returning false lets the touch
            // continue to child views.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) { imm.hideSoftInputFromWindow(actionBarSingle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); }
            actionBarSingle.requestFocus(); return false;
         }
      });
      titleText = (TextView)actionBarSingle.findViewById(R.id.actionbar_title); titleText.setText(title);
      progressBar = (ProgressBar)actionBarSingle.findViewById(R.id.actionbar_progress);
      navButton = (ImageButton)actionBarSingle.findViewById(R.id.action_navigation);
      navButton.setOnClickListener(new android.view.View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // navMode (set by setTitleAndNavMode) decides the button's role: in modes 2 and 3 it
            // navigates back unless busy, and in all other modes it toggles the drawer.
            switch(navMode) {
               case 2:
               case 3: if (busy) { return; } else { navigateBack(); } break;
               default:
                  if (drawerLayout.isDrawerOpen(drawerScroll)) {
                     drawerLayout.closeDrawers(); navButton.setActivated(false);
                  } else {
                     drawerLayout.openDrawer(drawerScroll); navButton.setActivated(true);
                  } break;
            }
         }
      });
      // Gives press feedback only; returning false leaves the click handling above in charge.
      navButton.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) { navButton.setActivated(true); } else if (ev.getAction() == MotionEvent.ACTION_UP) { navButton.setActivated(false); }
            return false;
         }
      });
      navButton.setActivated(false);
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.header_background_blue)));
      getSupportActionBar().setCustomView(actionBarSingle);
      getSupportActionBar().setDisplayShowCustomEnabled(true);

      // size is filled but not read afterwards.
      display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);

      statusLabel = (TextView)findViewById(R.id.status_label);
      // The error panel starts hidden; setDemoMode, showErrorMessage and resetStatusLabels show or
      // hide it later.
      errorLayout = (LinearLayout)findViewById(R.id.error_layout); errorLayout.setVisibility(View.GONE);
      errorMessage = (TextView)findViewById(R.id.error_message);
      statusTitle = (TextView)findViewById(R.id.dialog_status_title);
      statusIcon = (ImageView)findViewById(R.id.dialog_status_icon);
      actionLabel = (TextView)findViewById(R.id.login_button_text);
      homeButton = (LinearLayout)findViewById(R.id.home_item);
      homeButton.setOnTouchListener(this);
      consumptionButton = (LinearLayout)findViewById(R.id.consumption_item);
      consumptionButton.setOnTouchListener(this);
      // Each drawer item stays in the layout but is set to GONE when its RegionUtil check fails;
      // resetButtonColors still colours hidden items.
      if(!RegionUtil.isJpEuUs()) { consumptionButton.setVisibility(View.GONE); };
      scheduleButton = (LinearLayout)findViewById(R.id.schedule_item);
      scheduleButton.setOnTouchListener(this);
      if(!RegionUtil.isJpEuUsTh()) { scheduleButton.setVisibility(View.GONE); }
      timerButton = (LinearLayout)findViewById(R.id.timer_item);
      timerButton.setOnTouchListener(this);
      if( !RegionUtil.isEuUs()) { timerButton.setVisibility(View.GONE); }
      infoButton = (LinearLayout)findViewById(R.id.info_item);
      infoButton.setOnTouchListener(this);
      if (!RegionUtil.isEuUsTh()) { infoButton.setVisibility(View.GONE); }
      stopButton = (LinearLayout)findViewById(R.id.stop_item);
      stopButton.setOnTouchListener(this);
      demoButton = (LinearLayout)findViewById(R.id.mode_item);
      demoButton.setOnTouchListener(this);
      remoteButton = (LinearLayout)findViewById(R.id.remote_item);
      remoteButton.setOnTouchListener(this);
      if (!RegionUtil.isEuUsThAlt()) { remoteButton.setVisibility(View.GONE); }
      aboutButton = (LinearLayout)findViewById(R.id.about_item);
      aboutButton.setOnTouchListener(this);
      if (!RegionUtil.isFlaggedRegion()) { aboutButton.setVisibility(View.GONE); }
      tutorialButton = (LinearLayout)findViewById(R.id.manual_item);
      tutorialButton.setOnTouchListener(this);
      if (!RegionUtil.isWideRegionFlag()) { tutorialButton.setVisibility(View.GONE); }
      iftttButton = (LinearLayout)findViewById(R.id.iftt_item);
      iftttButton.setOnTouchListener(this);
      if (!RegionUtil.isEu()) { iftttButton.setVisibility(View.GONE); }
      webButton = (LinearLayout)findViewById(R.id.faq_item);
      webButton.setOnTouchListener(this);
      if (!RegionUtil.isWideRegion()) { webButton.setVisibility(View.GONE); }

      overlayView = (View)findViewById(R.id.overlay_view);

      // Both dialogs block touches and cannot be dismissed by the user; showLoadingDialog picks
      // loadingDialog outside demo mode and sendingDialog inside it.
      loadingDialog = new ProgressDialog(this); loadingDialog.setMessage(getResources().getString(R.string.loading)); loadingDialog.setCancelable(false); loadingDialog.setCanceledOnTouchOutside(false);
      sendingDialog = new ProgressDialog(this); sendingDialog.setMessage(getResources().getString(R.string.sending)); sendingDialog.setCancelable(false); sendingDialog.setCanceledOnTouchOutside(false);

      // All changes go into one transaction that is not added to the back stack, so whichever
      // fragment ends up in the container is the root.
      fragmentManager = getFragmentManager(); transaction = fragmentManager.beginTransaction(); transaction.replace(R.id.latest_unit_list, homeFragment);
      // Until the terms of use are accepted, the license screen replaces the home list inside the
      // same transaction, so the home list is never shown first.
      if (!netController.loginStore.termsOfUse) {
         LicenseFragment licenseFragment = new LicenseFragment();
         licenseFragment.requireScroll = true;
         transaction.replace(R.id.latest_unit_list, licenseFragment);
      }
      transaction.commit();
   }

   /**
    * Paints every drawer item grey, then marks the item that matches the fragment in the
    * container. For example, with a ConsumptionFragment2 showing, only consumptionButton gets the
    * active colour.
    */
   private void resetButtonColors() {
      homeButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      consumptionButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      scheduleButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      timerButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      infoButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      stopButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      demoButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      remoteButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      aboutButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      iftttButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      tutorialButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
      webButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));

      Fragment running = fragmentManager.findFragmentById(R.id.latest_unit_list);
      // Both list classes count as home, because the home item shows the demo list while demo mode
      // is on.
      if (running instanceof jp.co.peldarel.wwapp.view.climate.UnitListFragment || running instanceof jp.co.peldarel.wwapp.view.unitlist.UnitListFragment) { homeButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_active)); }
      if (running instanceof ScheduleTimerFragment) { scheduleButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_active)); }
      if (running instanceof ConsumptionFragment2) { consumptionButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_active)); }
      if (running instanceof jp.co.peldarel.wwapp.view.demand.UnitListFragment) { timerButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_active)); }
      if (running instanceof HolidaySettingFragment) { infoButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_active)); }
   }

   /**
    * Empties the session's device accounts and the item lists of the shared fragments; it reads
    * the static fields, so it clears the instances created by the latest onCreate.
    */
   private static void resetState() {
      DeviceSession.getDispatcher().accounts.clear(); homeFragment.clearUnits(); consumptionFragment.unitItems.clear(); secondaryFragment.clearItems(); infoFragment.unitItems.clear();
   }

   /**
    * Shows a progress message and sends the default registration request. Only onFailure changes
    * state: it clears the connection and then, on the UI thread, dismisses the dialog, turns demo
    * mode off and shows the fragment. onSuccess does nothing.
    */
   private void exitDemoMode(final Fragment fragment) {
      ProgressDialogManager.getInstance().showMessage("Exit Demo Mode....");
      RegistrationRequests.sendDefaultRequest(new ResponseCallback() {
         @Override
         public final void onSuccess(RequestInfo request, ResponseEnvelope response) {}

         @Override
         public final void onFailure(RequestInfo request, ResponseEnvelope response) {
            getNetController().getLoginInfo().clearConnection();
            uiHandler.post(new Runnable() {
               @Override
               public final void run() {
                  // setDemoMode(false) runs before replaceFragment, so the lists are already
                  // cleared and the status labels are back to the non-demo state when the fragment
                  // attaches.
                  ProgressDialogManager.getInstance().dialog.dismiss(); setDemoMode(false); replaceFragment(fragment);
               }
            });
         }
      });
   }

   /**
    * Handles one drawer item that opens a fragment. DOWN and MOVE show the hover colour, leaving
    * the item's bounds or CANCEL resets the colours, and UP acts only if the press never left the
    * item. After a completed UP the drawer closes, except when the stop item opens the confirm
    * dialog.
    */
   private void handleFragmentTouch(MotionEvent event, View view, Fragment fragment) {
      // The view is looked up again by its id; onTouch may pass stopButton in place of the touched
      // view.
      LinearLayout current = (LinearLayout)findViewById(view.getId());
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_hover)); touchActive = true; break;
         case MotionEvent.ACTION_MOVE:
            current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_hover));
            // Event coordinates are relative to the view, so any value below 0 or above its width
            // or height means the finger has left the item.
            if (event.getX() < 0 || event.getX() > view.getWidth() || event.getY() < 0 || event.getY() > view.getHeight()) { current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal)); resetButtonColors(); touchActive = false; return; }
            break;
         case MotionEvent.ACTION_CANCEL:
            current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal)); resetButtonColors(); touchActive = false; break;
         case MotionEvent.ACTION_UP:
            // A press that left the item ends here without acting and without closing the drawer.
            if (!touchActive) { break; }
            current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_active));
            switch (view.getId()) {
               case R.id.home_item: popToRoot(); break;
               // Each visibility flag keeps a fragment that is already showing from being replaced
               // by itself; showFragment empties the back stack before adding the new entry.
               case R.id.schedule_item: if (!scheduleFragment.viewReady) showFragment(fragment); break;
               case R.id.consumption_item: if (!consumptionFragment.visible) showFragment(fragment); break;
               case R.id.timer_item: if (!secondaryFragment.viewActive) showFragment(fragment); break;
               case R.id.info_item: if (!infoFragment.visible) showFragment(fragment); break;
               // When connected, the stop item asks for confirmation and returns before the drawer
               // closes; otherwise it pushes the login fragment onto the back stack.
               case R.id.stop_item: if (netController.isSessionActive()) { showConfirmExitDialog(); return; } else { showFragmentWithBack(fragment, true); break; }
               // Switches demo mode: leaving it needs the network round trip in exitDemoMode,
               // while entering it is local and replaces the root directly.
               case R.id.mode_item: popToRoot(); if (netController.loginOverride.enabled) { exitDemoMode(fragment); } else { setDemoMode(true); replaceFragment(fragment); } break;
               default: showFragmentWithBack(fragment, true); break;
            } drawerLayout.closeDrawers(); return;
      }
   }

   /**
    * Uses the same press tracking as handleFragmentTouch, but on UP it opens the address if the
    * press stayed on the item, and it closes the drawer either way.
    */
   private void handleUrlTouch(MotionEvent event, View view, String url) {
      LinearLayout current = (LinearLayout)findViewById(view.getId());
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_hover)); touchActive = true; break;
         case MotionEvent.ACTION_MOVE:
            current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_hover));
            if (event.getX() < 0 || event.getX() > view.getWidth() || event.getY() < 0 || event.getY() > view.getHeight()) { current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal)); resetButtonColors(); touchActive = false; return; }
            break;
         case MotionEvent.ACTION_CANCEL:
            current.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal)); resetButtonColors(); touchActive = false; break;
         case MotionEvent.ACTION_UP:
            if (touchActive) { openUrl(url); }
            drawerLayout.closeDrawers(); return;
      }
   }

   /**
    * Maps the touched drawer item to the fragment or address it leads to and passes every event of
    * the gesture on. Returning true keeps the later events of the gesture coming to this listener;
    * the only false result is the stop item during demo mode.
    */
   @Override
   public boolean onTouch(View view, MotionEvent event) {
      String.valueOf(event);
      Fragment fragment;
      String  url;

      // This runs for every event of a gesture, so the items that build a new fragment (remote,
      // manual, about, login) create one per event; only the instance built on ACTION_UP is shown.
      switch (view.getId()) {
         case R.id.home_item:
            // Home leads to the demo list during demo mode and to the normal list otherwise;
            // mode_item below picks the opposite one.
            if (netController.loginOverride.enabled) {
               fragment = modeFragment;
            } else {
               fragment = homeFragment;
            }
            break;
         case R.id.schedule_item: fragment = scheduleFragment; break;
         case R.id.consumption_item: fragment = consumptionFragment; break;
         case R.id.timer_item: fragment = secondaryFragment; break;
         case R.id.info_item: fragment = infoFragment; break;
         case R.id.stop_item:
            // In demo mode the stop item ignores touches and does not consume them.
            if (netController.loginOverride.enabled) { return false; }
            if (netController.isSessionActive()) {
               // With a null fragment, handleFragmentTouch never reaches a fragment call, because
               // for stop_item with an active session it shows the confirm dialog instead.
               view = stopButton; fragment = null; break;
            } else {
               // Goes straight to handleFragmentTouch and returns, skipping the common call at the
               // end of the switch.
               LoginFragment loginFragment = new LoginFragment(); handleFragmentTouch(event, stopButton, loginFragment);
               return true;
            }
         case R.id.remote_item: fragment = new ModeSelectFragment(); break;
         case R.id.mode_item:
            if (netController.loginOverride.enabled) {
               fragment = homeFragment;
            } else {
               fragment = modeFragment;
            }
            break;
         case R.id.manual_item: fragment = new ManualFragment(); break;
         case R.id.about_item: fragment = new SettingsFragment(); break;
         case R.id.iftt_item: url = "http://www.hvac-vendor.example/onlinecontroller/#IFTTT"; handleUrlTouch(event, view, url); return true;
         case R.id.faq_item: url = RegionUtil.getFaqUrl(); handleUrlTouch(event, view, url); return true;
         // Touches on views with no case here are consumed and do nothing.
         default: return true;
      }
      handleFragmentTouch(event, view, fragment);
      return true;
   }

   /**
    * An empty address (the FAQ of a region that has none) opens nothing: no installed app handles
    * an empty URI, and startActivity would throw ActivityNotFoundException.
    */
   public final void openUrl(String url) {
      if (url.isEmpty()) { return; }
      Uri uri = Uri.parse(url);
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
   }

   /**
    * A null title keeps the current text. Mode 0 hides the button and locks both the drawer and
    * the back key; mode 1 and any unknown mode show the drawer icon with the drawer unlocked;
    * modes 2 and 3 show a back or cancel icon and keep the drawer closed.
    */
   public final void setTitleAndNavMode(String title, int mode) {
      if (title != null) {
         setAutoSizeText(titleText, title);
      }
      // navLocked is cleared here before the switch, so only mode 0 leaves it set.
      navMode = mode; navLocked = false;
      switch (navMode) {
         case 0: navButton.setVisibility(View.INVISIBLE); navLocked = true; drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); break;
         case 1: navButton.setVisibility(View.VISIBLE); navButton.setImageResource(R.drawable.ic_navigation_drawer); drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); break;
         case 2: navButton.setVisibility(View.VISIBLE); navButton.setImageResource(R.drawable.ic_navigation_back); drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); break;
         case 3: navButton.setVisibility(View.VISIBLE); navButton.setImageResource(R.drawable.ic_navigation_cancel); drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); break;
         default: navButton.setVisibility(View.VISIBLE); navButton.setImageResource(R.drawable.ic_navigation_drawer); drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); break;
      }
   }

   /**
    * Switches the session's demo flag (loginOverride) and the drawer labels that depend on it,
    * then always clears the shared lists.
    */
   public final void setDemoMode(boolean tof) {
      // The flag is set before showLoadingDialog reads it, so entering demo mode shows
      // sendingDialog rather than loadingDialog.
      netController.setLoginOverride(tof);
      if (tof) {
         statusLabel.setText(getString(R.string.title_demo)); errorLayout.setVisibility(View.GONE); actionLabel.setText(getText(R.string.btn_exit_demo)); stopButton.setVisibility(View.GONE);
         overlayView.setVisibility(View.GONE); remoteButton.setVisibility(View.GONE); showLoadingDialog(true);
      } else {
         // When leaving demo mode, the status depends on the live session: a connected session
         // shows the error panel, and a disconnected one brings back the remote item.
         if (netController.isSessionActive()) {
            statusLabel.setText(getString(R.string.status_connected)); errorLayout.setVisibility(View.VISIBLE);
         } else {
            statusLabel.setText(getString(R.string.status_disconnected)); remoteButton.setVisibility(View.VISIBLE);
         }
         actionLabel.setText(getText(R.string.menu_disconnected)); stopButton.setVisibility(View.VISIBLE); overlayView.setVisibility(View.VISIBLE);
      } resetState();
   }

   /**
    * The action bar spinner appears only when asked for and neither blocking dialog is showing;
    * every other case hides it.
    */
   public final void setProgressVisible(boolean visible) {
      if (visible && !loadingDialog.isShowing() && !sendingDialog.isShowing()) { progressBar.setVisibility(View.VISIBLE); } else { progressBar.setVisibility(View.GONE); }
   }

   /**
    * Resets the title to 20sp and shrinks it on the next layout until it fits. The step is density, not
    * scaledDensity. For example, at density 2.0 and font scale 1, 20sp is 40px and the sizes tried
    * are 40, 38, 36 and so on.
    */
   public final void setAutoSizeText(final TextView textView, final String inputText) {
      textView.setText(inputText); final float scaledDensity = getResources().getDisplayMetrics().density;
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @SuppressWarnings("deprecation")
         @Override
         public void onGlobalLayout() {
            // One pass per call, so the listeners of earlier titles don't pile up
            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            // Shrink the text until it fits the view width, down to 7px
            final Paint paint = new Paint(); float size = textView.getTextSize(); final int maxWidth = textView.getWidth();
            // The loop ends either when the text is narrower than the view or at the 7px floor. A
            // view of width 0 never fits, so its text ends at 7px.
            for (;;) {
               paint.setTextSize(size);
               if (maxWidth > paint.measureText(textView.getText().toString())) {
                  break;
               } else {
                  if (7.0F >= size) {
                     size = 7.0F;
                     break;
                  }
                  // Each step subtracts one density unit in pixels.
                  size -= scaledDensity;
               }
            }
            // Applied in pixels because size has already been measured in pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
         }
      });
   }

   /**
    * Called after the saved state is restored, so that the drawer toggle matches whether the
    * drawer is open.
    */
   @Override
   public void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState); drawerToggle.syncState();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Relaunch the activity on every configuration change
      drawerToggle.onConfigurationChanged(newConfig);
      // onCreate of the new instance rebuilds the static fragments and the presenter; this one ends.
      startActivity(new Intent(this, MainActivity.class)); finish();
   }


   /**
    * 1 means the drawer icon; setTitleAndNavMode changes it and the navigation button reads it.
    */
   int navMode = 1;
   /**
    * True only in nav mode 0; onKeyDown then leaves the back key to the system.
    */
   private boolean navLocked = false;

   /**
    * While true, neither the back key nor the back or cancel button navigates.
    */
   public boolean busy = false;
   public boolean pending = false;

   /**
    * With stacked entries, removes the fragment in the container and pops one entry; with an empty
    * stack, sends the task to the background instead of finishing the activity.
    */
   final void navigateBack() {
      int backStackCount = fragmentManager.getBackStackEntryCount();
      if (backStackCount > 0) {
         Fragment fragment = fragmentManager.findFragmentById(R.id.latest_unit_list);
         FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
         // The explicit removal comes before the pop, so the current fragment is taken out even if
         // the popped entry would not remove it.
         fragmentTransaction.remove(fragment);
         fragmentTransaction.commit();
         fragmentManager.popBackStack();
      } else if (backStackCount == 0) {
         moveTaskToBack(true);
      }
   }

   /**
    * Empties the back stack before adding f as its only entry, so back from f returns to the root
    * and never to an earlier drawer screen.
    */
   public final void showFragment(Fragment f) {
      if (fragmentManager.getBackStackEntryCount() > 0) {
         fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
      transaction = fragmentManager.beginTransaction();
      transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
      transaction.replace(R.id.latest_unit_list, f);
      transaction.addToBackStack(null);
      transaction.commit();
   }

   /**
    * Unlike showFragment, this keeps the existing back stack, so screens pushed this way stack up
    * on each other.
    */
   public final void showFragmentWithBack(Fragment f, boolean addToBackStack) {
      transaction = fragmentManager.beginTransaction();
      transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
      transaction.replace(R.id.latest_unit_list, f);
      if (addToBackStack) { transaction.addToBackStack(null); }
      transaction.commit();
   }

   /**
    * Confirms a disconnect. On confirm it sends the default registration request, and only its
    * onFailure path clears the connection and resets the screen; cancel just un-highlights the
    * stop item.
    */
   public final void showConfirmExitDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.title_confirm)); builder.setMessage(getString(R.string.desc_confirm_stop));
      builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // The spinner is hidden first so that it does not show behind the progress message.
            setProgressVisible(false); ProgressDialogManager.getInstance().showMessage(getString(R.string.processing)); RegistrationRequests.sendDefaultRequest(new ResponseCallback() {
               @Override
               public final void onSuccess(RequestInfo request, ResponseEnvelope response) {}

               @Override
               public final void onFailure(RequestInfo request, ResponseEnvelope response) {
                  getClass().getSimpleName();
                  // disconnectAndReset posts its UI work, so calling it from this callback is fine
                  // whatever thread the response arrives on.
                  getNetController().getLoginInfo().clearConnection(); disconnectAndReset();
               }
            });
         }
      });
      builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            stopButton.setBackgroundColor(getResources().getColor(R.color.navigation_item_grey_normal));
         }
      });

      builder.create().show();
   }

   /**
    * Marks the session as not remembered and not connected right away, then does the UI reset on
    * the handler thread: status labels, back stack, lists, drawer and dialogs.
    */
   public final void disconnectAndReset() {
      // The login info may be null, and then only the remembered flag changes.
      netController.setRemembered(false); if (netController.getLoginInfo() != null) netController.getLoginInfo().connected = false;
      uiHandler.post(new Runnable() {
         @Override
         public final void run() {
            // homeFragment.clearUnits runs again after resetState; both read the same static
            // instance.
            resetStatusLabels(); remoteButton.setVisibility(View.VISIBLE); popToRoot(); resetState(); homeFragment.clearUnits(); drawerLayout.closeDrawers(); showLoadingDialog(false);
            presenter.applyStatus(null); setProgressVisible(true); ProgressDialogManager.getInstance().dialog.dismiss();
         }
      });
   }

   public final void resetStatusLabels() {
      statusTitle.setText(getText(R.string.menu_controller)); statusIcon.setImageResource(R.drawable.ic_gray); statusLabel.setText(getString(R.string.status_disconnected)); errorLayout.setVisibility(View.GONE);
   }

   /**
    * Shows msg in the error panel and clears the lists and back stack, while still labelling the
    * status as connected and hiding the remote item.
    */
   public final void showErrorMessage(String msg) {
      statusTitle.setText(getText(R.string.title_confirm)); statusIcon.setImageResource(R.drawable.ic_red); errorLayout.setVisibility(View.VISIBLE); errorMessage.setText(String.format(getString(R.string.desc_error), msg));
      statusLabel.setText(getString(R.string.status_connected)); remoteButton.setVisibility(View.GONE); resetState(); popToRoot();
   }

   /**
    * Always hides the action bar spinner, then shows or dismisses whichever dialog matches the
    * current demo flag; a dialog opened before the flag changed is not dismissed here.
    */
   public final void showLoadingDialog(boolean tof) {
      setProgressVisible(false);
      if (netController.loginOverride.enabled) {
         if (tof) { sendingDialog.show(); } else { sendingDialog.dismiss(); }
      } else {
         if (tof) { loadingDialog.show(); } else { loadingDialog.dismiss(); }
      }
   }

   @Override
   public void onResume() {
      super.onResume(); resumed = true;
   }

   @Override
   public void onPause() {
      super.onPause(); resumed = false;
      // Saves the session's region on every pause; apply writes in the background without
      // blocking.
      SharedPreferences.Editor editor = netController.preferences.edit();
      editor.putString("region", netController.region.toString());
      editor.apply();
      // The history is saved before it is cleared, so the saved copy is not empty.
      netController.loginStore.saveHistory();
      netController.loginStore.clearHistory();
      // For each device in an active session, this reapplies its lock state with an empty string
      // and clears its status text.
      if (netController.active) {
         for (DeviceNode d : DeviceSession.getDispatcher().accounts) {
            d.applyLockState(d.config.receiving, "");
            // If the lookup gives null, setting text throws NullPointerException; the catch lets
            // the loop go on to the next device.
            try { ((StatusMessage)DeviceSession.getListenerRegistry().findListener(d, MessageType.DKNetStatus)).text = ""; } catch (NullPointerException ex) {}
         }
      }
   }

   /**
    * Back follows the same rules as the navigation button: ignored while locked or busy, otherwise
    * navigateBack. Returning false leaves the key to the default handling, and every other key is
    * passed on as well.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if ((keyCode == KeyEvent.KEYCODE_BACK)) {
         if (navLocked) { return false; } else if (busy) { return false; } else { navigateBack(); return true; }
      } else { return false; }
   }
}
