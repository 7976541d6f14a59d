/*
 * Drives one refresh round of the unit list. startRefresh restarts the dispatcher with this poller
 * as listener. onReceive then starts a four-request chain per node: basic, sensor, model and
 * control info, through AuthRetryCallback, InfoCallback and InfoLoadCallback. onComplete records
 * how many nodes to expect. The chain callbacks and FallbackLoader share refreshedCount,
 * unitCount, waiting and pendingKeys with this class, and whichever of them or onComplete sees the
 * count reach unitCount while waiting resets the count and calls applyStatus. applyStatus drops
 * units not seen in the round, redraws the list and keeps a 60-second reconnect timer running.
 */
package jp.co.peldarel.wwapp.view.climate;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.co.peldarel.dknetlib.ConnectionManager;
import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.ReconnectTask;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;
import jp.co.peldarel.wwapp.view.unitlist.UnitListFragment;

/**
 * 室内機ステータス取得のポーリング処理をまとめたクラス
 */
public final class UnitStatusPoller implements EventListener {
    MainActivity activity;
    jp.co.peldarel.wwapp.view.climate.UnitListFragment unitList;
    UnitListFragment unitAdapter;
    /**
     * Number of nodes in the round, set by onComplete and compared with refreshedCount by each
     * counting callback.
     */
    volatile int unitCount;
    /**
     * Nodes finished this round; reset to 0 whenever applyStatus is triggered.
     */
    volatile int refreshedCount;
    boolean firstRun = true;
    /**
     * Names of nodes reported in the current round. applyStatus removes any listed unit whose name
     * is absent, then clears the list.
     */
    ArrayList<String> pendingKeys = new ArrayList<>();
    /**
     * Stays false until onComplete runs, so callbacks that finish early only count and never apply
     * a partial round.
     */
    boolean waiting = false;

    public UnitStatusPoller(final MainActivity activity, final jp.co.peldarel.wwapp.view.climate.UnitListFragment unitList,
                            final UnitListFragment unitAdapter) {
        this.activity = activity;
        this.unitList = unitList;
        this.unitAdapter = unitAdapter;
    }

