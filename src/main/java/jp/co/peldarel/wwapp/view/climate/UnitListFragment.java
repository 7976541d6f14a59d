/*
 * Shows the list of climate units as one screen: unit data passed to addOrUpdateUnit create or
 * rebind one ClimatePanel per unit name, and the whole list is then cleared and redrawn. Redrawing
 * lays out loose panels sorted by display name followed by named group panels, and sets the unit
 * count, the alert banner, the single-unit button and the two all-units mode icons. The two mode
 * icons switch every unit on or off, either after a confirmation with completions counted through
 * onComplete, or, without an active session, through a task delayed by one second on refreshTimer.
 * Background threads wait until no panel is sending and then post PendingUnitsNotifier to list
 * pendingUnits. Lifecycle methods start polling through the activity's shared poller, register a
 * screen receiver while resumed and stop the dispatcher when hidden.
 */
package jp.co.peldarel.wwapp.view.climate;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.IntentFilter;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.TokenParser;
import jp.co.peldarel.wwapp.view.common.ButtonPanel;
import jp.co.peldarel.wwapp.view.common.RegistrationRequests;
import jp.co.peldarel.wwapp.view.common.ScreenStateReceiver;
import jp.co.peldarel.wwapp.view.lock.UnitListFragment3;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment2;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

@TargetApi(11)
public final class UnitListFragment extends Fragment implements View.OnClickListener, CompletionListener {

    /**
     * The poller taken from the activity in onCreateView; it stays null before that, which lets
     * refresh return early.
     */
    private UnitStatusPoller presenter;
    private ButtonPanel emptyStateView;
    private ScreenStateReceiver screenReceiver = null;
    private MainActivity activity;
    private LayoutInflater inflater;
    /**
     * Set from outside this class; onResume polls once when it is true and then clears it, so each
     * setting gives one extra poll on the next resume.
     */
    public boolean needsRefresh = false;
    /**
     * Every unit panel shown; addOrUpdateUnit adds no more once it holds 50. Copy-on-write, so the
     * watcher threads and timer task can iterate it while the UI thread adds or clears without a
     * ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<ClimatePanel> units = new CopyOnWriteArrayList<>();
    /**
     * Scratch list, refilled by each rebuildGroups call with the panels that cannot join a group.
     */
    private ArrayList<ClimatePanel> ungroupedUnits = new ArrayList<>();
    /**
     * Group panels keyed by unit name; being a TreeMap, groups are laid out in ascending key
     * order. Kept across redraws and emptied only by clearUnits.
     */
    TreeMap<String, DevicePanel> groups = new TreeMap<>();
    /**
     * Set after a background login succeeds while the list is empty; the next refreshView that
     * finds units shows the information dialog once and clears it.
     */
    private boolean dialogPending = false;
    /**
     * True while the empty-state view fills the list; it disables the overflow refresh button and
     * its popup menu.
     */
    private boolean emptyListShown = false;

    private ScrollView scrollView;
    LinearLayout listContainer;
    private FrameLayout noUnitsPanel;
    private FrameLayout singleUnitButton;
    private TextView singleUnitText;
    private FrameLayout alertPanel;

    private ImageView alertIcon;
    private TextView alertText;
    /**
     * Drawable ids for the two mode icons, chosen per region in onCreateView; onClick and
     * updateModeIcons compare against them, so they must be set before any icon is drawn.
     */
    private int leftDefaultImageRes, leftPressedImageRes,   heatLeftImageRes, coolLeftImageRes,    coolLeftPressedImageRes, rightDefaultImageRes, coolRightPressedImageRes, rightOffImageRes;
    /**
     * The drawable each mode icon shows when not pressed; the touch listeners restore it after a
     * press, and onClick uses it to ignore a tap that would change nothing.
     */
    private int     leftCurrentImageRes, rightCurrentImageRes;
    /**
     * Holds the one-second delayed send used without a session; a cancelled Timer cannot be
     * scheduled again, so every place that cancels it also replaces it with a new Timer.
     */
    private Timer refreshTimer;
    private ImageView firstModeIcon;
    private ImageView secondModeIcon;

    private ImageView pendingIcon;
    private ImageButton refreshButton;
    /**
     * Counts onComplete calls since the last confirmed all-on or all-off, which resets it to 0.
     */
    private int pendingCount = 0;
    /**
     * Units listed by PendingUnitsNotifier once sending ends; cleared at the start of each all-on
     * or all-off.
     */
    ArrayList<ClimatePanel> pendingUnits = new ArrayList<>();
    TextView toolbarTitle;

    private IntentFilter closeDialogFilter;
    /**
     * This fragment as completion listener, handed to each panel before a confirmed send so its
     * completion reaches onComplete; inside the anonymous dialog listeners 'this' is the listener
     * itself, so the field supplies the fragment.
     */
    private CompletionListener listener = this;
    private TextView countText;

