/*
 * Collects devices found either by a LAN discovery session or by loading a device list from a
 * server node, and passes the results to a listener wrapped in StatusSyncHandler. restart picks
 * the source by whether filter is null, clears the pending list and detaches earlier tasks. Both
 * sources then call this manager's onReceive and onComplete. onReceive updates each device's lock
 * state from the static registry and merges the device into accounts. An OK completion replaces
 * accounts with the devices seen since the last restart.
 */
package jp.co.peldarel.dknetlib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import jp.co.peldarel.dknetlib.info.Filter;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.ListenerRegistry;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.DeviceSyncSession;
import jp.co.peldarel.dknetlib.convert.NodeSyncCallbackHandler;
import jp.co.peldarel.dknetlib.convert.ServerNode;
import jp.co.peldarel.dknetlib.filter.DeviceTypeFilter;
import jp.co.peldarel.dknetlib.b.b.device.DeviceListLoader;
import jp.co.peldarel.dknetlib.b.b.device.HttpRequester;

public final class ConnectionManager implements EventListener {

    /**
     * Read in onReceive and handed to each new StatusSyncHandler. restart copies the value it
     * holds at that moment, so assigning it later does not reach a wrapper that already exists.
     */
    public static ListenerRegistry sharedHandler;

    public ServerNode connectionInfo;
    public Timer timer;

    EventListener listener;

    DeviceSlot filter = null;

    /**
     * Devices currently known; a device that matches an existing entry replaces it instead of
     * being added twice.
     */
    public ArrayList<DeviceNode> accounts = new ArrayList<>();
    /**
     * Devices received since the last restart; this list becomes accounts on an OK completion.
     */
    private ArrayList<DeviceNode> pendingAccounts = new ArrayList<>();

    public boolean running = false;
    private Filter settings;

    private DeviceSyncSession refreshTask;
    private NodeSyncCallbackHandler connectionTask;

    public ConnectionManager(DeviceTypeFilter settings, ServerNode connectionInfo) {
        this.settings = settings;
        this.connectionInfo = connectionInfo;
    }