    /**
     * ポーリング後にUIを状況更新する
     * @param scheme ポーリングの結果コード
     */
    public final void applyStatus(final ResultCode scheme) {
        // All list pruning and redrawing runs on the UI handler.
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (MainActivity.getNetController().loginOverride.enabled) {
                    final UnitListFragment adapter = unitAdapter;
                    final ArrayList<String> keys = pendingKeys;
                    // The demo branch walks forward and steps back after each removal. Units with
                    // a null unitInfo are kept.
                    for (int i = 0; i < adapter.units.size(); i++) {
                        final DeviceNode node = adapter.units.get(i).unitInfo;
                        if (node != null && !keys.contains(node.name)) {
                            ((StatusMessage) DeviceSession.getListenerRegistry()
                                    .findListener(node, MessageType.DKNetStatus)).text = "";
                            adapter.units.remove(i);
                            // 削除で詰まった次の要素を飛ばさない
                            i--;
                        }
                    }
                    // Each group keeps only items whose names are in the same key list; groups
                    // left empty are then removed.
                    for (DevicePanel group : adapter.unitGroups.values()) {
                        group.retainItems(keys);
                    }
                    // Groups emptied by retainItems are dropped; removal goes through the iterator
                    // to avoid ConcurrentModificationException.
                    Iterator<DevicePanel> iterator = adapter.unitGroups.values().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().items.size() == 0) {
                            iterator.remove();
                        }
                    }
                    if (unitAdapter.unitContainer != null) {
                        ControlUtils.reset(unitAdapter.unitContainer);
                    }
                    unitAdapter.clearViews();
                    unitAdapter.onUnitsLoaded(scheme);
                } else {
                    final jp.co.peldarel.wwapp.view.climate.UnitListFragment list = unitList;
                    final ArrayList<String> keys = pendingKeys;
                    // The live branch walks backward, so a removal never shifts an entry still to
                    // be checked. Each removed unit is also unlocked, and its status text is
                    // cleared when a status exists.
                    for (int i = list.units.size() - 1; i >= 0; i--) {
                        if (keys.indexOf(list.units.get(i).unitInfo.name) == -1) {
                            list.units.get(i).unitInfo.applyLockState(false, "");
                            try {
                                ((StatusMessage) DeviceSession.getListenerRegistry()
                                        .findListener(list.units.get(i).unitInfo, MessageType.DKNetStatus)).text = "";
                            } catch (NullPointerException e) {
                            }
                            list.units.remove(i);
                        }
                    }
                    for (DevicePanel group : list.groups.values()) {
                        group.retainItems(keys);
                    }
                    Iterator<DevicePanel> iterator = list.groups.values().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().items.size() == 0) {
                            iterator.remove();
                        }
                    }
                    ControlUtils.reset(unitList.listContainer);
                    unitList.clearViews();
                    unitList.refreshView();
                }
                // Clearing the key list here lets the next round collect names from scratch.
                pendingKeys.clear();
                // The reconnect timer is restarted only while the activity is in the foreground
                // and one of the two fragments is attached.
                if (MainActivity.isInForeground() && (unitList.isAdded() || unitAdapter.isAdded())) {
                    final ConnectionManager manager = DeviceSession.getDispatcher();
                    if (!manager.running) {
                        // The earlier timer is cancelled before a new one is made, so the old
                        // schedule does not run alongside the new one. The new task first runs
                        // after 60 seconds, then every 60000 ms.
                        if (manager.timer != null) {
                            manager.timer.cancel();
                            manager.timer = null;
                        }
                        manager.timer = new Timer();
                        final ReconnectTask task = new ReconnectTask(manager);
                        manager.timer.schedule(task, TimeUnit.SECONDS.toMillis(60L), 60000L);
                    }
                    manager.running = true;
                    getClass().getSimpleName();
                }
                firstRun = false;

                // The loading indicators are hidden in a further post, after the list has been
                // redrawn.
                MainActivity.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.showLoadingDialog(false);
                        activity.setProgressVisible(false);
                    }
                });

                if (activity != null) {
                    activity.pending = true;
                }
            }
        });
    }

    public final void startRefresh(final DeviceSlot slot) {
        // waiting is cleared first, so no callback can apply status before onComplete sets the new
        // unitCount.
        waiting = false;
        if (slot != null) {
            new StringBuilder().append(slot.token);
        }

        if (activity != null) {
            // The dispatcher is stopped and pendingKeys cleared before the restart, so names from
            // the previous round cannot keep units alive.
            DeviceSession.getDispatcher().stop();

            firstRun = true;
            pendingKeys.clear();
            DeviceSession.getDispatcher().restart(this, slot);
        }
    }

    @Override
    public final void onReceive(final InfoProvider provider) {
        for (final DeviceNode node : provider.getItems()) {
            final String name = node.name;

            // A name already in pendingKeys is not added again, so each node name appears once.
            if (!pendingKeys.contains(name)) {
                pendingKeys.add(name);
            }

            // One holder per node is reused through the whole chain: basic info here, then
            // sensor, model and control info, each step overwriting id and callback.
            final ModeHolder envelope = new ModeHolder();
            envelope.id = RequestMode.BASIC_INFO;
            envelope.callback = new ResponseCallback() {
                @Override
                public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
                    envelope.id = RequestMode.SENSOR_INFO;
                    envelope.callback = new AuthRetryCallback(UnitStatusPoller.this, node, envelope);
                    DeviceSession.getTransport().handleRequest(node, envelope);
                }

                @Override
                public final void onFailure(RequestInfo request, ResponseEnvelope response) {
                    // A failed basic-info request still counts the node, so the round can
                    // complete; the provider's store code is used as the status.
                    refreshedCount++;
                    if (waiting && refreshedCount >= unitCount) {
                        refreshedCount = 0;
                        applyStatus(provider.getStore());
                    }
                }
            };

            // The first request goes out only while an activity is attached.
            if (activity != null) {
                DeviceSession.getTransport().handleRequest(node, envelope);
            }
        }
    }

    @Override
    public final void onComplete(InfoProvider provider) {
        // unitCount comes from the provider passed here. If every node already finished before
        // this call, the status is applied at once; otherwise the last counting callback applies
        // it.
        unitCount = provider.getItems().size();
        waiting = true;
        // EXPIRE and ACCOUNT_NG skip the update and show the deferred dialog instead.
        if (provider.getStore() != ResultCode.EXPIRE
                && provider.getStore() != ResultCode.ACCOUNT_NG) {
            if (this.refreshedCount >= this.unitCount) {
                this.refreshedCount = 0;
                applyStatus(provider.getStore());
            }
        } else {
            DialogManager.getInstance().showDeferredDialog();
        }
    }
}
