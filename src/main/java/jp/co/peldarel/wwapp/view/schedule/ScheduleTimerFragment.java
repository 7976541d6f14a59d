/*
 * Builds a screen that lists, for one selected weekday, the schedule timer of every device the
 * session dispatcher reports, sorted by each view's nodeName. reloadSchedule restarts the
 * dispatcher with this fragment as listener. onReceive then runs a four-step info request chain
 * per device, builds a ScheduleView and passes it to addItem, which either greys the item out as
 * having no schedule timer or starts a two-step timer request. Results end in onItemLoaded, which
 * on the UI thread stores the item in scheduleItems, counts the reply and redraws the list. Once
 * onComplete has supplied the expected devices and the reply count matches, pruneToExpected drops
 * stale items, and finishLoad hides progress and, while autoRefresh is set, starts a 60-second
 * reload timer.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.app.Fragment;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.a.a.state.AirflowMode;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.common.ButtonPanel;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.common.ScreenStateReceiver;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * スケジュール曜日別画面
 */
public final class ScheduleTimerFragment extends Fragment implements
    EventListener {
  /**
   * Repeating reload timer. It is non-null only between startRefreshTimer and stopRefresh, which
   * lets startRefreshTimer avoid scheduling a second one.
   */
  private Timer refreshTimer = null;
  private TimerTask refreshTask = null;
  /**
   * Device names whose info chain was started since the last clearState; onReceive skips a name
   * already here, so one listing pass requests each name once.
   */
  private HashMap<String, DeviceNode> requestedTimers = new HashMap<String, DeviceNode>();
  /**
   * Items keyed by device name. onItemLoaded writes and redraws from it, and pruneToExpected
   * replaces it with a map holding only names found in expectedDevices.
   */
  HashMap<String, ScheduleView> scheduleItems = new HashMap<>();
  /**
   * Day whose cells each loaded item shows; set from the WeekType argument and left as it was when
   * no argument is given.
   */
  DayOfWeek weekType = null;
  /**
   * MODEL_INFO values per device name, held until the BASIC_INFO reply so they can be attached to
   * the new item as scheduleParams.
   */
  HashMap<String, HashMap<String, String>> timerSettings = new HashMap<>();
  private LinearLayout listContainer;
  /**
   * Time of the last accepted refresh click, used for the 1500 ms debounce.
   */
  private long lastClickTime = 0;
  /**
   * Login info passed to the dispatcher restart; null when the net controller has no active
   * session.
   */
  private DeviceSlot currentDevice = null;
  /**
   * Set by onComplete when the device list is empty; the next redraw or received device then shows
   * emptyFrame again and clears the flag.
   */
  private boolean showingEmpty = false;
  /**
   * Set in onCreateView and cleared in onDestroyView.
   */
  public boolean viewReady = false;
  /**
   * Items counted as finished in this pass (codes 0 and 1 in onItemLoaded), compared with the size
   * of expectedDevices to tell that all replies are in.
   */
  private int responseCount = 0;
  /**
   * Keeps pruneToExpected from running again within one pass; set there and reset in finishLoad.
   */
  private boolean listLoaded = false;
  /**
   * When true, the next onCreateView keeps the existing items instead of clearing them, then
   * resets the flag.
   */
  boolean keepItems = false;
  /**
   * Devices named by the last onComplete. It stays empty until then, so onItemLoaded cannot prune
   * before the full list is known.
   */
  private ArrayList<DeviceNode> expectedDevices = new ArrayList<DeviceNode>();
  private boolean hasPendingIds = false;
  /**
   * Device names whose items are reloaded at the next onCreateView; hasPendingIds marks that any
   * were added.
   */
  private ArrayList<String> pendingIds = new ArrayList<String>();
  /**
   * Checked in onResume: when set, the items are cleared and reloaded once.
   */
  public boolean needsReload = false;
  /**
   * Decides whether finishLoad starts the refresh timer; set by reloadSchedule and cleared on
   * pause, so a pass still finishing after pause does not restart it.
   */
  private boolean autoRefresh = false;
  /**
   * Receiver for screen-off and close-system-dialogs broadcasts; registered in onResume, replaced
   * there if one exists, and unregistered in onDestroyView.
   */
  private ScreenStateReceiver screenOffReceiver = null;
  private IntentFilter screenOffFilter;
  /** WeekDays **/
  private LinearLayout weekBar;
  /**
   * Weekday selector whose label, indicator, selectedDays and weekSlider.currentDay onCreateView
   * sets from weekType.
   */
  private WeekdaySelector weekPanel;
  private HashMap<String, ScheduleView> cachedItems = new HashMap<>();
  /* Holding View references for further usage */
  public View rootView;
  MainActivity activity;
  ButtonPanel placeholderView;
  LayoutInflater inflater;
  ScrollView scrollView;
  /**
   * Frame whose visibility moves opposite to the placeholder: hidden while the empty-list
   * placeholder is shown and shown again when devices arrive.
   */
  FrameLayout emptyFrame;

  /**
   * Records one item result and redraws the list. Code 0 is a loaded schedule (the item loads
   * weekType's cells), 1 an item finished without loading cells, 2 a view shown without counting a
   * reply, and 3 the redraw after pruning, which then calls finishLoad. Only codes 0 and 1 raise
   * responseCount; for example with three expected devices, the third counted reply makes
   * responseCount 3 and triggers pruneToExpected.
   */
  private void onItemLoaded(final int code, final ScheduleView item) {
    // Posted to the UI thread, since the work rebuilds views.
    MainActivity.uiHandler.post(new Runnable() {
      @SuppressWarnings({ "unchecked", "rawtypes" })
      @Override
      public void run() {
        // A null item only causes a redraw and, for code 0 or 1, a count.
        if (item != null) {
          if (code == 0) {
            item.loadSchedule(weekType);
          }
          // Keyed by device name, so a later result for the same device replaces the earlier view.
          scheduleItems.put(item.node.name, item);
        }
        if ((code == 0) || (code == 1)) {
          responseCount++;
        }
        // Entries are copied into a list so they can be sorted without changing the map.
        ArrayList listItems = new ArrayList(scheduleItems.entrySet());
        if (scheduleItems.size() > 0) {
          // Sorting by nodeName keeps the on-screen order the same whatever order replies arrive
          // in.
          Collections.sort(listItems, new Comparator() {
            public int compare(Object o1, Object o2) {
              Map.Entry item1 = (Map.Entry) o1;
              Map.Entry item2 = (Map.Entry) o2;
              ScheduleView slot1 = (ScheduleView) item1.getValue();
              ScheduleView slot2 = (ScheduleView) item2.getValue();
              return slot1.nodeName.compareTo(slot2.nodeName);
            }
          });
        }
        // Both containers are emptied so every item's root view can be placed again in sorted
        // order.
        scrollView.removeAllViews();
        listContainer.removeAllViews();
        // After an empty pass, the first redraw shows emptyFrame again.
        if (showingEmpty) {
          emptyFrame.setVisibility(View.VISIBLE);
          showingEmpty = false;
        }
        for (int i = 0; i < listItems.size(); i++) {
          ScheduleView scheduleItemChild = ((ScheduleView) ((Map.Entry) listItems
              .get(i)).getValue());
          // A root view can still sit in a parent from an earlier redraw; Android refuses to add a
          // child that already has a parent, so it is detached first.
          ViewGroup scheduleItemContainer = (ViewGroup) scheduleItemChild.rootView
              .getParent();
          if (scheduleItemContainer != null) {
            scheduleItemContainer.removeView(scheduleItemChild.rootView);
          }
          listContainer.addView(((ScheduleView) (((Map.Entry) listItems.get(i))
              .getValue())).rootView);

        }
        // IllegalStateException here means listContainer already has a parent; it is ignored and
        // the existing attachment kept.
        try {
          scrollView.addView(listContainer);
        } catch (IllegalStateException e) {
          // the container is already attached
        }
        // Pruning needs onComplete to have filled expectedDevices and every expected device to be
        // counted; with 4 expected and 3 counted it waits for the fourth reply.
        if ((!listLoaded) && (expectedDevices.size() > 0)
            && (responseCount > 0)) {
          if (expectedDevices.size() == responseCount) {
            pruneToExpected();
          }
        }

        // Code 3 is sent only by pruneToExpected, so loading ends after the pruned list is drawn.
        if (code == 3) {
          finishLoad();
        }
      }
    });
  }

  /**
   * 各ユニットのスケジュールを取得する
   *
   * @param node
   * @param item
   */
  private void requestScheduleTimer(final DeviceNode node,
      final ScheduleView item) {
    item.touchBusy = true;
    // First request: a ModeHolder sent as SWING, whose OK result is read as a ScheduleTimer only
    // to get activeNo.
    Envelope envelope = new ModeHolder();
    envelope.id = RequestMode.SWING;
    envelope.callback = new ResponseCallback() {
      @SuppressWarnings("rawtypes")
      public void onSuccess(RequestInfo reqInfo, ResponseEnvelope pack) {
        ResultCode reqState = pack.getStatus();
        if (reqState == ResultCode.OK) {
          // The first reply only gives the active timer number. It is sent as the "target"
          // parameter of a second POWER (schedule body) request, whose data is then read below.
          long tempKey = ((ScheduleTimer) pack.getResult()).activeNo;
          String tRead = String.valueOf(tempKey);
          // Parameter map for the second request, filled with target just before it is sent.
          HashMap<String, String> valTable = new HashMap<>();
          final ModeHolder addressMode = new ModeHolder();
          addressMode.id = RequestMode.POWER;
          addressMode.addValue("target");
          addressMode.callback = new ResponseCallback() {
            public void onSuccess(RequestInfo reqInfo, ResponseEnvelope pack) {
              ResultCode reqState = pack.getStatus();
              if (reqState == ResultCode.OK) {
                // The body data is read from the listener registry under the device's first
                // endpoint, not from the reply envelope.
                ScheduleTimer scTimer = (ScheduleTimer) DeviceSession
                    .getListenerRegistry().findListener(node.endpoints.get(0),
                        MessageType.DKScheduleTimerSetting);
                if (scTimer != null) {
                  /* スケージュールデータ取得成功 */
                  String objName = ScheduleTimerFragment.this
                      .getClass().getSimpleName();

                  String scTimerResultLog = item.nodeName
                      + ":ScheduleTimer Result : " + reqState;
                  String scTimerBodyDataLog = "ScheduleTimerBody : "
                      + scTimer.getValues().toString();
                  // An item already marked initialized for this device is left unchanged; the
                  // reply is only counted.
                  if (scheduleItems.containsKey(node.name)
                      && scheduleItems.get(node.name).initialized) {
                    onItemLoaded(1, null);
                    return;
                  }
                  // Timer setting, cells per day and enabled state are copied before the entry for
                  // the active timer is chosen.
                  item.timerSetting = scTimer;
                  item.maxCells = scTimer.perDay;
                  item.isDefaultState = scTimer.enabled;
                  // activeNo 1 to 3 selects entry 0 to 2; for example activeNo 2 passes
                  // getEntry(1) as the day schedule.
                  if (scTimer.activeNo == 1) {
                    applyRequestResult(item, reqState,
                        scTimer.getEntry(0));
                    return;
                  } else if (scTimer.activeNo == 2) {
                    applyRequestResult(item, reqState,
                        scTimer.getEntry(1));
                    return;
                  } else if (scTimer.activeNo == 3) {
                    applyRequestResult(item, reqState,
                        scTimer.getEntry(2));
                    return;
                  }
                } else {
                  /* スケージュールデータ取得NG */
                  item.refreshNodeStatus();
                  // Code 2 shows the item without raising responseCount.
                  onItemLoaded(2, item);
                  return;
                }
              } else if (reqState == ResultCode.TRUST_NG) {
                // A trust failure shows the logout dialog on the UI thread and records no item
                // result.
                MainActivity.uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    DialogManager.getInstance().showLogoutDialog(
                        2);
                  }
                });
              } else if (reqState == ResultCode.EXPIRE
                  || reqState == ResultCode.ACCOUNT_NG) {
                // Expired or account-failed sessions show the deferred dialog instead of an item
                // result.
                DialogManager.getInstance()
                    .showDeferredDialog();
              } else {
                String scTimerBodyDataLog = "ScheduleTimerBody : Request NG"
                    + item.nodeName;

                // Any other status reaches applyRequestResult, which counts the item with code 1.
                applyRequestResult(item, reqState, null);
              }
            }

            @Override
            public void onFailure(RequestInfo reqInfo,
                ResponseEnvelope pack) {
            }
          };
          // Second request: POWER carrying a DKScheduleTimerSetting message whose target parameter
          // is the active timer number from the first reply, so activeNo 3 sends target "3".
          Message2 rqMsg = new Message2();
          rqMsg.setType(MessageType.DKScheduleTimerSetting);
          valTable.put("target", tRead);
          rqMsg.setParams(valTable);
          addressMode.result = rqMsg;
          DeviceSession.getTransport().handleRequest(node, addressMode);
          return;
        } else if (reqState == ResultCode.TRUST_NG) {
          MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
              DialogManager.getInstance().showLogoutDialog(
                  2);
            }
          });
        } else {
          if (reqState == ResultCode.EXPIRE
              || reqState == ResultCode.ACCOUNT_NG) {
            DialogManager.getInstance().showDeferredDialog();
          } else {
            String scTimerInfoMsg = "ScheduleTimerInfo : Request NG"
                + item.nodeName;

            // Other failures count the item without schedule data.
            applyRequestResult(item, reqState, null);
          }
        }
      }

      @Override
      public void onFailure(RequestInfo reqInfo, ResponseEnvelope pack) {

      }
    };
    // Sending the SWING request starts the chain; its reply drives both callbacks above.
    DeviceSession.getTransport().handleRequest(node, envelope);
  }

  /**
   * Turns a request outcome into an onItemLoaded call: OK stores the day schedule, marks the item
   * as having cells and sends code 0; every other status sends code 1 and leaves the item's
   * schedule as it was.
   */
  void applyRequestResult(final ScheduleView item,
      ResultCode statusCode, DaySchedule schedule) {
    switch (statusCode) {
      case OK:
        /* タイマーデータ取得成功 */
        item.scheduleStore = schedule;
        item.hasCells = true;
        onItemLoaded(0, item);
        break;
      default:
        onItemLoaded(1, item);
        break;
    }
  }

  /**
   * Runs reloadSchedule every 60 seconds, first after 60 seconds; the Timer thread only posts, so
   * reloads happen on the UI thread. A timer already running is left alone.
   */
  private void startRefreshTimer() {
    if (refreshTimer == null) {
      refreshTimer = new Timer();
      refreshTask = new TimerTask() {
        public void run() {
          MainActivity.uiHandler.post(new Runnable() {
            @SuppressWarnings("unused")
            @Override
            public void run() {
              reloadSchedule();
            }
          });
        }
      };
      refreshTimer.schedule(refreshTask,
          TimeUnit.SECONDS.toMillis(60L), 60000L);
    }
  }

  /**
   * Resets per-pass bookkeeping so a new listing pass can request each device again and count
   * replies from zero.
   */
  private void clearState() {
    expectedDevices.clear();
    requestedTimers.clear();
    responseCount = 0;
  }

  /**
   * Keeps only items whose names appear in expectedDevices, dropping views for devices no longer
   * listed, then marks the pass loaded and redraws with code 3 to finish. For example, items A, B,
   * C with expected A and C leave A and C.
   */
  @SuppressWarnings("unchecked")
  private void pruneToExpected() {
    HashMap<String, ScheduleView> reduced = new HashMap<>();
    for (DeviceNode node : expectedDevices) {
      String name = node.name;
      if (scheduleItems.containsKey(name)) {
        reduced.put(name, scheduleItems.get(name));
      }
    }
    scheduleItems = reduced;
    listLoaded = true;
    onItemLoaded(3, null);
  }

  /**
   * Ends a pass: hides progress on the UI thread, allows pruning again for the next pass, clears
   * item initialized flags, and starts the refresh timer when autoRefresh is set.
   */
  private void finishLoad() {
    MainActivity.uiHandler.post(new Runnable() {
      @Override
      public void run() {
        activity.setProgressVisible(false);
      }
    });
    listLoaded = false;
    clearItemFlags();
    if (autoRefresh) {
      startRefreshTimer();
    }
  }

  /**
   * Clears initialized on every item, so the next timer reply for it is applied instead of being
   * skipped.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void clearItemFlags() {
    ArrayList<?> listItems = new ArrayList(scheduleItems.entrySet());
    if (listItems.size() == 0) {
      return;
    }
    for (int i = 0; i < listItems.size(); i++) {
      ((ScheduleView) ((Map.Entry) listItems
          .get(i)).getValue()).initialized = false;
    }
  }

  /**
   * Cancels the timer and resets per-pass state; with no timer running only the task reference is
   * dropped.
   */
  public void stopRefresh() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
      clearState();
    }
    refreshTask = null;
  }

  /**
   * Queues a device name whose item is reloaded at the next onCreateView.
   */
  public void addPendingId(String id) {
    hasPendingIds = true;
    pendingIds.add(id);
  }

  /**
   * Shows another day on every item: resets its view to accordion state 1 and reloads cells for
   * the given day, except for items flagged statusError, which have no schedule timer. The
   * weekType field is not changed here.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void applyWeekType(DayOfWeek days) {
    ArrayList<?> listItems = new ArrayList(scheduleItems.entrySet());
    ScheduleView item;
    for (int i = 0; i < listItems.size(); i++) {
      item = ((ScheduleView) ((Map.Entry) listItems
          .get(i)).getValue());
      item.accordionState = 1;
      item.resetView();

      if (!item.statusError) {
        item.loadSchedule(days);
      }
    }
  }

  /**
   * Add the info to the View
   */
  public void addItem(ScheduleView item, DeviceNode node) {
    // When refreshNodeStatus returns true the item is stored and counted at once, with no timer
    // request.
    if (item.refreshNodeStatus()) {
      scheduleItems.put(node.name, item);
      onItemLoaded(1, item); // Set Unit Information
      return;
    }
    // Capability is loaded for the first endpoint; a null along this path raises
    // NullPointerException, handled below as an UNKNOWN result.
    DeviceCapability unitState;
    try {
      unitState = (DeviceCapability) DeviceSession.getEventBus()
          .load(node.endpoints.get(0));
      // Devices without a schedule timer are shown greyed out, with an alternate icon, a dimmed
      // name and the timeline and panels hidden, then counted with code 1.
      if (unitState.hasScheduleTimer()) {
        requestScheduleTimer(node, item);
      } else {
        item.statusError = true;
        // The icon id is parsed as an integer; a non-numeric id falls back to the no-schedule
        // icon.
        try {
          item.iconView
              .setImageResource(new IconSelector().altIconFor(
                  Integer.parseInt(item.iconId),
                  item.node));
        } catch (NumberFormatException nfe) {
          item.iconView
              .setImageResource(R.drawable.thermo_icons_no_schedule);
        }
        item.nameLabel.setTextColor(item.activity.getResources()
            .getColor(R.color.black_35));
        item.timelineContainer.setVisibility(View.GONE);
        item.addPanel.setVisibility(View.GONE);
        item.sectionPanel.setVisibility(View.GONE);
        scheduleItems.put(item.node.name, item);
        onItemLoaded(1, null);
      }
    } catch (NullPointerException e) {
      // Counts the item as finished with code 1 through applyRequestResult.
      applyRequestResult(item, ResultCode.UNKNOWN, null);
    }
  }

  /**
   * Sets locked on every current item to the given state.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setAllFlags(boolean lockState) {
    ArrayList listItems = new ArrayList(scheduleItems.entrySet());
    for (int i = 0; i < listItems.size(); i++) {
      ((ScheduleView) ((Map.Entry) listItems.get(i)).getValue()).locked = lockState;
    }
  }

  /**
   * Starts a new listing pass: clears bookkeeping, takes login info only while the session is
   * active, enables auto refresh, and restarts the dispatcher with this fragment as listener,
   * after which onReceive and onComplete are called. A running refresh timer is not touched.
   */
  @SuppressWarnings("unused")
  public void reloadSchedule() {
    clearState();
    currentDevice = null;
    if (MainActivity.getNetController().isSessionActive()) {
      currentDevice = MainActivity.getNetController().getLoginInfo();
    }
    autoRefresh = true;
    DeviceSession.getDispatcher().restart(this, currentDevice);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.schedule_timer, menu);
    MenuItem actionAddItem = menu.findItem(R.id.menu_refresh);
    MenuItem actionHelpItem = menu.findItem(R.id.menu_help);
    // The help item is hidden; only the refresh action is used.
    actionHelpItem.setVisible(false);
    final ImageButton refreshButton = (ImageButton) actionAddItem
        .getActionView();
    refreshButton.setImageResource(R.drawable.refresh);
    refreshButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
    // Swaps to the pressed image while touched; returning false lets the click listener still run.
    refreshButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // A touch moving outside the button restores the normal image.
        if (!ControlUtils.isTouchInside(event, v)) {
          refreshButton.setImageResource(R.drawable.refresh);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          refreshButton.setImageResource(R.drawable.refresh_pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          refreshButton.setImageResource(R.drawable.refresh);
        }
        return false;
      }
    });
    refreshButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        long currentClickTime = System.currentTimeMillis();
        // Clicks within 1500 ms of the last accepted one are ignored: accepted at 10000 ms, a
        // click at 11000 is dropped (1000 ms) and one at 11600 is accepted (1600 ms). An accepted
        // click stops the timer before reloading, so the pass starts from cleared state.
        if ((currentClickTime - lastClickTime) > 1500) {
          lastClickTime = currentClickTime;
          activity.setProgressVisible(true);
          stopRefresh();
          reloadSchedule();
        }
      }
    });
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The inflater is kept for building ScheduleView items in onReceive.
    this.inflater = inflater;
    activity = (MainActivity) this.getActivity();

    rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
    scrollView = (ScrollView) rootView.findViewById(R.id.scheduleScroll);
    // Items are stacked in a vertical container built in code; onItemLoaded places it inside the
    // scroll view.
    listContainer = new LinearLayout(rootView.getContext());
    listContainer.setOrientation(LinearLayout.VERTICAL);
    emptyFrame = (FrameLayout) rootView.findViewById(R.id.emptyContainer);
    weekBar = (LinearLayout) rootView.findViewById(R.id.weekSelector);
    viewReady = true;
    weekPanel = new WeekdaySelector(activity, rootView, scrollView, weekBar);
    placeholderView = new ButtonPanel(activity, inflater, container);
    // A missing arguments bundle raises NullPointerException and keeps the previous weekType; the
    // arguments are cleared after reading so a recreated view does not apply the same day again.
    try {
      weekType = DayOfWeek.fromCode(getArguments()
          .getString("WeekType"));
      getArguments().clear();
    } catch (NullPointerException npe) {
      /* use normal flow */
    }
    // keepItems preserves the current items across one view creation only.
    if (keepItems == false) {
      scheduleItems.clear();
    } else {
      keepItems = false;
    }
    // Without a requested day the selector picks its first day.
    if (weekType == null) {
      weekPanel.selectFirstDay();
    } else {
      // Kept items get their cell backgrounds reset and are redrawn with code 2, which counts no
      // replies.
      if (scheduleItems.size() > 0) {
        ArrayList<?> listItems = new ArrayList(scheduleItems.entrySet());
        for (Object li : listItems) {
          ((ScheduleView) ((Map.Entry) li)
              .getValue()).resetCellBackgrounds();
          ((ScheduleView) ((Map.Entry) li)
              .getValue()).navigating = false;
        }
        onItemLoaded(2, null);
      }
      // The slot index depends on firstDayOfWeek. With 2, Mon is 0 through Sun 6; otherwise Sun is 0
      // and Mon 1 through Sat 6. For example, Wed maps to 2 or 3.
      switch (weekType) {
        case Mon:
          weekPanel.setDayState(weekPanel.mondayLabel,
              weekPanel.mondayIndicator, true);
          if (weekPanel.firstDayOfWeek == 2) {
            weekPanel.selectedDays[0] = true;
            weekPanel.weekSlider.currentDay = 0;
          } else {
            weekPanel.selectedDays[1] = true;
            weekPanel.weekSlider.currentDay = 1;
          }
          break;
        case Tue:
          weekPanel.setDayState(weekPanel.tuesdayLabel,
              weekPanel.tuesdayIndicator, true);
          if (weekPanel.firstDayOfWeek == 2) {
            weekPanel.selectedDays[1] = true;
            weekPanel.weekSlider.currentDay = 1;
          } else {
            weekPanel.selectedDays[2] = true;
            weekPanel.weekSlider.currentDay = 2;
          }
          break;
        case Wed:
          weekPanel.setDayState(weekPanel.wednesdayLabel,
              weekPanel.wednesdayIndicator, true);
          if (weekPanel.firstDayOfWeek == 2) {
            weekPanel.selectedDays[2] = true;
            weekPanel.weekSlider.currentDay = 2;
          } else {
            weekPanel.selectedDays[3] = true;
            weekPanel.weekSlider.currentDay = 3;
          }
          break;
        case Thu:
          weekPanel.setDayState(weekPanel.thursdayLabel,
              weekPanel.thursdayIndicator, true);
          if (weekPanel.firstDayOfWeek == 2) {
            weekPanel.selectedDays[3] = true;
            weekPanel.weekSlider.currentDay = 3;
          } else {
            weekPanel.selectedDays[4] = true;
            weekPanel.weekSlider.currentDay = 4;
          }
          break;
        case Fri:
          weekPanel.setDayState(weekPanel.fridayLabel,
              weekPanel.fridayIndicator, true);
          if (weekPanel.firstDayOfWeek == 2) {
            weekPanel.selectedDays[4] = true;
            weekPanel.weekSlider.currentDay = 4;
          } else {
            weekPanel.selectedDays[5] = true;
            weekPanel.weekSlider.currentDay = 5;
          }
          break;
        case Sat:
          weekPanel.setDayState(weekPanel.saturdayLabel,
              weekPanel.saturdayIndicator, true);
          if (weekPanel.firstDayOfWeek == 2) {
            weekPanel.selectedDays[5] = true;
            weekPanel.weekSlider.currentDay = 5;
          } else {
            weekPanel.selectedDays[6] = true;
            weekPanel.weekSlider.currentDay = 6;
          }
          break;
        case Sun:
          weekPanel.setDayState(weekPanel.sundayLabel,
              weekPanel.sundayIndicator, true);
          // Sunday takes the first slot unless the week starts on Monday (2), where it takes the
          // last.
          if (weekPanel.firstDayOfWeek != 2) {
            weekPanel.selectedDays[0] = true;
            weekPanel.weekSlider.currentDay = 0;
          } else {
            weekPanel.selectedDays[6] = true;
            weekPanel.weekSlider.currentDay = 6;
          }
          break;
        default:
          break;
      }
    }
    // Each pending id reloads its item; the first id with no item ends the loop through
    // NullPointerException. The flag is cleared, while pendingIds itself is not emptied here.
    if (hasPendingIds) {
      if (pendingIds.size() != 0) {
        try {
          for (int i = 0; i < pendingIds.size(); i++) {
            scheduleItems.get(pendingIds.get(i)).reload();
          }
        } catch (NullPointerException npe) {
          /* stops at the first id without an item */
        }
      }
      hasPendingIds = false;
    }
    // Each view creation starts a fresh pass with progress shown.
    activity.setProgressVisible(true);
    reloadSchedule();
    activity.setTitleAndNavMode(getString(R.string.Timers), 1);
    setHasOptionsMenu(true);
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * All steps run inside one try, so an exception at any step, for example from unregistering the
   * receiver, skips the rest and is ignored.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    try {
      activity.unregisterReceiver(screenOffReceiver);
      screenOffReceiver = null;
      super.onDestroyView();
      if (refreshTimer != null) {
        stopRefresh();
      }
      viewReady = false;
      activity.setProgressVisible(false);
    } catch (Exception e) {
    }
  }

  /**
   * Stops the timer and disables auto refresh so a pass still finishing cannot restart it, then
   * clears initialized flags.
   */
  @Override
  public void onPause() {
    super.onPause();
    stopRefresh();
    autoRefresh = false;
    clearItemFlags();
  }

  /**
   * Registers a new screen-state receiver on every resume, unregistering a previous one first, for
   * close-system-dialogs and screen-off broadcasts. needsReload forces one full reload with an
   * empty list.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (screenOffReceiver != null) {
      activity.unregisterReceiver(screenOffReceiver);
    }
    screenOffReceiver = ScreenStateReceiver
        .forMode(2);
    screenOffFilter = new IntentFilter();
    screenOffFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
    screenOffFilter.addAction("android.intent.action.SCREEN_OFF");
    activity.registerReceiver(screenOffReceiver, screenOffFilter);
    if (needsReload) {
      scheduleItems.clear();
      reloadSchedule();
      needsReload = false;
    }
  }

  /**
   * Events
   */
  @Override
  public void onReceive(InfoProvider indexSet) {
    // Only the first item of the provider is handled, and only if its name was not already
    // requested in this pass.
    if (!requestedTimers.containsKey(((DeviceNode) indexSet.getItems().get(0)).name)) {
      requestedTimers.put(indexSet.getItems().get(0).name,
          indexSet.getItems().get(0));
      final DeviceNode node = (DeviceNode) indexSet.getItems().get(0);
      // One ModeHolder is reused for the chain CONTROL_INFO, SENSOR_INFO, MODEL_INFO,
      // BASIC_INFO. Each callback replaces id and callback before sending the next step, so the
      // steps must stay in this order and must not overlap for one device.
      final ModeHolder configMode = new ModeHolder();
      configMode.id = RequestMode.CONTROL_INFO;
      configMode.callback = new ResponseCallback() {
        @Override
        public void onSuccess(RequestInfo reqInfo, ResponseEnvelope resPack) {
          ResultCode st = resPack.getStatus();
          // Account results end the chain with a dialog and add no item.
          if (st == ResultCode.TRUST_NG) {
            MainActivity.uiHandler.post(new Runnable() {
              @Override
              public void run() {
                DialogManager.getInstance().showLogoutDialog(2);
              }
            });
          } else if ((st == ResultCode.EXPIRE)
              || (st == ResultCode.ACCOUNT_NG)) {
            DialogManager.getInstance().showDeferredDialog();
          } else {
            // Any status except TRUST_NG, EXPIRE or ACCOUNT_NG moves on, so a failed status query
            // still proceeds to SENSOR_INFO.
            configMode.id = RequestMode.SENSOR_INFO;
            configMode.callback = new ResponseCallback() {
              @Override
              public void onSuccess(RequestInfo reqInfo,
                  ResponseEnvelope resPack) {
                ResultCode st = resPack.getStatus();
                if (st == ResultCode.TRUST_NG) {
                  MainActivity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      DialogManager.getInstance()
                          .showLogoutDialog(2);
                    }
                  });
                } else if ((st == ResultCode.EXPIRE)
                    || (st == ResultCode.ACCOUNT_NG)) {
                  DialogManager.getInstance()
                      .showDeferredDialog();
                } else {
                  // As above, any status other than the three account results continues to
                  // MODEL_INFO.
                  configMode.id = RequestMode.MODEL_INFO;
                  configMode.callback = new ResponseCallback() {
                    @Override
                    public void onSuccess(RequestInfo reqInfo,
                        ResponseEnvelope resPack) {
                      ResultCode st = resPack.getStatus();
                      // Only an OK MODEL_INFO reply stores the timer values and moves on to
                      // BASIC_INFO.
                      if (st == ResultCode.OK) {
                        // Timer settings are kept per device name and copied into the item once
                        // BASIC_INFO succeeds.
                        timerSettings
                            .put(node.name,
                                resPack.getResult()
                                    .getValues());
                        configMode.id = RequestMode.BASIC_INFO;
                        configMode.callback = new ResponseCallback() {
                          @Override
                          public void onSuccess(
                              RequestInfo reqInfo,
                              ResponseEnvelope resPack) {
                            ResultCode st = resPack
                                .getStatus();
                            if (st == ResultCode.TRUST_NG) {
                              MainActivity.uiHandler
                                  .post(new Runnable() {
                                    @Override
                                    public void run() {
                                      DialogManager
                                          .getInstance()
                                          .showLogoutDialog(
                                              2);
                                    }
                                  });
                            } else if ((st == ResultCode.EXPIRE)
                                || (st == ResultCode.ACCOUNT_NG)) {
                              DialogManager
                                  .getInstance()
                                  .showDeferredDialog();
                            } else if (st == ResultCode.OK) {
                              // Only an OK BASIC_INFO reply creates an item. Any other
                              // non-account status adds nothing for this device.
                              final ScheduleView item = new ScheduleView(
                                  inflater, activity,
                                  node);
                              item.scheduleParams = timerSettings
                                  .get(node.name);
                              if (activity != null) {
                                // The controller derives display flags from session data that are
                                // then copied to its view: loaded means fan-rate control with an
                                // Auto setting list lacking the Unknown code, updating that this
                                // list contains 11, fetching the humidity bits, ready a Humidity
                                // operation mode and visible a commercial type. A null sessionData
                                // makes loaded and ready false through the caught exceptions.
                                ScheduleController controller = new ScheduleController(
                                    activity,
                                    item, node);
                                try {
                                  if (controller.sessionData
                                      .isFanRateControlEnabled()) {
                                    controller.loaded = true;
                                  } else {
                                    controller.loaded = false;
                                  }
                                } catch (NullPointerException npe) {
                                  controller.loaded = false;
                                }
                                if (controller.loaded) {
                                  controller.pendingIds = controller.sessionData
                                      .getFanRateSettings(
                                          OperationMode.Auto);
                                  // A null Auto list, or one holding the Unknown airflow code,
                                  // turns loaded off again.
                                  if ((controller.pendingIds != null)
                                      && (!controller.pendingIds.items
                                      .contains(Integer
                                          .valueOf(AirflowMode.Unknown
                                              .code)))) {
                                    if (controller.pendingIds.items
                                        .contains(Integer
                                            .valueOf(11))) {
                                      controller.updating = true;
                                    } else {
                                      controller.updating = false;
                                    }
                                  } else {
                                    controller.loaded = false;
                                  }
                                }
                                if (controller.sessionData != null) {
                                  controller.fetching = controller.sessionData
                                      .hasHumidityBits();
                                } else {
                                  controller.fetching = false;
                                }
                                try {
                                  controller.selectedIds = controller.sessionData
                                      .getSupportedModes();
                                  if (controller.selectedIds.items
                                      .contains(Integer
                                          .valueOf(OperationMode.Humidity
                                              .code))) {
                                    controller.ready = true;
                                  }
                                } catch (NullPointerException npe) {
                                  controller.ready = false;
                                }
                                if ((controller.sessionData != null)
                                    && controller.sessionData
                                    .isCommercialType()) {
                                  controller.visible = true;
                                }
                                ScheduleView target = controller.view;
                                target.unitOnline = controller.loaded;
                                target.showAdvanced = controller.fetching;
                                target.showHeader = controller.ready;
                                target.trackingEnabled = controller.updating;
                                target.indexSet = controller.pendingIds;
                                target.readOnly = controller.visible;
                                // en_hol "1" sets node.config.secured true, any other value false;
                                // without the key it stays as it was.
                                if (resPack.getResult()
                                    .getValues()
                                    .containsKey("en_hol")) {
                                  boolean tBoolean = ((String) resPack
                                      .getResult()
                                      .getValues()
                                      .get("en_hol"))
                                      .equals("1");
                                  node.config.secured = tBoolean;
                                }
                                // addItem continues with the capability check and, where
                                // supported, the timer requests.
                                addItem(item, node);
                              }
                            }
                          }

                          @Override
                          public void onFailure(
                              RequestInfo reqInfo,
                              ResponseEnvelope resPack) {
                          }
                        };
                        // Each step is sent only while the fragment still has an activity.
                        if (activity != null) {
                          DeviceSession
                              .getTransport()
                              .handleRequest(node,
                                  configMode);
                        }
                        return;
                      }
                      if (st == ResultCode.TRUST_NG) {
                        MainActivity.uiHandler
                            .post(new Runnable() {
                              @Override
                              public void run() {
                                DialogManager
                                    .getInstance()
                                    .showLogoutDialog(
                                        2);
                              }
                            });
                      } else if ((st == ResultCode.EXPIRE)
                          || (st == ResultCode.ACCOUNT_NG)) {
                        DialogManager.getInstance()
                            .showDeferredDialog();
                      } else {
                        // A non-OK MODEL_INFO reply still adds an item, without scheduleParams, so
                        // the device is listed.
                        final ScheduleView item = new ScheduleView(
                            inflater, activity, node);
                        addItem(item, node);
                      }
                    }

                    @Override
                    public void onFailure(
                        RequestInfo reqInfo,
                        ResponseEnvelope resPack) {
                    }
                  };
                  if (activity != null) {
                    DeviceSession.getTransport().handleRequest(node,
                        configMode);
                  }
                }
              }

              @Override
              public void onFailure(RequestInfo reqInfo,
                  ResponseEnvelope resPack) {
              }
            };
            if (activity != null) {
              DeviceSession.getTransport().handleRequest(node, configMode);
            }
          }
        }

        @Override
        public void onFailure(RequestInfo reqInfo,
            ResponseEnvelope resPack) {
        }
      };
      if (activity != null) {
        DeviceSession.getTransport().handleRequest(node, configMode);
      }
    }
    // When devices arrive after an empty pass, the placeholder is removed and emptyFrame shown
    // again.
    if ((requestedTimers.size() > 0) && (showingEmpty)) {
      MainActivity.uiHandler.post(new Runnable() {
        @Override
        public void run() {
          scrollView.removeAllViews();
          emptyFrame.setVisibility(View.VISIBLE);
          showingEmpty = false;
        }
      });
    }
  }

  /**
   * Called when the dispatcher finishes listing. Account failures show the deferred dialog; an
   * empty list shows the placeholder, clears items and finishes at once; otherwise the list
   * becomes expectedDevices and pruning runs now if no session is active or every device has
   * already been counted. If replies are still missing, the last counted reply prunes in
   * onItemLoaded instead.
   */
  @Override
  public void onComplete(InfoProvider indexSet) {
    if ((indexSet.getStore() == ResultCode.EXPIRE)
        || (indexSet.getStore() == ResultCode.ACCOUNT_NG)) {
      DialogManager.getInstance().showDeferredDialog();
      return;
    }
    if (indexSet.getItems().size() == 0) {
      showingEmpty = true;
      MainActivity.uiHandler.post(new Runnable() {
        @Override
        public void run() {
          scrollView.removeAllViews();
          scrollView.addView(placeholderView.getView());
          emptyFrame.setVisibility(View.GONE);
        }
      });
      scheduleItems.clear();
      finishLoad();
    } else {
      expectedDevices = indexSet.getItems();
      if (!MainActivity.getNetController().isSessionActive()
          || ((responseCount > 0) && (expectedDevices.size() == responseCount))) {
        pruneToExpected();
      }
    }
  }
}