    /**
     * Builds the screen and starts the first poll. It sets activity and inflater, which
     * addOrUpdateUnit and rebuildGroups need; until this runs, addOrUpdateUnit returns before
     * creating a panel. Units kept from an earlier view are redrawn into the fresh layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        activity = (MainActivity) getActivity();
        ControlUtils.init(activity);
        // A recreated view replaces the timer; cancel drops any all-on or all-off send still
        // scheduled on the old one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        new StringBuilder("##### Region : ").append(MainActivity.getNetController().region.toString()).append(" #####");

        View v = this.inflater.inflate(R.layout.cl_unit_list, container, false);

        // Region 'jp' uses one drawable set for the mode icons and every other region the second
        // set; the test is a case-sensitive comparison of the region's string form.
        if (MainActivity.getNetController().region.toString().equals("jp")) {
            leftDefaultImageRes = R.drawable.auto_dry;
            leftPressedImageRes = R.drawable.auto_light;
            heatLeftImageRes = R.drawable.heat;
            coolLeftImageRes = R.drawable.cool;
            coolLeftPressedImageRes = R.drawable.cool_light;
            rightDefaultImageRes = R.drawable.color_gray;
            coolRightPressedImageRes = R.drawable.color_white;
            rightOffImageRes = R.drawable.power_red;

        } else {
            leftDefaultImageRes = R.drawable.cl_left_def;
            leftPressedImageRes = R.drawable.cl_left_light;
            heatLeftImageRes = R.drawable.heat_30;
            coolLeftImageRes = R.drawable.cool_30;
            coolLeftPressedImageRes = R.drawable.cool_light_30;
            rightDefaultImageRes = R.drawable.cl_def_gray;
            coolRightPressedImageRes = R.drawable.cl_right_def;
            rightOffImageRes = R.drawable.off_gray;
        }

        scrollView = (ScrollView) v.findViewById(R.id.scroll);
        // The list container is built in code rather than inflated and is re-added to scrollView
        // after each clear.
        listContainer = new LinearLayout(v.getContext());
        listContainer.setOrientation(LinearLayout.VERTICAL);

        countText = (TextView) v.findViewById(R.id.unitCountText);
        noUnitsPanel = (FrameLayout) v.findViewById(R.id.noUntsPanel);

        toolbarTitle = (TextView) v.findViewById(R.id.clockText);

        pendingIcon = (ImageView) v.findViewById(R.id.pendingModeIcon);
        pendingIcon.setImageResource(R.drawable.pending_mode);
        pendingIcon.setVisibility(View.INVISIBLE);


        alertPanel = (FrameLayout) v.findViewById(R.id.alertPanel);
        alertIcon = (ImageView) v.findViewById(R.id.alertIcon);
        alertText = (TextView) v.findViewById(R.id.alertText);

        firstModeIcon = (ImageView) v.findViewById(R.id.firstModeIcon);
        singleUnitButton = (FrameLayout) v.findViewById(R.id.singleUnitButton);
        // Press feedback for the single-unit button by background colour: pressed colour on down,
        // default on up, on cancel, or whenever the finger is outside the view.
        singleUnitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!ControlUtils.isTouchInside(event, v)) {
                    singleUnitButton.setBackgroundColor(activity.getResources().getColor(R.color.NW_BLUE2_DEFAULT));
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    singleUnitButton.setBackgroundColor(activity.getResources().getColor(R.color.NW_BLUE2_DEFAULT));
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    singleUnitButton.setBackgroundColor(activity.getResources().getColor(R.color.BUTTON_LIGHT));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    singleUnitButton.setBackgroundColor(activity.getResources().getColor(R.color.NW_BLUE2_DEFAULT));
                }
                // Returning false leaves the event unconsumed, so the click listener set below
                // still receives the tap.
                return false;
            }
        });
        singleUnitButton.setOnClickListener(this);
        singleUnitText = (TextView) v.findViewById(R.id.singleUnitText);
        firstModeIcon.setImageResource(leftDefaultImageRes);
        firstModeIcon.setOnClickListener(this);
        // Press feedback for the all-on icon; outside the view or on cancel it reverts at once to
        // leftCurrentImageRes, the image matching the units' state.
        firstModeIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!ControlUtils.isTouchInside(event, v)) {
                    firstModeIcon.setImageResource(leftCurrentImageRes);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // While the icon shows the cool image (some units on), the press uses the cool
                    // pressed variant instead of the default pressed one.
                    if (leftCurrentImageRes == coolLeftImageRes) {
                        firstModeIcon.setImageResource(coolLeftPressedImageRes);
                    } else {
                        firstModeIcon.setImageResource(leftPressedImageRes);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP)

                {
                    // The restore after release waits 50 ms on a separate thread and is then
                    // posted to the UI handler, so the pressed image stays visible briefly and the
                    // view is touched only on the UI thread.
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(50);
                                MainActivity.uiHandler.post(new Runnable () {
                                    public void run() {
                                        firstModeIcon.setImageResource(leftCurrentImageRes);
                                    }
                                });
                            } catch (InterruptedException e) {}
                            return;
                        }
                    }.start();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL)

                {
                    firstModeIcon.setImageResource(leftCurrentImageRes);
                }
                return false;
            }
        });
        secondModeIcon = (ImageView) v.findViewById(R.id.secondModeIcon);
        secondModeIcon.setImageResource(rightOffImageRes);
        secondModeIcon.setOnClickListener(this);
        // Same feedback for the all-off icon, with one pressed image for every state.
        secondModeIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!ControlUtils.isTouchInside(event, v)) {
                    secondModeIcon.setImageResource(rightCurrentImageRes);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    secondModeIcon.setImageResource(coolRightPressedImageRes);
                } else if (event.getAction() == MotionEvent.ACTION_UP)

                {
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(50);
                                MainActivity.uiHandler.post(new Runnable () {
                                    public void run() {
                                        secondModeIcon.setImageResource(rightCurrentImageRes);
                                    }
                                });
                            } catch (InterruptedException e) {}
                            return;
                        }
                    }.start();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL)

                {
                    secondModeIcon.setImageResource(rightCurrentImageRes);
                }
                return false;
            }
        });

        ControlUtils.updateClockText(toolbarTitle);
        // The poller is the activity's, so its state outlives this view; firstRun is raised before
        // startRefresh is called.
        presenter = activity.presenter;
        presenter.firstRun = true;
        activity.setProgressVisible(true);
        // A null login polls without one; even a live session polls without it while the demo
        // login override is enabled.
        if (MainActivity.getNetController().isSessionActive() && !MainActivity.getNetController().loginOverride.enabled) {
            presenter.startRefresh(MainActivity.getNetController().getLoginInfo());
        } else {
            presenter.startRefresh(null);
        }

        // Panels kept from an earlier view still point at the old activity; each is given the
        // current one before refreshView re-adds them.
        if (units.size() != 0) {
            Iterator<ClimatePanel> unitPanels = units.iterator();
            while (unitPanels.hasNext()) {
                ClimatePanel p = unitPanels.next();
                p.activity = activity;
            }
            refreshView();
        }

        // Built once per view; showEmptyState puts its view into the list when no unit is known.
        emptyStateView = new ButtonPanel(activity, inflater, container);
        activity.setTitleAndNavMode(getString(R.string.app_name), 1);
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Replaces the list with the empty-state view, hiding the single-unit button, alert banner and
     * panel and greying out the refresh button. Like refreshView it adds listContainer to
     * scrollView, so scrollView must be empty first, since a ScrollView accepts a single child.
     */
    private void showEmptyState() {
        singleUnitButton.setVisibility(View.GONE);
        alertPanel.setVisibility(View.GONE);
        emptyListShown = true;
        noUnitsPanel.setVisibility(View.GONE);
        listContainer.removeAllViews();
        listContainer.addView(emptyStateView.getView());
        scrollView.addView(listContainer);
        // refreshButton exists only once the options menu is created, which may come later;
        // onCreateOptionsMenu then reads emptyListShown to draw it the same way.
        if (refreshButton != null) {
            refreshButton.setEnabled(false);
            refreshButton.setImageResource(R.drawable.refresh_002);
        }
    }

