/*
 * Picks one enabled schedule entry for a weekday, relative to the current time of day, taken from
 * the unit's clock when possible. For a unit that is not local, the constructor sends a date-time
 * request. On success with no auth, trust, expiry or account error, it calls updateTime, which
 * sets dayOfWeek and currentMinutes. selectEnabledEntry keeps the enabled entries for a weekday
 * and passes them to findEntry, which chooses by minute of day. scheduleStore must be assigned
 * before selectEnabledEntry is called. For local units the time fields stay 0 until updateTime is
 * called some other way.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.FluidMessage;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTime;
import jp.co.peldarel.wwapp.layers.LayerGroups;
import jp.co.peldarel.wwapp.view.common.DialogManager;

public final class ScheduleSelector {
    /**
     * Minutes since midnight, 0 to 1439, from the unit's clock or, failing that, the phone's
     * clock.
     */
    private int currentMinutes;
    /**
     * 0 for Sunday through 6 for Saturday; findEntry compares it with the weekday index n, so both
     * must use the same numbering.
     */
    int dayOfWeek;
    /**
     * Stays null until a selection is made, and can be set back to null when findEntry finds no
     * match.
     */
    ScheduleEntry selectedEntry;
    /**
     * Not set by the constructor; selectEnabledEntry dereferences it.
     */
    DaySchedule scheduleStore;
    private MainActivity activity;
    private DeviceNode unitInfo;

    public ScheduleSelector(final UnitDetailFragment fragment) {
        super();
        this.selectedEntry = null;
        this.activity = fragment.activity;
        this.unitInfo = fragment.unit;
        if (this.unitInfo != null) {
            final DeviceNode node = this.unitInfo;
            // only units that are not local fetch the date and time from the server
            if (node instanceof DeviceNode && !node.config.isLocalDevice()) {
                final Envelope modeHolder = new ModeHolder();
                modeHolder.id = RequestMode.DATE_TIME_INFO;
                // A failed request is ignored, so the time fields keep their earlier values.
                modeHolder.callback = new ResponseCallback() {
                    @Override
                    public final void onFailure(final RequestInfo requestInfo, final ResponseEnvelope responseEnvelope) {
                    }

                    @Override
                    public final void onSuccess(final RequestInfo requestInfo, final ResponseEnvelope responseEnvelope) {
                        String.valueOf(requestInfo.getHeaders());
                        String.valueOf(responseEnvelope.getStatus());
                        responseEnvelope.getResult().getValues();
                        // The status checks run in this order, and each error returns before
                        // updateTime, so the time fields stay unchanged.
                        if (responseEnvelope.getStatus() == ResultCode.AUTH_NG) {
                            MainActivity.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    DialogManager.getInstance().showBackStackDialog();
                                }
                            });
                            return;
                        }
                        if (responseEnvelope.getStatus() == ResultCode.TRUST_NG) {
                            MainActivity.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    DialogManager.getInstance().showLogoutDialog(2);
                                }
                            });
                            return;
                        }
                        if (responseEnvelope.getStatus() == ResultCode.EXPIRE || responseEnvelope.getStatus() == ResultCode.ACCOUNT_NG) {
                            // Unlike the two dialogs above, this one is called on the callback
                            // thread rather than posted to the UI handler.
                            DialogManager.getInstance().showDeferredDialog();
                            return;
                        }
                        ScheduleSelector.this.updateTime();
                    }
                };
                final Message2 message = new Message2();
                message.setType(MessageType.DKDateTimeInfo);
                modeHolder.result = message;
                DeviceSession.getTransport().handleRequest(node, modeHolder);
            }
        }
    }

    /**
     * Keys entries by minute of day, so 07:30 becomes 450; if two entries share a time, the later
     * one in the list replaces the earlier.
     */
    private ScheduleEntry findEntry(final int n, final String s, final ArrayList<ScheduleEntry> list) {
        final HashMap<Integer, ScheduleEntry> hashMap = new HashMap<Integer, ScheduleEntry>();
        for (int i = 0; i < list.size(); ++i) {
            final ScheduleEntry scheduleEntry = list.get(i);
            final ScheduleTime time = scheduleEntry.time;
            hashMap.put(time.hour * 60 + time.minute, scheduleEntry);
        }
        final Object[] array = hashMap.keySet().toArray();
        // Ascending order lets each loop return the earliest key that passes its test.
        Arrays.sort(array);
        int intValue;
        if (n == this.dayOfWeek) {
            // today: "first" takes the earliest entry after now, "second" the earliest entry before now
            switch (s) {
                case "first":
                    for (int j = 0; j < array.length; ++j) {
                        intValue = (Integer) array[j];
                        // The comparisons are strict, so an entry at exactly the current minute
                        // matches neither case. With currentMinutes 600 and keys 450, 600 and 720,
                        // "first" gives 720 and "second" gives 450.
                        if (intValue > this.currentMinutes) {
                            return hashMap.get(intValue);
                        }
                    }
                    return null;
                case "second":
                    for (int j = 0; j < array.length; ++j) {
                        intValue = (Integer) array[j];
                        if (intValue < this.currentMinutes) {
                            return hashMap.get(intValue);
                        }
                    }
                    return null;
                default:
                    return null;
            }
        }
        else {
            // On any other day the earliest enabled entry is chosen; the caller passes only a
            // non-empty list, so index 0 exists.
            intValue = (Integer) array[0];
        }
        return hashMap.get(intValue);
    }

    final void selectEnabledEntry(final int n, final String s) {
        final ArrayList<ScheduleEntry> list = new ArrayList<ScheduleEntry>();
        // n indexes LayerGroups.weekdays and is also compared with dayOfWeek in findEntry.
        final ArrayList entriesFor = this.scheduleStore.getEntriesFor(LayerGroups.weekdays.get(n));
        // With no entries for that day, selectedEntry keeps its previous value.
        if (entriesFor.size() == 0) {
            return;
        }
        for (int i = 0; i < entriesFor.size(); ++i) {
            final ScheduleEntry scheduleEntry = (ScheduleEntry) entriesFor.get(i);
            String.valueOf(scheduleEntry.enabled);
            String.valueOf(scheduleEntry.time);
            if (scheduleEntry.enabled) {
                list.add(scheduleEntry);
            }
        }
        // The same holds when no entry is enabled; otherwise selectedEntry is overwritten,
        // possibly with null.
        if (list.size() != 0) {
            this.selectedEntry = this.findEntry(n, s, list);
        }
    }

    final void updateTime() {
        final Calendar instance = Calendar.getInstance();
        // Calendar field 7 is DAY_OF_WEEK, with Sunday as 1, so Sunday becomes 0.
        this.dayOfWeek = instance.get(7) - 1;
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so 14:05 gives 845; this is only the
        // fallback value.
        final int localMinutes = instance.get(11) * 60 + instance.get(12);
        new StringBuilder().append(String.valueOf(instance.get(11))).append(" : ").append(String.valueOf(instance.get(12)));
        try {
            // the unit's time is the part after the space, as "hh:mm"
            final String s = ((FluidMessage) DeviceSession.getListenerRegistry().findListener(this.unitInfo, MessageType.DKNetFluid)).current.split(" ")[1];
            // A second token of "08:15" gives 8 * 60 + 15 = 495.
            final String hour = s.split(":")[0];
            final String minute = s.split(":")[1];
            final int unitMinutes = Integer.parseInt(hour) * 60 + Integer.parseInt(minute);
            new StringBuilder().append(hour).append(" : ").append(minute);
            this.currentMinutes = unitMinutes;
        }
        catch (Exception ex) {
            this.currentMinutes = localMinutes;
        }
        String.valueOf(this.currentMinutes);
    }
}
