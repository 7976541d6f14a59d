/*
 * Runs a settings screen that lists the user's units with their holiday state and has one switch
 * that sets holiday on or off for every listed unit at once. loadUnits restarts the session
 * dispatcher, which delivers devices to onReceive; each new device goes through a chain of basic,
 * control, model and sensor info requests, and eligible air conditioners then get a holiday query
 * whose answer becomes a row through addUnitItem. responseCount counts each device once it gets a
 * row or is passed over, and when it reaches devices.size(), which onComplete sets, refreshUnitMap
 * prunes stale rows and onLoadFinished re-enables the switch. The updating flag keeps loads and
 * switch writes from overlapping. Every view change is posted to MainActivity.uiHandler, so it
 * runs there whatever thread calls in, including the Timer thread.
 */
package jp.co.peldarel.wwapp.view.holiday;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.ButtonPanel;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.common.ScreenStateReceiver;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class HolidaySettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, EventListener
{
    /**
     * Set in onCreateView; every outgoing request below is sent only while this is non-null.
     */
    MainActivity activity;
    ButtonPanel unitListView;
    LinearLayout noUnitsLayout;
    ScrollView settingsScroll;
    /**
     * Layout inflater from onCreateView, handed to each UnitListItem when its row is built.
     */
    LayoutInflater inflater;
    /**
     * Vertical container built in code that holds the sorted rows; addUnitItem places it as the
     * content of listScroll.
     */
    private LinearLayout listContainer;
    private ScrollView listScroll;
    SwitchCompat holidaySwitch;
    private TextView emptyText;
    /**
     * Non-null only while a periodic reload is scheduled; startRefreshTimer checks it so at most
     * one timer exists, and stopRefresh sets it back to null so a later start can schedule again.
     */
    private Timer refreshTimer = null;
    private TimerTask refreshTask = null;
    /**
     * Devices already seen in the current load, keyed by name; onReceive uses it to ignore a
     * device that is delivered again, and loadUnits clears it.
     */
    HashMap<String, DeviceNode> devicesById = new HashMap<>();
    /**
     * Rows keyed by device name, so a second row for the same name replaces the first. It is not
     * cleared by loadUnits, so rows from the previous load stay until refreshUnitMap drops names
     * that are no longer listed.
     */
    public HashMap<String, UnitListItem> unitItems = new HashMap<>();
    /**
     * Rows whose holiday write in onCheckedChanged came back with an error status; they are listed
     * in a dialog once all replies are in.
     */
    ArrayList<UnitListItem> failedItems = new ArrayList<>();
    /**
     * True from loadUnits until onLoadFinished, and from a switch change until every write has
     * answered; while set, switch changes, timer reloads and refresh taps are ignored.
     */
    boolean updating = false;
    public boolean visible = false;
    /**
     * Set when onComplete finds no devices; onReceive uses it to undo that layout once a device
     * arrives.
     */
    private boolean noUnits = false;
    /**
     * Set when refreshUnitMap shows the empty text; the next addUnitItem hides the text and shows
     * the switch again.
     */
    private boolean showEmpty = false;
    /**
     * Reset to false by loadUnits and set by HolidayQueryCallback when any unit reports holiday
     * on, so the switch shows on if at least one unit is on.
     */
    boolean holidayOn = false;
    /**
     * Number of holiday writes answered in the current switch change; compared with
     * unitItems.size() to detect the end.
     */
    int completedCount = 0;
    /**
     * Number of devices finished in the current load, whether they got a row or were passed over.
     * Loading is complete when it equals devices.size(); for example, with three devices, two rows
     * added and one unit skipped bring it to 3 and trigger refreshUnitMap.
     */
    int responseCount = 0;
    ArrayList<DeviceNode> devices = new ArrayList<>();
    /**
     * Allows onLoadFinished to start the timer; loadUnits sets it and onPause clears it, so no
     * timer is started while the screen is paused.
     */
    private boolean refreshEnabled = false;
    private ScreenStateReceiver connectionReceiver = null;
    /**
     * When set before onResume, the rows are dropped and a full reload runs once.
     */
    public boolean reloadOnResume = false;

    /**
     * A non-null item is stored by device name and counted as a finished device; null only redraws
     * the current rows, as onCreateView does for rows kept from an earlier view.
     */
    final void addUnitItem(UnitListItem unitListItem)
    {
        if (unitListItem != null)
        {
            unitItems.put(unitListItem.device.name, unitListItem);
            responseCount++;
        }
        // Rows are ordered by unitName, not by map order; for example units named B, A, C are
        // shown A, B, C.
        ArrayList<Map.Entry<String, UnitListItem>> sortedList = new ArrayList<>(unitItems.entrySet());
        if (sortedList.size() != 0)
            Collections.sort(sortedList, new Comparator()
            {
                @Override
                public final int compare(Object o1, Object o2)
                {
                    Map.Entry e1 = (Map.Entry)o1;
                    Map.Entry e2 = (Map.Entry)o2;
                    return ((UnitListItem) e1.getValue()).unitName.compareTo(((UnitListItem) e2.getValue()).unitName);
                }
            });
        // The sorted list is taken on the calling thread and handed to the UI thread by this final
        // copy.
        final ArrayList<Map.Entry<String, UnitListItem>> entries = sortedList;
        MainActivity.uiHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // Reflects holidayOn only once a row exists; the switch listener is detached
                // during a load, so this does not start a write.
                if (unitItems.size() > 0)
                    holidaySwitch.setChecked(holidayOn);

                // Both views are emptied and rebuilt so the order always matches the sorted list.
                listScroll.removeAllViews();
                listContainer.removeAllViews();
                // Undoes the empty state set by refreshUnitMap now that a row exists.
                if (showEmpty)
                {
                    emptyText.setVisibility(View.GONE);
                    holidaySwitch.setVisibility(View.VISIBLE);
                    showEmpty = false;
                }

                for (int i = 0; i < entries.size(); ++i)
                {
                    UnitListItem item = entries.get(i).getValue();
                    // A row view can have only one parent, so it is taken off its old one (for
                    // example a container from an earlier view) before it is added here.
                    ViewGroup parent = (ViewGroup) item.rootView.getParent();
                    if (parent != null)
                        parent.removeView(item.rootView);
                    listContainer.addView(entries.get(i).getValue().rootView);
                }
                try
                {
                    // A ScrollView holds a single child; if adding the container throws
                    // IllegalStateException, the error is ignored and listScroll keeps what it
                    // has.
                    listScroll.addView(listContainer);
                }
                catch (IllegalStateException ignored)
                {
                }
            }
        });
        // Covers the case where the last finished device is the one just added; onComplete makes
        // the same check for the case where the device list arrives last.
        if (devices.size() == responseCount)
            refreshUnitMap();
    }

    /**
     * Starts a fresh load: counters and seen devices are reset while existing rows are kept, and
     * the switch stays disabled and detached until onLoadFinished.
     */
    private void loadUnits()
    {
        devicesById.clear();
        responseCount = 0;
        // Without an active session no login info is passed to the dispatcher.
        DeviceSlot slot = MainActivity.getNetController().isSessionActive() ? MainActivity.getNetController().getLoginInfo() : null;
        holidayOn = false;
        MainActivity.uiHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                holidaySwitch.setEnabled(false);
            }
        });
        updating = true;
        // Detached so that addUnitItem's setChecked during the load cannot fire onCheckedChanged
        // and send writes.
        holidaySwitch.setOnCheckedChangeListener(null);
        refreshEnabled = true;
        // The dispatcher reports back through onReceive for each device and onComplete for the
        // full list.
        DeviceSession.getDispatcher().restart(this, slot);
    }

    // Reloads the unit list every 60 seconds while the screen is shown
    private void startRefreshTimer()
    {
        if (refreshTimer == null)
        {
            refreshTimer = new Timer();
            refreshTask = new TimerTask()
            {
                @Override
                public final void run()
                {
                    // Runs on the Timer thread; a tick during a load or a switch write is skipped,
                    // and the next tick tries again.
                    if (!updating)
                        loadUnits();
                }
            };
            // The first reload runs 60 seconds after scheduling (60 s converted to 60000 ms), then
            // every 60000 ms.
            refreshTimer.schedule(refreshTask, TimeUnit.SECONDS.toMillis(60), 60000);
        }
    }

    /**
     * Called once every listed device is finished. It either shows the empty state or drops rows
     * for devices that are no longer listed, and always ends the load.
     */
    final void refreshUnitMap()
    {
        // Devices exist but none produced a row (for example, none are air conditioners that
        // support holiday), so the empty text replaces the list and the switch is hidden.
        if (devices.size() > 0 && unitItems.size() == 0)
        {
            MainActivity.uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    listScroll.removeAllViews();
                    emptyText.setVisibility(View.VISIBLE);
                    holidaySwitch.setVisibility(View.GONE);
                }
            });

            unitItems.clear();

            showEmpty = true;
        }
        else
        {
            HashMap<String, UnitListItem> updatedMap = new HashMap<>();

            // Keep only the items whose device is still listed
            for (DeviceNode d : devices)
            {
                String name = d.name;
                if (unitItems.containsKey(name))
                    updatedMap.put(name, unitItems.get(name));
            }
            // Names missing from devices are dropped; for example rows A and B with devices [A]
            // leave only A.
            unitItems = updatedMap;
        }

        // Reached on both branches, so the switch is re-enabled whether or not any row exists.
        onLoadFinished();
    }

    /**
     * Ends a load: re-attaches the switch listener, clears updating and, on the UI thread, hides
     * the progress indicator and enables the switch.
     */
    private void onLoadFinished()
    {
        holidaySwitch.setOnCheckedChangeListener(this);
        updating = false;
        MainActivity.uiHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                activity.setProgressVisible(false);
                holidaySwitch.setEnabled(true);
            }
        });
        // The timer is started only while refreshEnabled is set, which loadUnits sets and onPause
        // clears.
        if (refreshEnabled)
            startRefreshTimer();
    }

    /**
     * Cancels and drops the timer so startRefreshTimer can schedule a new one later; it can be
     * called when no timer exists.
     */
    public final void stopRefresh()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTask = null;
    }

    /**
     * Receives one device per call as the first item of the provider; a name already in
     * devicesById is ignored, so each device is processed once per load.
     */
    @Override
    public final void onReceive(InfoProvider infoProvider)
    {
        if (!devicesById.containsKey(((DeviceNode) infoProvider.getItems().get(0)).name))
        {
            devicesById.put(((DeviceNode)infoProvider.getItems().get(0)).name, (DeviceNode)infoProvider.getItems().get(0));
            final DeviceNode node = (DeviceNode)infoProvider.getItems().get(0);
            // Every device starts with a basic info request; its callback decides which of the
            // later requests are still needed.
            Envelope envelope = new ModeHolder();
            envelope.id = RequestMode.BASIC_INFO;
            envelope.callback = new ResponseCallback()
            {
                @Override
                public final void onSuccess(RequestInfo request, ResponseEnvelope response)
                {
                    ResultCode resultCode = response.getStatus();
                    if (resultCode == ResultCode.OK)
                    {
                        // Fetch whatever info is still missing, one request at a time
                        if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKControlInfo) == null)
                        {
                            Envelope envelope = new ModeHolder();
                            envelope.id = RequestMode.CONTROL_INFO;
                            envelope.callback = new ControlInfoCallback(HolidaySettingFragment.this, node);
                            if (activity != null)
                                DeviceSession.getTransport().handleRequest(node, envelope);
                            return;
                        }

                        if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKModelInfo) == null)
                        {
                            Envelope envelope = new ModeHolder();
                            envelope.id = RequestMode.MODEL_INFO;
                            envelope.callback = new ModelInfoCallback(HolidaySettingFragment.this, node);
                            if (activity != null)
                                DeviceSession.getTransport().handleRequest(node, envelope);
                            return;
                        }

                        if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKSensorInfo) == null)
                        {
                            Envelope envelope = new ModeHolder();
                            envelope.id = RequestMode.SENSOR_INFO;
                            envelope.callback = new SensorInfoCallback(HolidaySettingFragment.this, node);
                            if (activity != null)
                                DeviceSession.getTransport().handleRequest(node, envelope);
                            return;
                        }

                        // Once all info is present, the row is built from the stored basic info
                        // values for the device.
                        UnitListItem unitListItem = new UnitListItem(inflater, activity, DeviceSession.getListenerRegistry().findListener(node, MessageType.DKBasicInfo).getValues(), node);

                        DeviceType type = unitListItem.device.config.address.category;
                        boolean skipHolidayCheck;
                        // Only air conditioners can be queried for holiday; any other type is
                        // counted as finished without a row.
                        if (type == DeviceType.Aircon)
                        {
                            // A unit in any of these error, lock or update states is skipped, and
                            // any other state allows the query.
                            switch (UnitState.resolveWithDemand(unitListItem.device, unitListItem.device.config.readOnly))
                            {
                                case NETWORK_ERROR:
                                case UNIT_LOCKED:
                                case FW_UPDATE:
                                case UNIT_ERROR:
                                case COM_ERROR:
                                    skipHolidayCheck = true;
                                    break;
                                default:
                                    skipHolidayCheck = false;
                            }
                        }
                        else
                            skipHolidayCheck = true;

                        if (!skipHolidayCheck)
                        {
                            // The capability of the device's first endpoint decides support: only
                            // when it has the en_hol key is the holiday state queried, and
                            // HolidayQueryCallback then adds the row.
                            DeviceCapability cap = (DeviceCapability) DeviceSession.getEventBus().load(node.endpoints.get(0));
                            if(cap.values.containsKey("en_hol"))
                            {
                                Envelope request2 = new ModeHolder();
                                request2.id = RequestMode.HOLIDAY;
                                request2.callback = new HolidayQueryCallback(HolidaySettingFragment.this, unitListItem);
                                if (activity != null)
                                    DeviceSession.getTransport().handleRequest(unitListItem.device, request2);
                            }
                            else
                            {
                                node.endpoints.get(0);
                                // An air conditioner without the en_hol capability is finished
                                // without a row.
                                responseCount++;
                                if (devices.size() == responseCount)
                                    refreshUnitMap();
                            }
                        }
                        else
                        {
                            node.endpoints.get(0);
                            // A skipped unit is finished here without a row.
                            responseCount++;
                            if (devices.size() == responseCount)
                                refreshUnitMap();
                        }
                    }
                    else if (resultCode == ResultCode.TRUST_NG)
                        MainActivity.uiHandler.post(new TrustErrorRunnable(HolidaySettingFragment.this));
                    else if (resultCode == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG)
                        DialogManager.getInstance().showDeferredDialog();
                    else
                    {
                        node.endpoints.get(0);
                        // Any other status counts the device as finished with no row.
                        responseCount++;
                        if (devices.size() == responseCount)
                            refreshUnitMap();
                    }
                }

                @Override
                public final void onFailure(RequestInfo request, ResponseEnvelope response) {}
            };
            // The basic info request is sent only while the fragment has an activity.
            if (activity != null)
                DeviceSession.getTransport().handleRequest(node, envelope);
        }

        // A device arrived after onComplete had shown the no-units layout, so this reverses it:
        // the scroll views are emptied, settingsScroll is hidden and noUnitsLayout is shown.
        if (devicesById.size() > 0 && noUnits)
            MainActivity.uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    listScroll.removeAllViews();
                    settingsScroll.removeAllViews();
                    settingsScroll.setVisibility(View.GONE);
                    noUnitsLayout.setVisibility(View.VISIBLE);
                    noUnits = false;
                }
            });
    }

    /**
     * Receives the full device list, which sets the target for responseCount; an EXPIRE or
     * ACCOUNT_NG store shows the deferred dialog and returns before onLoadFinished, so the switch
     * stays disabled.
     */
    @Override
    public final void onComplete(InfoProvider infoProvider)
    {
        devices = infoProvider.getItems();
        if (infoProvider.getStore() == ResultCode.EXPIRE || infoProvider.getStore() == ResultCode.ACCOUNT_NG)
        {
            DialogManager.getInstance().showDeferredDialog();
            return;
        }

        // With no devices there are no rows to wait for, so the ButtonPanel view is shown in
        // settingsScroll, noUnits is set for onReceive, and the load ends at once.
        if (devices.size() == 0)
        {
            if (infoProvider.getItems().size() == 0)
            {
                unitItems.clear();
                noUnits = true;
                MainActivity.uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        noUnitsLayout.setVisibility(View.GONE);
                        settingsScroll.setVisibility(View.VISIBLE);
                        settingsScroll.addView(unitListView.getView());
                    }
                });
                onLoadFinished();
            }
            return;
        }
        // Covers the case where every device finished before this list arrived; otherwise the last
        // device callback triggers refreshUnitMap.
        if (devices.size() == responseCount)
            refreshUnitMap();
    }

    /**
     * Sends the new holiday value to every row's unit, then collects replies until their count
     * equals unitItems.size(); ignored while a load or an earlier write is running.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
    {
        if (updating)
            return;
        updating = true;
        activity.setProgressVisible(true);
        // Counters and the failure list are reset for this round.
        completedCount = 0;
        if (failedItems.size() > 0)
            failedItems.clear();
        for (final UnitListItem item : unitItems.values())
        {
            HashMap<String, String> message = new HashMap<>();
            // The value is "1" for on and "0" for off, under the same en_hol key the holiday query
            // reads.
            message.put("en_hol", isChecked ? "1" : "0");
            Envelope envelope = new ModeHolder();
            envelope.id = RequestMode.HOLIDAY;
            envelope.callback = new ResponseCallback()
            {
                @Override
                public final void onSuccess(RequestInfo request, ResponseEnvelope response)
                {
                }

                @Override
                public final void onFailure(RequestInfo request, ResponseEnvelope response)
                {
                    // Each reply's status is read here and counted in completedCount; onSuccess
                    // does nothing.
                    ResultCode result = response.getStatus();
                    completedCount++;
                    // On OK the row's checkbox follows the new switch value.
                    if (result == ResultCode.OK)
                        MainActivity.uiHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                item.setCheckboxVisible(isChecked);
                            }
                        });
                    else if (result == ResultCode.TRUST_NG)
                        MainActivity.uiHandler.post(new TrustErrorRunnable(HolidaySettingFragment.this));
                    else if (result == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG)
                    {
                        DialogManager.getInstance().showDeferredDialog();
                        return;
                    }
                    else
                        failedItems.add(item);
                    // The round ends when every row has answered; for example, with three units
                    // and one error, the third reply makes completedCount 3, progress is hidden,
                    // and the one failed name is shown.
                    if (completedCount == unitItems.size())
                    {
                        MainActivity.uiHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                activity.setProgressVisible(false);
                            }
                        });
                        updating = false;
                        // List the failed units and put the switch back without firing the listener
                        if (failedItems.size() > 0)
                            MainActivity.uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    StringBuffer message = new StringBuffer();
                                    for (UnitListItem unit : failedItems)
                                    {
                                        message.append(unit.unitName);
                                        message.append("\n");
                                        // Failed rows are shown unchecked.
                                        unit.setCheckboxVisible(false);
                                    }
                                    DialogManager.getInstance().showMessageDialog(
                                            0, message.toString());
                                    holidaySwitch.setOnCheckedChangeListener(null);
                                    // The switch is flipped back with its listener detached, so
                                    // the revert does not send another round of writes.
                                    holidaySwitch.setChecked(!holidaySwitch.isChecked());
                                    holidaySwitch.setOnCheckedChangeListener(HolidaySettingFragment.this);
                                }
                            });
                    }
                }
            };
            Message2 request = new Message2();
            request.setType(MessageType.DKHolidaySetting);
            request.setValues(message);
            envelope.result = request;
            if (activity != null)
                DeviceSession.getTransport().handleRequestRetry(item.device, envelope);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds a refresh button whose image changes while it is pressed.
        inflater.inflate(R.menu.refresh_menu, menu);
        final ImageButton button = (ImageButton) menu.findItem(R.id.menuRefresh).getActionView();
        button.setImageResource(R.drawable.btn_refresh_no);
        button.setBackgroundColor(Color.argb(0, 0, 0, 0));
        button.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public final boolean onTouch(View v, MotionEvent event)
            {
                // A finger moved outside the button restores the unpressed image.
                if (!ControlUtils.isTouchInside(event, v))
                    button.setImageResource(R.drawable.btn_refresh_no);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    button.setImageResource(R.drawable.btn_refresh_yes);
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    button.setImageResource(R.drawable.btn_refresh_no);
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // Progress is shown on every tap, but the reload runs only when no load or write
                // is in progress; the running timer is stopped first, and onLoadFinished starts a
                // new one.
                activity.setProgressVisible(true);
                if (!updating)
                {
                    stopRefresh();
                    loadUnits();
                }
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (MainActivity) getActivity();
        inflater = layoutInflater;
        View rootView = layoutInflater.inflate(R.layout.consent_holiday, container, false);
        visible = true;

        // The row container is created in code, not taken from the layout.
        listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        noUnitsLayout = (LinearLayout) rootView.findViewById(R.id.noUnitsLayout);

        listScroll = (ScrollView) rootView.findViewById(R.id.holidayListScroll);
        settingsScroll = (ScrollView) rootView.findViewById(R.id.settingsScroll);
        // settingsScroll is shown only when onComplete finds no devices.
        settingsScroll.setVisibility(View.GONE);
        holidaySwitch = (SwitchCompat) rootView.findViewById(R.id.holidaySwitch);

        emptyText = (TextView) rootView.findViewById(R.id.noUnitsView);

        unitListView = new ButtonPanel(activity, inflater, container);

        // Rows from an earlier view are redrawn into the new views, and their old parents are
        // removed in addUnitItem.
        if (unitItems.size() != 0)
            addUnitItem(null);

        activity.setProgressVisible(true);

        loadUnits();

        activity.setTitleAndNavMode(getString(R.string.settings), 1);
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        try
        {
            stopRefresh();
            // Marks the screen as no longer shown.
            visible = false;
            activity.setProgressVisible(false);
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Cleared before stopping so a load that finishes while paused does not start the timer
        // again.
        refreshEnabled = false;
        stopRefresh();
        // Each resume registers a new receiver, so each pause unregisters it.
        activity.unregisterReceiver(connectionReceiver);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        connectionReceiver = ScreenStateReceiver.forMode(5);
        IntentFilter filt = new IntentFilter();
        filt.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filt.addAction(Intent.ACTION_SCREEN_OFF);
        activity.registerReceiver(connectionReceiver, filt);
        if (reloadOnResume)
        {
            // The rows are cleared so the reload rebuilds the whole list.
            unitItems.clear();
            loadUnits();
            reloadOnResume = false;
        }
    }

    /**
     * Handles the holiday query for one row: OK sets the row's state and adds it, while errors
     * follow the same rules as the info callbacks.
     */
    static final class HolidayQueryCallback implements ResponseCallback
    {
        final HolidaySettingFragment fragment;
        final UnitListItem item;

        HolidayQueryCallback(HolidaySettingFragment holidaysettingfragment, UnitListItem unitlistitem)
        {
            fragment = holidaysettingfragment;
            item = unitlistitem;
        }

        @Override
        public final void onSuccess(RequestInfo request, ResponseEnvelope response)
        {
            ResultCode result = response.getStatus();
            if (result == ResultCode.OK)
            {
                // Only the exact value "1" means on; a missing or other value leaves the row off.
                if (response.getResult().getValues().get("en_hol") != null && response.getResult().getValues().get("en_hol").equals("1"))
                {
                    item.selected = true;
                    item.setCheckboxVisible(true);
                    // Any unit that is on turns the switch on when the rows are drawn.
                    fragment.holidayOn = true;
                }
                else
                {
                    item.selected = false;
                    item.setCheckboxVisible(false);
                }
                // Non-OK statuses never reach this call: such a unit gets no row and is counted
                // below.
                fragment.addUnitItem(item);
            }
            else if (result == ResultCode.TRUST_NG)
                MainActivity.uiHandler.post(new TrustErrorRunnable(fragment));
            else if (result == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG)
                DialogManager.getInstance().showDeferredDialog();
            else
            {
                // A non-OK status other than trust or account errors counts the device as finished
                // with no row.
                fragment.responseCount++;
                if (fragment.devices.size() == fragment.responseCount)
                    fragment.refreshUnitMap();
            }
        }

        @Override
        public final void onFailure(RequestInfo request, ResponseEnvelope response) {}
    }

    /**
     * Posted to the UI handler on a TRUST_NG status to show the logout dialog.
     */
    static final class TrustErrorRunnable implements Runnable
    {
        final HolidaySettingFragment fragment;

        TrustErrorRunnable(HolidaySettingFragment holidaysettingfragment)
        {
            fragment = holidaysettingfragment;
        }

        @Override
        public final void run()
        {
            DialogManager.getInstance().showLogoutDialog(2);
        }
    }

    /**
     * Callback for a control info request. TRUST_NG posts the logout dialog, and EXPIRE or ACCOUNT_NG
     * show the deferred dialog. OK continues the chain; any other error counts the device and stops.
     */
    static final class ControlInfoCallback implements ResponseCallback
    {
        /**
         * Fragment whose counters and rows the chain updates.
         */
        final HolidaySettingFragment fragment;
        /**
         * Device this request chain is for; each follow-up callback is created with the same node.
         */
        final DeviceNode node;

        ControlInfoCallback(HolidaySettingFragment holidaysettingfragment, DeviceNode devicenode)
        {
            fragment = holidaysettingfragment;
            node = devicenode;
        }

        @Override
        public final void onSuccess(RequestInfo request, ResponseEnvelope response)
        {
            ResultCode result = response.getStatus();
            if (result == ResultCode.TRUST_NG)
            {
                MainActivity.uiHandler.post(new TrustErrorRunnable(fragment));
                return;
            }
            if (result == ResultCode.OK)
            {
                // Checks the registry in the same order as onReceive: control, model, sensor. The
                // first missing type is requested again, so a control info reply that left nothing
                // in the registry leads to another control request.
                if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKControlInfo) == null)
                {
                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.CONTROL_INFO;
                    envelope.callback = new ControlInfoCallback(fragment, node);
                    if (fragment.activity != null)
                        DeviceSession.getTransport().handleRequest(node, envelope);
                    return;
                }

                if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKModelInfo) == null)
                {
                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.MODEL_INFO;
                    envelope.callback = new ModelInfoCallback(fragment, node);
                    if (fragment.activity != null)
                        DeviceSession.getTransport().handleRequest(node, envelope);
                    return;
                }

                if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKSensorInfo) == null)
                {
                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.SENSOR_INFO;
                    envelope.callback = new SensorInfoCallback(fragment, node);
                    if (fragment.activity != null)
                        DeviceSession.getTransport().handleRequest(node, envelope);
                    return;
                }

                // All three types are present, so the row is built from the stored basic info.
                UnitListItem unitListItem = new UnitListItem(fragment.inflater, fragment.activity, DeviceSession.getListenerRegistry().findListener(node, MessageType.DKBasicInfo).getValues(), node);

                DeviceType type = unitListItem.device.config.address.category;
                boolean skipHolidayCheck;
                // Same eligibility as onReceive: only air conditioners that are not in an error,
                // lock or update state are queried.
                if (type == DeviceType.Aircon)
                {
                    switch (UnitState.resolveWithDemand(unitListItem.device, unitListItem.device.config.readOnly))
                    {
                        case NETWORK_ERROR:
                        case UNIT_LOCKED:
                        case FW_UPDATE:
                        case UNIT_ERROR:
                        case COM_ERROR:
                            skipHolidayCheck = true;
                            break;
                        default:
                            skipHolidayCheck = false;
                    }
                }
                else
                    skipHolidayCheck = true;

                if (!skipHolidayCheck)
                {
                    // Only a first endpoint whose capability has en_hol gets a holiday query.
                    DeviceCapability cap = (DeviceCapability) DeviceSession.getEventBus().load(node.endpoints.get(0));
                    if(cap.values.containsKey("en_hol"))
                    {
                        Envelope request2 = new ModeHolder();
                        request2.id = RequestMode.HOLIDAY;
                        request2.callback = new HolidayQueryCallback(fragment, unitListItem);
                        if (fragment.activity != null)
                            DeviceSession.getTransport().handleRequest(unitListItem.device, request2);
                    }
                    else
                    {
                        node.endpoints.get(0);
                        // An air conditioner without en_hol support is finished without a row.
                        fragment.responseCount++;
                        if (fragment.devices.size() == fragment.responseCount)
                            fragment.refreshUnitMap();
                    }
                }
                else
                {
                    node.endpoints.get(0);
                    // A skipped unit is finished without a row.
                    fragment.responseCount++;
                    if (fragment.devices.size() == fragment.responseCount)
                        fragment.refreshUnitMap();
                }
            }
            else if (result == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG)
                DialogManager.getInstance().showDeferredDialog();
            else
            {
                // Any other error status counts the device as finished with no row.
                fragment.responseCount++;
                if (fragment.devices.size() == fragment.responseCount)
                    fragment.refreshUnitMap();
            }
        }

        @Override
        public final void onFailure(RequestInfo request, ResponseEnvelope response)
        {
        }
    }

    /**
     * Handles a model info reply; OK runs the same registry checks as the other callbacks, and
     * errors follow the same rules as ControlInfoCallback.
     */
    static final class ModelInfoCallback implements ResponseCallback
    {
        final HolidaySettingFragment fragment;
        final DeviceNode node;

        ModelInfoCallback(HolidaySettingFragment holidaysettingfragment, DeviceNode devicenode)
        {
            fragment = holidaysettingfragment;
            node = devicenode;
        }

        @Override
        public final void onSuccess(RequestInfo request, ResponseEnvelope response)
        {
            ResultCode result = response.getStatus();
            if (result == ResultCode.OK)
            {
                // The registry is checked in the order control, model, sensor, and the first
                // missing type is requested next.
                if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKControlInfo) == null)
                {
                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.CONTROL_INFO;
                    envelope.callback = new ControlInfoCallback(fragment, node);
                    if (fragment.activity != null)
                        DeviceSession.getTransport().handleRequest(node, envelope);
                    return;
                }

                if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKModelInfo) == null)
                {
                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.MODEL_INFO;
                    envelope.callback = new ModelInfoCallback(fragment, node);
                    if (fragment.activity != null)
                        DeviceSession.getTransport().handleRequest(node, envelope);
                    return;
                }

                if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKSensorInfo) == null)
                {
                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.SENSOR_INFO;
                    envelope.callback = new SensorInfoCallback(fragment, node);
                    if (fragment.activity != null)
                        DeviceSession.getTransport().handleRequest(node, envelope);
                    return;
                }

                // All three types are present, so the row is built from the stored basic info.
                UnitListItem unitListItem = new UnitListItem(fragment.inflater, fragment.activity, DeviceSession.getListenerRegistry().findListener(node, MessageType.DKBasicInfo).getValues(), node);

                DeviceType type = unitListItem.device.config.address.category;
                boolean skipHolidayCheck;
                // Only air conditioners outside the listed error, lock and update states are
                // queried for holiday.
                if (type == DeviceType.Aircon)
                {
                    switch (UnitState.resolveWithDemand(unitListItem.device, unitListItem.device.config.readOnly))
                    {
                        case NETWORK_ERROR:
                        case UNIT_LOCKED:
                        case FW_UPDATE:
                        case UNIT_ERROR:
                        case COM_ERROR:
                            skipHolidayCheck = true;
                            break;
                        default:
                            skipHolidayCheck = false;
                    }
                }
                else
                    skipHolidayCheck = true;

                if (!skipHolidayCheck)
                {
                    // The capability of the first endpoint decides whether the unit supports
                    // holiday.
                    DeviceCapability cap = (DeviceCapability) DeviceSession.getEventBus().load(node.endpoints.get(0));
                    if(cap.values.containsKey("en_hol"))
                    {
                        Envelope request2 = new ModeHolder();
                        request2.id = RequestMode.HOLIDAY;
                        request2.callback = new HolidayQueryCallback(fragment, unitListItem);
                        if (fragment.activity != null)
                            DeviceSession.getTransport().handleRequest(unitListItem.device, request2);
                    }
                    else
                    {
                        node.endpoints.get(0);
                        // An air conditioner without en_hol support is finished without a row.
                        fragment.responseCount++;
                        if (fragment.devices.size() == fragment.responseCount)
                            fragment.refreshUnitMap();
                    }
                }
                else
                {
                    node.endpoints.get(0);
                    // A skipped unit is finished without a row.
                    fragment.responseCount++;
                    if (fragment.devices.size() == fragment.responseCount)
                        fragment.refreshUnitMap();
                }
            }
            else if (result == ResultCode.TRUST_NG)
                MainActivity.uiHandler.post(new TrustErrorRunnable(fragment));
            else if (result == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG)
                DialogManager.getInstance().showDeferredDialog();
            else
            {
                // Any other status counts the device as finished with no row.
                fragment.responseCount++;
                if (fragment.devices.size() == fragment.responseCount)
                    fragment.refreshUnitMap();
            }
        }

        @Override
        public final void onFailure(RequestInfo request, ResponseEnvelope response)
        {
        }
    }

    /**
     * Handles a sensor info reply; it is often the last link, after which the row is built and the
     * holiday query may follow.
     */
    static final class SensorInfoCallback implements ResponseCallback
    {
        final HolidaySettingFragment fragment;
        final DeviceNode node;

        SensorInfoCallback(HolidaySettingFragment holidaysettingfragment, DeviceNode devicenode)
        {
            fragment = holidaysettingfragment;
            node = devicenode;
        }

        @Override
        public final void onSuccess(RequestInfo request, ResponseEnvelope response)
        {
            ResultCode result = response.getStatus();
            // TRUST_NG, EXPIRE and ACCOUNT_NG stop the chain without counting the device. Any other
            // error counts the device and stops; OK continues it.
            if (result == ResultCode.TRUST_NG)
            {
                MainActivity.uiHandler.post(new TrustErrorRunnable(fragment));
                return;
            }
            if (result == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG)
            {
                DialogManager.getInstance().showDeferredDialog();
                return;
            }
            if (result != ResultCode.OK)
            {
                // A failed sensor request still finishes the device, so the load can complete
                // without it.
                fragment.responseCount++;
                if (fragment.devices.size() == fragment.responseCount)
                    fragment.refreshUnitMap();
                return;
            }
            // The registry is checked in the order control, model, sensor; any type still missing
            // is requested before the row is built.
            if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKControlInfo) == null)
            {
                Envelope envelope = new ModeHolder();
                envelope.id = RequestMode.CONTROL_INFO;
                envelope.callback = new ControlInfoCallback(fragment, node);
                if (fragment.activity != null)
                    DeviceSession.getTransport().handleRequest(node, envelope);
                return;
            }

            if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKModelInfo) == null)
            {
                Envelope envelope = new ModeHolder();
                envelope.id = RequestMode.MODEL_INFO;
                envelope.callback = new ModelInfoCallback(fragment, node);
                if (fragment.activity != null)
                    DeviceSession.getTransport().handleRequest(node, envelope);
                return;
            }

            if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKSensorInfo) == null)
            {
                Envelope envelope = new ModeHolder();
                envelope.id = RequestMode.SENSOR_INFO;
                envelope.callback = new SensorInfoCallback(fragment, node);
                if (fragment.activity != null)
                    DeviceSession.getTransport().handleRequest(node, envelope);
                return;
            }

            // All three types are present, so the row is built from the stored basic info.
            UnitListItem unitListItem = new UnitListItem(fragment.inflater, fragment.activity, DeviceSession.getListenerRegistry().findListener(node, MessageType.DKBasicInfo).getValues(), node);

            DeviceType type = unitListItem.device.config.address.category;
            boolean skipHolidayCheck;
            // Only air conditioners outside the listed error, lock and update states are queried
            // for holiday.
            if (type == DeviceType.Aircon)
            {
                switch (UnitState.resolveWithDemand(unitListItem.device, unitListItem.device.config.readOnly))
                {
                    case NETWORK_ERROR:
                    case UNIT_LOCKED:
                    case FW_UPDATE:
                    case UNIT_ERROR:
                    case COM_ERROR:
                        skipHolidayCheck = true;
                        break;
                    default:
                        skipHolidayCheck = false;
                }
            }
            else
                skipHolidayCheck = true;

            if (!skipHolidayCheck)
            {
                // The capability of the first endpoint must have en_hol before the holiday query
                // is sent.
                DeviceCapability cap = (DeviceCapability) DeviceSession.getEventBus().load(node.endpoints.get(0));
                if(cap.values.containsKey("en_hol"))
                {
                    Envelope request2 = new ModeHolder();
                    request2.id = RequestMode.HOLIDAY;
                    request2.callback = new HolidayQueryCallback(fragment, unitListItem);
                    if (fragment.activity != null)
                        DeviceSession.getTransport().handleRequest(unitListItem.device, request2);
                }
                else
                {
                    node.endpoints.get(0);
                    // An air conditioner without en_hol support is finished without a row.
                    fragment.responseCount++;
                    if (fragment.devices.size() == fragment.responseCount)
                        fragment.refreshUnitMap();
                }
            }
            else
            {
                node.endpoints.get(0);
                // A skipped unit is finished without a row.
                fragment.responseCount++;
                if (fragment.devices.size() == fragment.responseCount)
                    fragment.refreshUnitMap();
            }
        }

        @Override
        public final void onFailure(RequestInfo request, ResponseEnvelope response)
        {
        }
    }
}
