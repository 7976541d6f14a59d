/*
 * Builds the consumption screen's unit list from the units the session dispatcher reports to this
 * fragment as its EventListener. onCreateView, the refresh button, the one-minute timer and a
 * resume with requiresReload each reset hasAlert, retried and errorUnits, then call restart. For
 * each unit passed to onReceive, loadNodeState chains info requests until basic info arrives, and
 * refreshUnitList then stores a UnitItem under the unit's name and redraws the sorted list on the
 * UI thread. onComplete drops stored items whose names are no longer reported, shows an empty
 * panel when nothing is reported, and starts the timer.
 */
package jp.co.peldarel.wwapp.view.consumption;

import android.app.Fragment;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.ButtonPanel;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.common.ScreenStateReceiver;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class ConsumptionFragment2 extends Fragment implements EventListener {
    
    private LayoutInflater inflater;
    private FrameLayout overlayLayout;
    private ScrollView scrollView;
    private LinearLayout unitContainer;
    private TextView headerText;
    private ImageView alertIcon;
    private ButtonPanel emptyState;
    MainActivity activity;
    private final String tag = getClass().getName();
    /**
     * Set when any listed item has hasError; refreshUnitList never clears it, so the red header
     * icon stays until a reload resets the flag.
     */
    boolean hasAlert = false;
    /**
     * One flag for the whole fragment, not one per unit, so each reload cycle allows a single
     * extra model-info request in total.
     */
    boolean retried = false;
    /**
     * True from onCreateView until onDestroyView; onComplete starts the refresh timer only while
     * it is true.
     */
    public boolean visible;

    /**
     * Keyed by DeviceNode.name, so a later item for the same name replaces the earlier one;
     * onComplete swaps in a pruned map.
     */
    public HashMap<String, UnitItem> unitItems = new HashMap();
    /**
     * Holds units whose rows set needsSetup, with no duplicates; the overlay click hands this same
     * list object to MultiUnitConsumptionView.
     */
    ArrayList<DeviceNode> errorUnits = new ArrayList();

    DeviceSlot selectedDevice;
    private Timer refreshTimer;
    private TimerTask refreshTask;

    /**
     * Read and cleared by onResume, which reloads the list when it is set.
     */
    public boolean requiresReload;

    private IntentFilter receiverFilter;
    private ScreenStateReceiver dialogReceiver;

    /**
     * Sends a MODEL_INFO request; a success that is not a session error goes back into
     * loadNodeState, which moves on to the next missing block.
     */
    void requestUnit(final DeviceNode nextUnit) {
        Envelope req = new ModeHolder();
        req.id = RequestMode.MODEL_INFO;

        req.callback = new ResponseCallback() {
            @Override
            public void onSuccess(RequestInfo req2, ResponseEnvelope response) {
                ResultCode code = response.getStatus();
                // TRUST_NG posts the logout dialog to the UI thread and the expiry or account
                // codes show the deferred dialog; either way this unit's chain ends here and the
                // unit is not listed.
                if (code == ResultCode.TRUST_NG) {
                    MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.getInstance().showLogoutDialog(2);
                        }
                    });
                    return;
                } else if (code == ResultCode.EXPIRE || code == ResultCode.ACCOUNT_NG) {
                    DialogManager.getInstance().showDeferredDialog();
                    return;
                }
                loadNodeState(nextUnit);
            }
            @Override
            public void onFailure(RequestInfo req2, ResponseEnvelope response) { }
        };

        // activity is null until onCreateView has run; in that case no request is sent and the
        // callback never fires.
        if (activity != null) {
            DeviceSession.getTransport().handleRequest(nextUnit, req);
        }
    }

    // Requests each missing info block of the unit in turn, then its basic info, before it is listed.
    private void loadNodeState(final DeviceNode unit) {
        // Checks run in order: control, model, sensor, then basic info. Each info request returns
        // right after sending, and its success re-enters this method. So a unit has at most one
        // request in flight, and each call fills the next gap.
        if (DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKControlInfo) == null) {
            Envelope req = new ModeHolder();
            req.id = RequestMode.CONTROL_INFO;

            req.callback = new ResponseCallback() {
                @Override
                public void onSuccess(RequestInfo req2, ResponseEnvelope response) {
                    ResultCode code = response.getStatus();
                    if (code == ResultCode.TRUST_NG) {
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().showLogoutDialog(2);
                            }
                        });
                        return;
                    } else if (code == ResultCode.EXPIRE || code == ResultCode.ACCOUNT_NG) {
                        DialogManager.getInstance().showDeferredDialog();
                        return;
                    }
                    // Re-entering rechecks from the start, so the next call finds control info
                    // present and moves on to model info.
                    loadNodeState(unit);
                }
                @Override
                public void onFailure(RequestInfo req2, ResponseEnvelope response) { }
            };

            if (activity != null) {
                DeviceSession.getTransport().handleRequest(unit, req);
            }
            return;
        }

        if (DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKModelInfo) == null) {
            requestUnit(unit);
            return;
        }

        if (DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKSensorInfo) == null) {
            Envelope req = new ModeHolder();
            req.id = RequestMode.SENSOR_INFO;

            req.callback = new ResponseCallback() {
                @Override
                public void onSuccess(RequestInfo req2, ResponseEnvelope response) {
                    ResultCode code = response.getStatus();
                    if (code == ResultCode.TRUST_NG) {
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().showLogoutDialog(2);
                            }
                        });
                        return;
                    } else if (code == ResultCode.EXPIRE || code == ResultCode.ACCOUNT_NG) {
                        DialogManager.getInstance().showDeferredDialog();
                        return;
                    }
                    loadNodeState(unit);
                }
                @Override
                public void onFailure(RequestInfo req2, ResponseEnvelope response) { }
            };

            if (activity != null) {
                DeviceSession.getTransport().handleRequest(unit, req);
            }
            return;
        }

        // Model info with at most one entry is requested again once.
        if (DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKModelInfo).getValues().size() <= 1 && !retried) {
            retried = true;
            requestUnit(unit);
            return;
        }

        // All three info blocks are present; a successful basic info reply adds this unit to the list.
        Envelope req = new ModeHolder();
        req.id = RequestMode.BASIC_INFO;

        req.callback = new ResponseCallback() {
            @Override
            public void onSuccess(RequestInfo req, ResponseEnvelope response) {
                ResultCode code = response.getStatus();
                if (code == ResultCode.TRUST_NG) {
                    MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.getInstance().showLogoutDialog(2);
                        }
                    });
                    return;
                } else if (code == ResultCode.EXPIRE || code == ResultCode.ACCOUNT_NG) {
                    DialogManager.getInstance().showDeferredDialog();
                    return;
                }

                // Only this path adds a unit to the list; each unit whose chain reaches a
                // successful basic info reply gets its row here.
                refreshUnitList(unit);
            }
            @Override
            public void onFailure(RequestInfo req, ResponseEnvelope cd) { }
        };

        if (activity != null) {
            DeviceSession.getTransport().handleRequest(unit, req);
        }
    }

    /**
     * Called with a unit to add or replace its row, or with null to redraw the stored items only;
     * the work runs later on the UI thread.
     */
    void refreshUnitList(final DeviceNode sourceUnit) {
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the fragment has been detached, when getResources would
                // throw, so the redraw is skipped then.
                if (!isAdded()) { return; }
                if (sourceUnit != null) {
                    UnitItem item = new UnitItem(activity, inflater, sourceUnit);
                    unitItems.put(sourceUnit.name, item);

                    // A unit loaded again in the same cycle gets a new item, but the contains
                    // check keeps it in errorUnits only once.
                    if (item.needsSetup && !errorUnits.contains(sourceUnit)) {
                        errorUnits.add(sourceUnit);
                    }
                }
                // unitContainer is the scroll view's only child and is added back at the end;
                // removing it first avoids adding a view that still has a parent, which throws
                // IllegalStateException.
                scrollView.removeAllViews();
                headerText.setTextColor(getResources().getColor(R.color.c_a8a8a8));
                unitContainer.removeAllViews();
                // Sorting by display name makes the order independent of HashMap iteration; for
                // example rows named "Bedroom" and "Attic" show Attic first.
                ArrayList<Map.Entry<String, UnitItem>> unitList = new ArrayList(unitItems.entrySet());
                Collections.sort(unitList, new Comparator<Map.Entry<String, UnitItem>>() {
                    @Override
                    public int compare(Map.Entry<String, UnitItem> string1, Map.Entry<String, UnitItem> string2) {
                        return ControlUtils.getDisplayName(string1.getValue().unit).compareTo(ControlUtils.getDisplayName(string2.getValue().unit));
                    }
                });
                for (Map.Entry<String, UnitItem> item : unitList) {
                    // A row view can have only one parent, so any view still attached somewhere is
                    // detached before it is added again.
                    ViewGroup parentView = (ViewGroup) item.getValue().itemView.getParent();
                    if (parentView != null) {
                        parentView.removeView(item.getValue().itemView);
                    }
                    if (item.getValue().hasError) {
                        hasAlert = true;
                    }
                    unitContainer.addView(item.getValue().itemView);
                }
                if (hasAlert) {
                    alertIcon.setImageResource(R.drawable.icon_header_attention_red);
                    alertIcon.setVisibility(View.VISIBLE);
                } else {
                    alertIcon.setVisibility(View.GONE);
                }
                // The header was reset to grey above, so it turns red only when at least one unit
                // is in errorUnits in this redraw.
                if (errorUnits.size() > 0) {
                    headerText.setTextColor(getResources().getColor(R.color.c_ba0026));
                }
                scrollView.addView(unitContainer);
            }
        });
    }

    /**
     * Can be called more than once; cancel drops the pending task, and clearing refreshTimer lets
     * the next onComplete schedule a new timer.
     */
    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTask = null;
    }

    @Override
    public void onReceive(final InfoProvider envelope) {
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                overlayLayout.setVisibility(View.VISIBLE);
                for (DeviceNode unit : envelope.getItems()) {
                    loadNodeState(unit);
                }
            }
        });
    }

    @Override
    public void onComplete(final InfoProvider envelope) {
        // Expiry or account errors skip both the list update and the timer.
        if (envelope.getStore() == ResultCode.EXPIRE || envelope.getStore() == ResultCode.ACCOUNT_NG) {
            DialogManager.getInstance().showDeferredDialog();
            return;
        }
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.setProgressVisible(false);
                // With no units the empty panel takes the place of the list and the method returns
                // before pruning, so unitItems keeps its old entries.
                if (envelope.getItems().size() == 0) {
                    overlayLayout.setVisibility(View.GONE);
                    scrollView.removeAllViews();
                    scrollView.addView(emptyState.getView());
                    return;
                }

                // Example: stored A, B and C with a result of A and C keeps A and C and drops B;
                // units not yet stored are added later by their own request chains.
                HashMap<String, UnitItem> updatedUnits = new HashMap();
                for (DeviceNode unit : envelope.getItems()) {
                    String name = unit.name;
                    if (unitItems.containsKey(name)) {
                        updatedUnits.put(name, unitItems.get(name));
                    }
                }

                unitItems = updatedUnits;

                refreshUnitList(null);
            }
        });

        // Reloads the unit list every minute while this screen is shown.
        if (MainActivity.isInForeground() && refreshTimer == null && visible) {
            refreshTimer = new Timer();
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity activity = ConsumptionFragment2.this.activity;
                            // While the dispatcher is busy the tick is skipped and the timer
                            // stays, so it tries again a minute later.
                            if (DeviceSession.getDispatcher().isBusy()) { return; }

                            stopRefreshTimer();
                            hasAlert = false;
                            retried = false;
                            errorUnits.clear();

                            MainActivity activity1 = ConsumptionFragment2.this.activity;
                            DeviceSession.getDispatcher().restart(ConsumptionFragment2.this, selectedDevice);
                        }
                    });
                }
            };

            // The first reload comes 60000 ms after scheduling and then every 60000 ms until
            // stopRefreshTimer cancels it.
            refreshTimer.schedule(refreshTask, TimeUnit.SECONDS.toMillis(60), TimeUnit.SECONDS.toMillis(60));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
        
        final ImageButton menuButton = (ImageButton)menu.findItem(R.id.item_refresh).getActionView();
        
        menuButton.setImageResource(R.drawable.button_header_refresh_blue);
        menuButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        
        menuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton imageButton;
                int resource;
                // Action 0 is ACTION_DOWN and 1 is ACTION_UP; the pressed image shows between
                // them, and returning false lets the click listener still fire.
                if (event.getAction() == 0) {
                    imageButton = menuButton;
                    resource = R.drawable.button_header_refresh_blue_tap;
                } else if (event.getAction() == 1) {
                    imageButton = menuButton;
                    resource = R.drawable.button_header_refresh_blue;
                } else {
                    return false;
                }
                
                imageButton.setImageResource(resource);
                
                return false;
            }
        });
        
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity1 = ConsumptionFragment2.this.activity;
                // Does the same reset as the timer tick, but also shows the progress indicator,
                // which onComplete hides again.
                if (DeviceSession.getDispatcher().isBusy()) { return; }
                stopRefreshTimer();
                hasAlert = false;
                retried = false;

                activity.setProgressVisible(true);
                errorUnits.clear();

                MainActivity activity2 = ConsumptionFragment2.this.activity;
                DeviceSession.getDispatcher().restart(ConsumptionFragment2.this, selectedDevice);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Stored first because the empty panel, the container and the restart below all use this
        // activity.
        activity = (MainActivity)this.getActivity();

        this.inflater = inflater;
        
        emptyState = new ButtonPanel(this.activity, inflater, container);

        View view = inflater.inflate(R.layout.fragment_unit_list, container, false);
        this.scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        unitContainer = new LinearLayout(this.activity);
        unitContainer.setOrientation(LinearLayout.VERTICAL);

        overlayLayout = (FrameLayout) view.findViewById(R.id.frame_layout);

        // Set before restart so that the onComplete this restart leads to may start the refresh
        // timer.
        visible = true;

        errorUnits.clear();

        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Actions 0, 2, 1 and 3 are down, move, up and cancel: the overlay is greyed on
                // press and cleared on release, on cancel, or when the finger moves outside its
                // bounds.
                if (event.getAction() == 0) {
                    overlayLayout.setBackgroundColor(getResources().getColor(R.color.c_cc7f7f7f));
                }

                if (event.getAction() == 2) {
                    if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
                        overlayLayout.setBackgroundColor(0x00000000);
                    }
                }

                if (event.getAction() == 1 || event.getAction() == 3) {
                    overlayLayout.setBackgroundColor(0x00000000);
                }

                return false;
            }
        });

        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = ConsumptionFragment2.this.activity;
                if (DeviceSession.getDispatcher().isBusy()) { return; }

                // Opens the multi-unit view only when errorUnits has units, and stops the
                // dispatcher's refresh first, as bindStatus's row click does.
                if (errorUnits.size() > 0) {
                    MainActivity activity1 = ConsumptionFragment2.this.activity;
                    DeviceSession.getDispatcher().cancelRefresh();

                    MultiUnitConsumptionView fragment = new MultiUnitConsumptionView();
                    fragment.units = errorUnits;

                    ConsumptionFragment2.this.activity.showFragmentWithBack(fragment, true);
                }
            }
        });

        headerText = (TextView)overlayLayout.findViewById(R.id.text_unit_name);
        headerText.setText(R.string.MAIN_CONSUMPTION_TITLE);
        alertIcon = (ImageView)view.findViewById(R.id.alert_icon);

        // Stays null when no device is selected; restart gets it as is.
        selectedDevice = null;

        // A login device is passed only while a session is active and loginOverride is off.
        if (MainActivity.getNetController().isSessionActive() && !MainActivity.getNetController().loginOverride.enabled) {
            selectedDevice = MainActivity.getNetController().getLoginInfo();
        }

        this.activity.setProgressVisible(true);
        hasAlert = false;
        retried = false;
        DeviceSession.getDispatcher().restart(this, selectedDevice);

        // When this instance already holds items from an earlier view, they are drawn at once
        // instead of waiting for the new results.
        if (unitItems.size() != 0) {
            this.refreshUnitList(null);
        }

        this.activity.setTitleAndNavMode(this.getString(R.string.nav_title_consumption), 1);
        // Makes the platform call onCreateOptionsMenu, which adds the refresh button.
        this.setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception here is ignored, so view teardown always completes after the super call.
        try {
            this.visible = false;
            this.activity.setProgressVisible(false);
            this.stopRefreshTimer();
        }
        catch (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        this.stopRefreshTimer();
        // Each resume registers a new receiver, so each pause unregisters it.
        this.activity.unregisterReceiver(this.dialogReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered for the system-dialog-close and screen-off broadcasts only while the fragment
        // is resumed.
        this.dialogReceiver = ScreenStateReceiver.forMode(3);
        this.receiverFilter = new IntentFilter();
        this.receiverFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        this.receiverFilter.addAction("android.intent.action.SCREEN_OFF");
        this.activity.registerReceiver(this.dialogReceiver, this.receiverFilter);

        // Runs the same reset and restart as the refresh button, then clears the flag so a later
        // resume does not reload again.
        if (this.requiresReload) {
            hasAlert = false;
            retried = false;
            errorUnits.clear();
            this.activity.setProgressVisible(true);
            DeviceSession.getDispatcher().restart(this, this.selectedDevice);
            this.requiresReload = false;
        }
    }
}