    /**
     * Reads the unsigned little-endian 16-bit value stored 14 bytes before the end
     * of the first file in the given asset folder.
     */
    public static String getAssetChecksumShort(Context context, String asset) {
        InputStream stream = null;
        int sum = 0;
        String[] list = new String[0];
        try {
            list = context.getAssets().list(asset);
        } catch (IOException e) {
        }
        if (list.length != 0) {
            try {
                String name = asset + "/" + list[0];
                stream = context.getAssets().open(name);
                byte[] buffer = new byte[2];
                // Treats available() as the bytes left. With 1000 available it skips 986 and reads
                // bytes 986 and 987; bytes 0x34 0x12 give 4660. An empty or unlistable folder, or
                // any failure, returns "0".
                stream.skip(stream.available() - 12 - 2);
                stream.read(buffer, 0, 2);
                ByteBuffer wrapped = ByteBuffer.wrap(buffer);
                wrapped.order(ByteOrder.LITTLE_ENDIAN);
                sum = ((int)wrapped.getShort()) & 0xffff;
            } catch (Exception e) {
            } finally {
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException e) {}
            }
        }
        return Integer.toString(sum);
    }

    /**
     * Reads the little-endian 32-bit value stored 12 bytes before the end
     * of the first file in the given asset folder.
     */
    public static String getAssetSizeValue(Context context, String asset) {
        String[] list = new String[0];
        try {
            list = context.getAssets().list(asset);
        } catch (IOException e) {
        }
        long sum = 0;
        if (list.length != 0) {
            InputStream stream = null;
            try {
                String name = asset + "/" + list[0];
                stream = context.getAssets().open(name);
                byte[] buffer = new byte[4];
                // With 1000 available it skips 988 and reads bytes 988 to 991. The mask keeps the
                // value unsigned, so four 0xFF bytes give 4294967295, not -1.
                stream.skip(stream.available() - 12);
                stream.read(buffer, 0, 4);
                ByteBuffer wrapped = ByteBuffer.wrap(buffer);
                wrapped.order(ByteOrder.LITTLE_ENDIAN);
                sum = wrapped.getInt() & 0xffffffffL;
            } catch (Exception e) {
            } finally {
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException e) {}
            }
        }
        return Long.toString(sum);
    }

    /**
     * Stops only the LAN discovery session; a server-node task keeps running.
     */
    public final void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
    }

    public final void restart(EventListener listener, DeviceSlot filter) {
        // Only a non-null listener that is not already a StatusSyncHandler gets wrapped. Otherwise
        // the current listener is kept, which lets ReconnectTask pass the existing wrapper back
        // in.
        if (listener != null && !(listener instanceof StatusSyncHandler)) {
            this.listener = new StatusSyncHandler(listener);
            ((StatusSyncHandler)this.listener).setHandler(sharedHandler);
        }
        // Cleared so the next OK completion keeps only devices reported after this restart.
        pendingAccounts.clear();
        // Detach the previous node task so its late results no longer reach this manager. Its
        // pending requests to that host are cancelled. A LAN discovery still running stops too.
        cancelRefresh();
        if (connectionTask != null) {
            connectionTask.callback = null;
            NodeSyncCallbackHandler task = connectionTask;
            if (task.connector != null) {
                task.connector.listener = null;
                HttpRequester.releaseHost((String)task.connector.session.getHeaders().get("Host"));
            }
        }
        // filter is only tested for null here. It is stored last and later tells isBusy which task
        // to ask.
        if (filter == null) {
            refreshTask = new DeviceSyncSession(settings);
            refreshTask.start(this);
        }
        else {
            connectionTask = new NodeSyncCallbackHandler(connectionInfo, settings);
            NodeSyncCallbackHandler task = connectionTask;
            // Set before the request so isBusy reports the node task as running while its device
            // list loads.
            task.busy = true;
            task.callback = this;
            task.nodes = new ArrayList<>();
            task.connector = new DeviceListLoader(task.root, task);
            task.connector.requestDeviceList();
        }
        this.filter = filter;
    }

    /**
     * Meaningful only after restart has created the task that filter selects.
     */
    public final boolean isBusy() {
        return filter == null ? refreshTask.running : connectionTask.busy;
    }

    public final void stop() {
        running = false;
        // Timer.cancel drops any scheduled tasks; clearing the field lets a new Timer be assigned.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final void onReceive(InfoProvider provider) {
        for (DeviceNode device : provider.getItems()) {
            StatusMessage status;
            // Read-only devices skip the lock update. A missing status or registry throws
            // NullPointerException, which skips only that device's lock update.
            if (!device.config.readOnly) {
                boolean receiving = device.config.receiving;
                try {
                    if (receiving) {
                        status = (StatusMessage)sharedHandler.findListener(device, MessageType.DKNetStatus);
                        String error = status.text;
                        // While receiving, the status text is passed as the lock error. Otherwise
                        // the text is cleared and an empty error is applied.
                        device.applyLockState(device.config.receiving, error);
                    }
                    else {
                        status = (StatusMessage)sharedHandler.findListener(device, MessageType.DKNetStatus);
                        status.text = "";
                        device.applyLockState(device.config.receiving, "");
                    }
                } catch (NullPointerException e) {
                }
            }
            for (DeviceNode account : accounts) {
                if (device.matches(account)) {
                    accounts.remove(account);
                    // Breaking right after remove ends the loop before the iterator sees the
                    // change, which would otherwise throw ConcurrentModificationException.
                    break;
                }
            }
            accounts.add(device);
            pendingAccounts.add(device);
        }

        if (listener != null)
            listener.onReceive(provider);
    }

    /**
     * Returns the credential map of the first account with a non-empty "id", or null if no account
     * has one. An account whose lookup throws NullPointerException is skipped.
     */
    public final HashMap<String, String> findAccountInfo() {
        for (DeviceNode account : accounts) {
            try {
                if (account.getCredentialMap().containsKey("id") && !account.getCredentialMap().get("id").equals("")) {
                    StringBuilder sb = new StringBuilder("Account ID : ");
                    sb.append(account.getCredentialMap().get("id"));
                    return account.getCredentialMap();
                }
            } catch (NullPointerException e) {
                StringBuilder sb = new StringBuilder("NullPointerException in ");
                sb.append(getClass().getName());
                continue;
            }
        }
        return null;
    }

    @Override
    public final void onComplete(InfoProvider provider) {
        if (provider.getStore() == ResultCode.OK) {
            // A copy, so clearing pendingAccounts on the next restart leaves accounts intact. On
            // any other result the previous accounts stay.
            accounts = new ArrayList<>(pendingAccounts);
        }
        // Completion reaches the listener only once the active task is no longer busy.
        if (listener != null && !isBusy()) {
            listener.onComplete(provider);
        }
    }
}
