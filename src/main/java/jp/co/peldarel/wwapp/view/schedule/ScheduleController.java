/*
 * Holds the state for a device's schedule screen: the main activity, the device node, the schedule
 * view, several status flags and two holders of integer ids. On creation it loads the device's
 * capability data from the session event bus.
 */
package jp.co.peldarel.wwapp.view.schedule;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ItemHolder;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.convert.DeviceNode;

/**
 * Controller class for schedule programs
 */
public final class ScheduleController {

    private MainActivity mainActivity;
    boolean loaded = false;
    boolean fetching = false;
    boolean ready = false;

    private DeviceNode client;

    ItemHolder<Integer> pendingIds = new ItemHolder<>();
    boolean updating = false;

    ItemHolder<Integer> selectedIds = new ItemHolder<>();
    boolean visible = false;

    ScheduleView view;
    DeviceCapability sessionData;

    /**
     * Constructor
     *
     * @param activity Calling activity
     * @param tab Schedule view
     * @param node DeviceNode
     */
    public ScheduleController(MainActivity activity, ScheduleView tab, DeviceNode node) {
        this.mainActivity = activity;
        this.client = node;
        this.view = tab;

        if (this.mainActivity != null) {
            // The key is the first endpoint of the view's node, not of the node argument, so
            // view.node must have at least one endpoint; with a null activity, sessionData stays
            // null.
            sessionData = (DeviceCapability) DeviceSession.getEventBus().load(this.view.node.endpoints.get(0));
        }
    }
}