    public void refreshView() { //跟新主畫面報警訊息和設定
        // Widens the count label for two-digit counts: 9 units give '(9)' at the first dimension,
        // 10 units give '(10)' at the second.
        if (units.size() < 10) {
            countText.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.group_size_pixel_one));
        } else {
            countText.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.group_size_pixel_tow));
        }

        countText.setText("(" + units.size() + ")");
        updateModeIcons();

        // The single-unit button appears only for exactly one unit whose config is local; with any
        // other count noUnitsPanel is shown instead.
        if (units.size() == 1 && units.get(0).unitInfo.config.isLocalDevice()) {
            singleUnitButton.setVisibility(View.VISIBLE);
            // The unit counts as configured unless its state, resolved with its read-only flag, is
            // UNIT_UNAUTHENTICATED; the button is enabled only if the unit is also neither locked
            // nor unavailable, and the text colour follows the enabled state.
            boolean configured = UnitState.resolveWithDemand(units.get(0).unitInfo, units.get(0).unitInfo.config.readOnly) != UnitState.UNIT_UNAUTHENTICATED;
            singleUnitButton.setEnabled(units.get(0).locked == false && units.get(0).unavailable == false && configured);
            if (singleUnitButton.isEnabled()) {
                singleUnitText.setTextColor(activity.getResources().getColor(R.color.NW_DARK_BLUE));
            } else {
                singleUnitText.setTextColor(activity.getResources().getColor(R.color.NW_GRAY));
            }
            noUnitsPanel.setVisibility(View.GONE);
        } else {
            singleUnitButton.setVisibility(View.GONE);
            noUnitsPanel.setVisibility(View.VISIBLE);
        }

        // Holiday wins over demand: the first holiday unit shows its banner and skips the demand
        // scan. Each unit before a match sets the banner to gone, so the last write decides; with
        // no units neither loop runs and the banner keeps its previous visibility.
        boolean holidayShown = false;
        for (ClimatePanel climatePanel : units) {
            if (climatePanel.holiday) {
                alertPanel.setVisibility(View.VISIBLE);
                alertIcon.setImageResource(R.drawable.warn_000);
                alertText.setText(R.string.warn_uv_holiday);
                holidayShown = true;
                break;
            } else {
                alertPanel.setVisibility(View.GONE);
            }
        }

        if (!holidayShown) {
            for (ClimatePanel climatePanel : units) {
                if (climatePanel.demandRunning) {
                    alertPanel.setVisibility(View.VISIBLE);
                    alertIcon.setImageResource(R.drawable.warn_005);
                    alertText.setText(R.string.warn_demand_on);
                    break;
                } else {
                    alertPanel.setVisibility(View.GONE);
                }
            }
        }

        // With units, refresh is enabled and the list rebuilt and attached. Callers must have
        // emptied scrollView and listContainer first, as addOrUpdateUnit does through clearViews,
        // because listContainer cannot be added while it still has a parent.
        if (units.size() != 0) {
            // The flag set by the background login is consumed by the first redraw that finds
            // units.
            if (dialogPending) {
                showErrorDialog();
                dialogPending = false;
            }
            if (refreshButton != null) {
                refreshButton.setEnabled(true);
                refreshButton.setImageResource(R.drawable.refresh_003);
            }
            emptyListShown = false;
            rebuildGroups();
            scrollView.addView(listContainer);
        } else {
            showEmptyState();
            boolean sessionAlive = MainActivity.getNetController().isSessionActive();
            final DeviceSlot slot = MainActivity.getNetController().getLoginInfo();
            boolean hasRememberedUnit = (slot != null && slot.enabled);

            // A login is retried in the background only when no session is active and the stored
            // slot is enabled; an active session or a null slot skips it.
            final boolean reg = !sessionAlive && hasRememberedUnit;

            if (reg) {
                getClass().getSimpleName();
                final String name = slot.name;
                final String host = slot.host;
                RegistrationRequests.sendRegistration(name, host, "", null, new ResponseCallback() {
                    @Override
                    public void onSuccess(RequestInfo reqInfo, ResponseEnvelope respEnv) {
                    }

                    @Override
                    public void onFailure(RequestInfo reqInfo, ResponseEnvelope respEnv) {
                        // A demo begun meanwhile keeps its account: in demo mode setLoginInfo would
                        // replace the demo account and the refresh would drop the demo's list.
                        if (respEnv.getStatus() != ResultCode.OK || MainActivity.getNetController().loginOverride.enabled) {
                            return;
                        }
                        // The new token is parsed from the response values and stored with the
                        // slot's name, host and flags; polling then restarts with that stored
                        // login.
                        HashMap<String, String> response = respEnv.getResult().getValues();
                        MainActivity.getNetController().setLoginInfo(name, host, slot.enabled, slot.connected, TokenParser.parseToken(response));
                        MainActivity.getNetController().setRemembered(true);
                        presenter.startRefresh(MainActivity.getNetController().getLoginInfo());
                        // Set on the callback's thread; the next refreshView that finds units
                        // shows the information dialog.
                        dialogPending = true;
                        // The dialog and message are posted to the UI handler so they run on the
                        // UI thread whichever thread delivers the callback.
                        MainActivity.uiHandler.post(new Runnable () {
                            @Override
                            public void run() {
                                activity.showLoadingDialog(true);
                                activity.showErrorMessage(MainActivity.getNetController().getLoginInfo().name);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Posts a non-cancelable information dialog with a single OK button; it is built on the UI
     * thread and skipped if the fragment is no longer added to its activity by then.
     */
    private void showErrorDialog() {
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.dialog_info_title);
                    builder.setMessage(R.string.err_no_groups_due_to_old_units);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            return;
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Lays out listContainer: loose panels first, sorted by display name, then groups in key
     * order. Synchronized with addOrUpdateUnit so a rebuild never interleaves with an update.
     * Example: A (unit name 'Hall'), B (empty unit name, display 'Zed') and C (locked, display
     * 'Alpha') give C, B, then the 'Hall' group holding A.
     */
    private synchronized void rebuildGroups() {
        ungroupedUnits.clear();

        for (ClimatePanel climatePanel : units) {
            // A panel joins a group only if it is selectable, not locked, has no network error and
            // has a non-empty unit name; every other panel is listed on its own.
            if (climatePanel.isSelectable() && !climatePanel.locked && !climatePanel.networkError && !climatePanel.getUnitName().equals("")) {

                // Within a group, items are matched by unitInfo.name: a known item is replaced by
                // the current panel and an unknown one appended; a new unit name starts a new
                // group.
                if (groups.containsKey(climatePanel.getUnitName())) {
                    if (groups.get(climatePanel.getUnitName()).containsItem(climatePanel.unitInfo.name)) {
                        groups.get(climatePanel.getUnitName()).replaceItem(climatePanel);
                    } else {
                        groups.get(climatePanel.getUnitName()).addItem(climatePanel);
                    }
                } else {
                    DevicePanel newGroup = new DevicePanel(climatePanel.getUnitName(), inflater, activity);
                    newGroup.addItem(climatePanel);
                    groups.put(climatePanel.getUnitName(), newGroup);
                }

            } else {
                // Guards against the same panel being listed twice in one rebuild.
                if (!ungroupedUnits.contains(climatePanel)) {
                    ungroupedUnits.add(climatePanel);
                }
            }
        }

        // Sorted by displayName with String.compareTo, which is case-sensitive: 'Zed' comes before
        // 'alpha'.
        Collections.sort(ungroupedUnits, new Comparator() {
            public int compare(Object o1, Object o2) {
                ClimatePanel p1 = (ClimatePanel)o1, p2 = (ClimatePanel)o2;
                return p1.displayName.compareTo(p2.displayName);
            }
        });

        // A view can have only one parent, so each panel is detached from any earlier container
        // before being added.
        for (ClimatePanel climatePanel : ungroupedUnits) {
            climatePanel.detach();
            listContainer.addView(climatePanel.panel);
        }

        for (DevicePanel devicePanel : groups.values()) {
            devicePanel.removeFirstMismatch();
        }

        // Groups left with no items are removed through the iterator, the way a TreeMap values
        // view allows removal while iterating.
        Iterator<DevicePanel> grouped = groups.values().iterator();
        while (grouped.hasNext()) {
            DevicePanel groupElem = grouped.next();
            if (groupElem.items.size() == 0) {
                grouped.remove();
            }
        }

        // Each group's view is detached, rebuilt from its items and appended after the loose
        // panels.
        for (DevicePanel devicePanel : groups.values()) {
            devicePanel.detachView();
            devicePanel.rebuild();
            listContainer.addView(devicePanel.rootView);
        }
    }

    /**
     * Creates or refreshes the panel for one unit, then clears and redraws the whole list.
     * Synchronized with rebuildGroups, so concurrent calls update units one at a time.
     */
    public synchronized void addOrUpdateUnit(HashMap<String, String> basicInfo, HashMap<String, String> controlInfo, HashMap<String, String> timerInfo, DeviceNode unit) {
        boolean unitExists = false;

        if (units.size() > 0) {
            for (ClimatePanel panel : units) {
                try {
                    // Units are matched by name; a panel whose unitInfo or name is null throws, is
                    // caught and skipped. Several panels with the same name are all rebound.
                    if (panel.unitInfo.name.equals(unit.name)) {
                        // A panel still sending a control keeps its state, so data arriving
                        // mid-send does not overwrite the value just set; it still counts as
                        // found.
                        if (!panel.sending) {
                            panel.bind(basicInfo, controlInfo, timerInfo, unit);
                        }
                        unitExists = true;
                    }
                } catch (NullPointerException ignored) {
                }

            }
            // A new unit is added only when no panel matched and fewer than 50 exist; a 51st new
            // unit is dropped, though the redraw below still runs.
            if (unitExists || units.size() >= 50) {
            } else {
                // Before onCreateView there is no activity or inflater, so the call returns
                // without creating a panel and without redrawing.
                if (activity == null) {
                    return;
                }
                ClimatePanel newClimatePanel = new ClimatePanel(inflater, activity);
                newClimatePanel.bind(basicInfo, controlInfo, timerInfo, unit);
                units.add(newClimatePanel);
            }
        } else {
            if (activity == null) {
                return;
            }
            ClimatePanel newClimatePanel = new ClimatePanel(inflater, activity);
            newClimatePanel.bind(basicInfo, controlInfo, timerInfo, unit);
            units.add(newClimatePanel);
        }
        // Clearing first meets refreshView's precondition that listContainer has no parent and no
        // children.
        clearViews();
        refreshView();
    }

    /**
     * Empties both containers; before the view exists the fields are null and the
     * NullPointerException is ignored.
     */
    public void clearViews() {
        try {
            listContainer.removeAllViews();
            scrollView.removeAllViews();
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Polls again at once, as the refresh button does. Before the view exists nothing is done:
     * onCreateView polls anyway.
     */
    public void refresh() {
        if (presenter == null || getView() == null) {
            return;
        }
        activity.setProgressVisible(true);
        // Unlike onCreateView, the demo login override is not consulted here.
        if (MainActivity.getNetController().isSessionActive()) {
            presenter.startRefresh(MainActivity.getNetController().getLoginInfo());
        } else {
            presenter.startRefresh(null);
        }
    }

    /**
     * Empties the list and the count. If countText is still null, the throw comes before
     * units.clear, so units and groups keep their contents.
     */
    public void clearUnits() {
        try {
            clearViews();
            countText.setText("(0)");
            units.clear();
            groups.clear();
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic reload while the screen is hidden. The running discovery is left alone:
        // the next screen has already started its own.
        DeviceSession.getDispatcher().stop();
    }

    /**
     * Unregisters the screen receiver and stops the dispatcher; exceptions, such as unregistering
     * a receiver that was never registered, are ignored. screenReceiver is reset either way, so
     * onResume does not unregister it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            activity.unregisterReceiver(screenReceiver);
            super.onDestroyView();
            DeviceSession.getDispatcher().stop();
            activity.setProgressVisible(false);
        } catch (Exception e) {}
        screenReceiver = null;
        activity.pending = true;
    }

    /**
     * Registers a fresh screen receiver for the close-system-dialogs and screen-off broadcasts;
     * any receiver still held is unregistered first, so this fragment keeps at most one
     * registered.
     */
    public void onResume() {
        super.onResume();
        if (screenReceiver != null) {
            activity.unregisterReceiver(screenReceiver);
        }
        screenReceiver = ScreenStateReceiver.forMode(1);

        closeDialogFilter = new IntentFilter();
        closeDialogFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        closeDialogFilter.addAction("android.intent.action.SCREEN_OFF");

        activity.registerReceiver(screenReceiver, closeDialogFilter);

        // One-shot poll requested through needsRefresh: with a session the loading dialog is shown
        // and the stored login used, otherwise only the progress indicator is shown.
        if (needsRefresh) {
            if (MainActivity.getNetController().isSessionActive()) {
                activity.showLoadingDialog(true);
                presenter.startRefresh(MainActivity.getNetController().getLoginInfo());
            } else {
                activity.setProgressVisible(true);
                presenter.startRefresh(null);
            }
            needsRefresh = false;
        }
    }

    public void syncModeState() {
        // Refresh the icons only when there are units and none of them is still sending
        boolean allSent = false;
        // allSent ends true only if a full pass meets no sending panel: with two panels, the
        // second sending, the first sets it true and the second resets it. An empty list leaves it
        // false.
        for (ClimatePanel climatePanel : units) {
            if (climatePanel.sending) {
                allSent = false;
                break;
            }
            allSent = true;
        }
        if (allSent) {
            updateModeIcons();
        }
    }


    /**
     * Refreshes each group's icons, then sets the two mode icons from all panels. Any unavailable
     * panel shows the pending icon and hides both mode icons with no further change;
     * leftCurrentImageRes and rightCurrentImageRes are updated only on the other paths.
     */
    public void updateModeIcons() {
        for (DevicePanel devicePanel : groups.values()) {
            devicePanel.refreshIcons();
        }

        boolean allPoweredOn = false;
        boolean anyPoweredOn = false;

        for (ClimatePanel panel : units) {
            if (panel.unavailable) {
                pendingIcon.setVisibility(View.VISIBLE);
                firstModeIcon.setVisibility(View.INVISIBLE);
                secondModeIcon.setVisibility(View.INVISIBLE);
                return;
            }
        }

        pendingIcon.setVisibility(View.INVISIBLE);
        firstModeIcon.setVisibility(View.VISIBLE);
        secondModeIcon.setVisibility(View.VISIBLE);

        // allPoweredOn is true only if the list is non-empty and no panel has pendingPower '0';
        // the first '0' ends the scan.
        for (ClimatePanel panel : units) {
            if (panel.pendingPower.equals("0")) {
                allPoweredOn = false;
                break;
            } else {
                allPoweredOn = true;
            }
        }

        // anyPoweredOn is true if at least one panel has pendingPower '1'. Values other than '0'
        // and '1' count toward all-on but not toward any-on.
        for (ClimatePanel panel : units) {
            if (panel.pendingPower.equals("1")) {
                anyPoweredOn = true;
            }
        }
        // Example: pendingPower '1','1','1' gives heat and the default right image; '1','0' gives
        // cool and default; '0','0' or no units gives the default left and the off right image.
        // The current-image fields follow, which the touch listeners and onClick rely on.
        if (allPoweredOn) {
            firstModeIcon.setImageResource(heatLeftImageRes);
            leftCurrentImageRes = heatLeftImageRes;

            secondModeIcon.setImageResource(rightDefaultImageRes);
            rightCurrentImageRes = rightDefaultImageRes;
        } else if (anyPoweredOn) {
            firstModeIcon.setImageResource(coolLeftImageRes);
            leftCurrentImageRes = coolLeftImageRes;

            secondModeIcon.setImageResource(rightDefaultImageRes);
            rightCurrentImageRes = rightDefaultImageRes;
        } else {
            firstModeIcon.setImageResource(leftDefaultImageRes);
            leftCurrentImageRes = leftDefaultImageRes;

            secondModeIcon.setImageResource(rightOffImageRes);
            rightCurrentImageRes = rightOffImageRes;
        }
    }

    /**
     * Called by panels given this fragment as listener. When the count equals the number of units,
     * a thread waits until no panel is sending and then posts PendingUnitsNotifier if any unit is
     * pending. Example: after a confirmed all-on for 3 units, the third completion starts the
     * wait; completions beyond the unit count start nothing.
     */
    @Override
    public void onComplete() {
        pendingCount++;
        if (pendingCount == units.size()) {

            Thread syncTask = new Thread() {
                public void run() {
                    boolean sending = true;
                    // Each pass sets sending from the first sending panel found, or false if none;
                    // the loop still sleeps 100 ms after the last pass and stops at once if the
                    // list has been emptied.
                    while (sending) {
                        for (ClimatePanel panel : units) {
                            if (panel.sending) {
                                sending = true;
                                break;
                            } else {
                                sending = false;
                            }
                        }
                        if (units.size() > 0) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            break;
                        }
                    }
                    if (pendingUnits.size() > 0) {
                        MainActivity.uiHandler.post(new PendingUnitsNotifier(UnitListFragment.this));
                    }
                }
            };
            syncTask.start();
        }
    }

    /**
     * Adds the logo button, which polls again, and the overflow button, which opens a popup of
     * screens; both use touch listeners only for image feedback.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.unit_list_menu, menu);

        final MenuItem logo = menu.findItem(R.id.climateLogo);
        // Both items are ImageButtons taken from the menu's action views; the transparent
        // background leaves only the image visible.
        final ImageButton climateButton = (ImageButton) logo.getActionView();
        climateButton.setImageResource(R.drawable.app_icon);
        climateButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        climateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!ControlUtils.isTouchInside(event, v)) {
                    climateButton.setImageResource(R.drawable.app_icon);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    climateButton.setImageResource(R.drawable.app_icon_touch);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    climateButton.setImageResource(R.drawable.app_icon);
                }
                return false;
            }
        });
        // Progress is shown before the busy check, so it appears even when the tap is ignored
        // because the dispatcher is busy.
        climateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.setProgressVisible(true);
                if (DeviceSession.getDispatcher().isBusy()) {
                    return;
                }
                if (MainActivity.getNetController().isSessionActive()) {
                    presenter.startRefresh(MainActivity.getNetController().getLoginInfo());
                } else {
                    presenter.startRefresh(null);
                }
            }
        });

        final MenuItem overflow = menu.findItem(R.id.overflowMenu);
        refreshButton = (ImageButton) overflow.getActionView();
        // The list may already be empty when the menu is created, so the button's state and image
        // are set from emptyListShown here as well as in showEmptyState and refreshView.
        if (emptyListShown) {
            refreshButton.setEnabled(false);
            refreshButton.setImageResource(R.drawable.refresh_002);
        } else {
            refreshButton.setImageResource(R.drawable.refresh_003);
        }
        refreshButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        refreshButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!ControlUtils.isTouchInside(event, v)) {
                    refreshButton.setImageResource(R.drawable.refresh_003);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    refreshButton.setImageResource(R.drawable.refresh_004);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    refreshButton.setImageResource(R.drawable.refresh_003);
                }
                return false;
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored while the empty-state view is shown, though the button keeps
                // its listener.
                if (!emptyListShown) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), refreshButton);
                    boolean sessionActive = MainActivity.getNetController().isSessionActive();
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    // An active session picks the refresh_popup_menu_many resource, otherwise
                    // refresh_popup_menu.
                    inflater.inflate((sessionActive ? R.menu.refresh_popup_menu_many : R.menu.refresh_popup_menu), popupMenu.getMenu());
                        popupMenu.show();
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                Fragment target = null;
                                // Each item opens a different screen pushed with back navigation;
                                // an unknown id opens nothing but is still reported as handled.
                                switch (item.getItemId()) {
                                    case R.id.refresh:
                                        target = new jp.co.peldarel.wwapp.view.lock.UnitListFragment();
                                        break;
                                    case R.id.addUnit:
                                        target = new jp.co.peldarel.wwapp.view.lock.UnitListFragment2();
                                        break;
                                    case R.id.setup:
                                        target = new UnitListFragment3();
                                        break;
                                    default:
                                        break;
                                }
                                if (target != null) {
                                activity.showFragmentWithBack(target, true);
                                }
                                return true;
                            }
                        });
                }
            }
        });
    }

    /**
     * Handles taps on the single-unit button and the two mode icons; the checks are separate ifs,
     * but a view matches only one of them.
     */
    @Override
    public void onClick(View view) {
        if (view == singleUnitButton) {
            // Reachable only while the button is visible, which refreshView allows only with
            // exactly one unit, so index 0 exists.
            DeviceNode unit = units.get(0).unitInfo;
            if (unit == null) {
                return;
            }
            Fragment fragment;
            // The two wireless module types listed open the settings screen through its factory
            // with the flag true; every other type opens the second settings screen with the unit
            // set on its field.
            switch (unit.config.moduleType) {
                case RealtekWireless:
                case MarvellWireless:
                    fragment = WifiSettingFragment.newInstance(unit, true);
                    break;
                default:
                    fragment = new WifiSettingFragment2();
                    ((WifiSettingFragment2) fragment).unit = units.get(0).unitInfo;
                    break;
            }
            activity.showFragmentWithBack(fragment, true);
        }
        // The all-on tap is ignored while the left icon already shows the heat image, that is,
        // while all units are on.
        if (view == firstModeIcon && (leftCurrentImageRes != heatLeftImageRes)) {
            if (MainActivity.getNetController().isSessionActive()) {

                // With a session the change waits for confirmation; without one it is applied at
                // once and sent one second later.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.confirm_all_on);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        leftCurrentImageRes = heatLeftImageRes;
                        firstModeIcon.setImageResource(heatLeftImageRes);
                        secondModeIcon.setImageResource(rightDefaultImageRes);

                        // pendingUnits and pendingCount are reset before sending, so onComplete
                        // counts this round from zero and the notifier lists only units pending
                        // from it.
                        pendingUnits.clear();
                        pendingCount = 0;
                        for (ClimatePanel panel : units) {
                            // Each panel gets this fragment as listener so its completion raises
                            // pendingCount; its shown state, control send and pendingPower are all
                            // set to on before updateModeIcons reads pendingPower.
                            panel.listener = listener;
                            panel.setPowerState("1");
                            panel.sendControl("1");
                            panel.pendingPower = "1";
                        }
                        for (DevicePanel devicePanel : groups.values()) {
                            devicePanel.setMode("1");
                        }
                        updateModeIcons();
                        // Waits, checking every 100 ms, until no panel is sending or the list is
                        // empty, then posts the notifier if any unit is pending.
                        new Thread() {
                            public void run() {
                                boolean sending = true;
                                while (sending) {
                                    for (ClimatePanel panel : units) {
                                        if (panel.sending) {
                                            sending = true;
                                            break;
                                        } else {
                                            sending = false;
                                        }
                                    }
                                    if (units.size() > 0) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                if (pendingUnits.size() > 0) {
                                    MainActivity.uiHandler.post(new PendingUnitsNotifier(UnitListFragment.this));
                                }
                            }
                        }.start();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
            } else {
                // Cancelling drops any send still scheduled; a new Timer is created below because
                // a cancelled Timer refuses new tasks.
                refreshTimer.cancel();
                leftCurrentImageRes = heatLeftImageRes;
                firstModeIcon.setImageResource(heatLeftImageRes);
                secondModeIcon.setImageResource(rightDefaultImageRes);
                for (ClimatePanel panel : units) {
                    panel.setPowerState("1");
                    panel.pendingPower = "1";
                    // sending is set from getPowerState as read after setPowerState('1'); the task
                    // then sends only to panels whose power state reads '0'.
                    if (panel.getPowerState().equals("0")) {
                        panel.sending = true;
                    } else {
                        panel.sending = false;
                    }
                }
                // Runs on the Timer's thread one second later: clears pendingUnits, sends, then
                // waits on the sending flags as the session path does and posts the notifier if
                // needed.
                TimerTask task = new TimerTask() {
                    public void run() {
                        pendingUnits.clear();
                        for (ClimatePanel panel : units) {
                            if (panel.getPowerState().equals("0")) {
                                panel.sendControl("1");
                            }
                        }
                        boolean sending = true;
                        while (sending) {
                            for (ClimatePanel panel : units) {
                                if (panel.sending) {
                                    sending = true;
                                    break;
                                } else {
                                    sending = false;
                                }
                            }
                            if (units.size() > 0) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                break;
                            }
                        }
                        if (pendingUnits.size() > 0) {
                            MainActivity.uiHandler.post(new PendingUnitsNotifier(UnitListFragment.this));
                        }
                    }
                };
                // Group modes and icons update right away, before the delayed send runs.
                refreshTimer = new Timer();
                refreshTimer.schedule(task, 1000);
                for (DevicePanel devicePanel : groups.values()) {
                    devicePanel.setMode("1");
                }
                updateModeIcons();
            }
        }
        // All-off mirrors all-on: ignored while the right icon already shows off, confirmed when
        // there is a session, delayed one second when there is not.
        if (view == secondModeIcon && (rightCurrentImageRes != rightOffImageRes)) {
            if (MainActivity.getNetController().isSessionActive()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.confirm_all_off);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        rightCurrentImageRes = rightOffImageRes ;
                        firstModeIcon.setImageResource(leftDefaultImageRes);
                        secondModeIcon.setImageResource(rightOffImageRes);
                        pendingUnits.clear();
                        pendingCount = 0;
                        for (ClimatePanel panel : units) {
                            panel.listener = listener;
                            panel.setPowerState("0");
                            panel.sendControl("0");
                            panel.pendingPower = "0";
                        }
                        for (DevicePanel devicePanel : groups.values()) {
                            devicePanel.setMode("0");
                        }
                        updateModeIcons();
                        new Thread() {
                            public void run() {
                                boolean sending = true;
                                while (sending) {
                                    for (ClimatePanel panel : units) {
                                        if (panel.sending) {
                                            sending = true;
                                            break;
                                        } else {
                                            sending = false;
                                        }
                                    }
                                    if (units.size() > 0) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                if (pendingUnits.size() > 0) {
                                    MainActivity.uiHandler.post(new PendingUnitsNotifier(UnitListFragment.this));
                                }
                            }
                        }.start();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
            } else {
                refreshTimer.cancel();
                rightCurrentImageRes = rightOffImageRes;
                firstModeIcon.setImageResource(leftDefaultImageRes);
                secondModeIcon.setImageResource(rightOffImageRes);
                for (ClimatePanel panel : units) {
                    panel.setPowerState("0");
                    panel.pendingPower = "0";
                    // As in all-on, sending follows getPowerState as read after
                    // setPowerState('0'), and the task sends '0' only to panels whose state reads
                    // '1'.
                    if (panel.getPowerState().equals("1")) {
                        panel.sending = true;
                    } else {
                        panel.sending = false;
                    }
                }
                TimerTask task = new TimerTask() {
                    public void run() {
                        pendingUnits.clear();
                        for (ClimatePanel panel : units) {
                            if (panel.getPowerState().equals("1")) {
                                panel.sendControl("0");
                            }
                        }
                        boolean sending = true;
                        while (sending) {
                            for (ClimatePanel panel : units) {
                                if (panel.sending) {
                                    sending = true;
                                    break;
                                } else {
                                    sending = false;
                                }
                            }
                            if (units.size() > 0) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                break;
                            }
                        }
                        if (pendingUnits.size() > 0) {
                            MainActivity.uiHandler.post(new PendingUnitsNotifier(UnitListFragment.this));
                        }
                    }
                };
                refreshTimer = new Timer();
                refreshTimer.schedule(task, 1000);
                for (DevicePanel devicePanel : groups.values()) {
                    devicePanel.setMode("0");
                }
                updateModeIcons();
            }
        }
    }

}
