/*
 * Builds one inflated row for a unit on the schedule screen. The constructor loads the unit's
 * capability for the first endpoint of the schedule view's node and sets the display name and icon
 * from the view's basic info. It greys the row out as inactive when the view reports a status
 * error, when the day already holds maxCells or more entries, or when there is no schedule store.
 * Touches on the touch area then highlight it and, on a release inside it, toggle checked unless
 * the row is inactive. setSelectedState switches between the enabled and greyed looks.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ValueRange;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * One selectable unit row in the schedule screen. Tapping toggles `checked` unless the row is
 * `inactive`, which happens when the unit shows an error state, the day is full, there is no
 * schedule store, or the row is deselected.
 */
final class ScheduleUnitRow implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Loaded only by the full constructor. The range helpers and isAllowedValue read it, so they
     * fail on a row made with the no-argument constructor.
     */
    public DeviceCapability unit;
    boolean active = false;
    ImageView checkIcon;
    boolean checked = false;
    boolean course = false;
    boolean dirty = false;
    private MainActivity activity;
    private HashMap properties;
    private TextView tab;
    ScheduleView scheduleData;
    private LinearLayout touchArea;
    private IconSelector iconSelector;
    private ImageView iconView;
    /**
     * Blocks toggling on touch release. It is set in the constructor's greyed branches and by
     * setSelectedState(false), and cleared only by setSelectedState(true).
     */
    boolean inactive = false;
    boolean locked = false;
    private String icon_id;
    LinearLayout rootView;
    private DayOfWeek dayOfWeek;
    boolean highlighted = false;
    boolean visible = false;
    private DeviceNode deviceData;

    ScheduleUnitRow()
    {
    }

    ScheduleUnitRow(LayoutInflater layoutInflater, MainActivity mainActivity, ScheduleView scheduleView, DayOfWeek day, DeviceNode unitInfo)
    {
        activity = mainActivity;
        deviceData = unitInfo;
        rootView = (LinearLayout)layoutInflater.inflate(0x7f0a0081, null);
        scheduleData = scheduleView;
        unit = (DeviceCapability)DeviceSession.getEventBus().load(scheduleView.node.endpoints.get(0));
        if(scheduleData != null)
            properties = scheduleData.basicInfo;
        dayOfWeek = day;
        touchArea = (LinearLayout)rootView.findViewById(0x7f080314);
        tab = (TextView)rootView.findViewById(0x7f080318);
        iconView = (ImageView)rootView.findViewById(0x7f080312);
        checkIcon = (ImageView)rootView.findViewById(0x7f080042);
        tab.setText(ControlUtils.getDisplayName(scheduleData.node));
        iconSelector = new IconSelector();
        // A null basic-info map raises NullPointerException, while a missing or non-numeric icon
        // entry makes parseInt throw NumberFormatException. Both handlers show the unit's default
        // icon.
        try {
            icon_id = (String) properties.get("icon");
            iconView.setImageResource(iconSelector.iconFor(Integer.parseInt(icon_id), unitInfo));
        }
        catch (NullPointerException npe)
        {
            iconView.setImageResource(iconSelector.defaultIconFor(unitInfo));
            (new StringBuilder("Icon Null : ")).append(npe);
        }
        catch (NumberFormatException nfe)
        {
            iconView.setImageResource(iconSelector.defaultIconFor(unitInfo));
        }
        touchArea.setOnTouchListener(this);
        if(scheduleData != null && scheduleView.scheduleStore != null)
        {
            // Rows stay disabled while the unit shows an error state or the day has no free slot
            // left
            if(scheduleView.statusError || (scheduleView.scheduleStore.getEntriesFor(day).size()) > scheduleView.maxCells - 1)
            {
                if(scheduleView.statusError)
                    locked = true;
                // Example: with maxCells 6 and six entries for the day, 6 > 5, so course is set.
                // With five entries, 5 > 5 fails and the row stays enabled.
                if((scheduleView.scheduleStore.getEntriesFor(day).size()) > scheduleView.maxCells - 1)
                    course = true;
                iconView.setImageResource(iconResource(true, unitInfo));
                tab.setTextColor(activity.getResources().getColor(0x7f0500e6));
                inactive = true;
            } else
            {
                checkIcon.setImageResource(0x7f070169);
            }
        } else
        {
            // Without a schedule store the row is greyed and inactive, but locked and course stay
            // false.
            iconView.setImageResource(iconResource(true, unitInfo));
            tab.setTextColor(activity.getResources().getColor(0x7f0500e6));
            inactive = true;
        }
    }

    /**
     * Maps mode "0", "1" and "2" to the Auto, Cool and Heat ranges and derives the value from the
     * range's maximum. Any other string returns 0. When activity is null, the Fahrenheit check is
     * skipped.
     */
    public final int getSetpointForMode(String s)
    {
        int result = 0;
        ValueRange intpair;
        switch(s)
        {
        case "0":
            intpair = unit.getTempRange(OperationMode.Auto);
            break;

        case "1":
            intpair = unit.getTempRange(OperationMode.Cool);
            break;

        case "2":
            intpair = unit.getTempRange(OperationMode.Heat);
            break;

        default:
            intpair = null;
            break;
        }
        if(intpair != null)
        {
            // min and max are cast to Integer, so a range holding another boxed type throws
            // ClassCastException.
            double min = ((Integer)intpair.min).intValue();
            double max = ((Integer)intpair.max).intValue();
            // The lower bound decides whether the upper bound is scaled down by ten
            if(min < -1D || min > 1D)
                max /= 10D;
            // The cast truncates after any Fahrenheit conversion. With min 180 and max 320, the
            // result is 32, and 32 is passed on in Celsius.
            result = (int)(activity != null && MainActivity.getNetController().isFahrenheit() ? TemperatureCodec.celsiusToFahrenheit(max) : max);
        }
        return result;
    }

    /**
     * Returns the alt or regular icon for icon_id. A null or non-numeric icon_id makes parseInt
     * throw NumberFormatException, so the unit's default icon is returned instead.
     */
    private int iconResource(boolean alt, DeviceNode node)
    {
        IconSelector selector = new IconSelector();
        try {
            int id = Integer.parseInt(icon_id);
            return alt ? selector.altIconFor(id, node) : selector.iconFor(id, node);
        }
        catch (NumberFormatException nfe)
        {
            return selector.defaultIconFor(node);
        }
    }

    /**
     * true shows the regular icon and enabled text colour, makes the check icon visible (0) with
     * the image matching checked, and clears inactive. false shows the alt icon, hides the check
     * icon (8 is GONE) and sets inactive. Neither case changes checked.
     */
    final void setSelectedState(boolean flag)
    {
        if(flag)
        {
            iconView.setImageResource(iconResource(false, deviceData));
            tab.setTextColor(activity.getResources().getColor(0x7f0500e5));
            checkIcon.setVisibility(0);
            if(checked)
                checkIcon.setImageResource(0x7f07016a);
            else
                checkIcon.setImageResource(0x7f070169);
            inactive = false;
        } else
        {
            iconView.setImageResource(iconResource(true, deviceData));
            tab.setTextColor(activity.getResources().getColor(0x7f050105));
            checkIcon.setVisibility(8);
            inactive = true;
        }
    }

    /**
     * Mirrors getSetpointForMode but uses the range's minimum. For example, a min of 160 lies
     * outside -1..1, becomes 16.0 and returns 16 in Celsius, while a min of 1 is used unscaled.
     */
    public final int getDisplayValueForMode(String s)
    {
        int result = 0;
        ValueRange intpair;
        switch(s)
        {
        case "0":
            intpair = unit.getTempRange(OperationMode.Auto);
            break;

        case "1":
            intpair = unit.getTempRange(OperationMode.Cool);
            break;

        case "2":
            intpair = unit.getTempRange(OperationMode.Heat);
            break;

        default:
            intpair = null;
            break;
        }
        if(intpair != null)
        {
            double min = ((Integer)intpair.min).intValue();
            // Values beyond +/-1 are scaled down by ten
            if(min < -1D || min > 1D)
                min /= 10D;
            result = (int)(activity != null && MainActivity.getNetController().isFahrenheit() ? TemperatureCodec.celsiusToFahrenheit(min) : min);
        }
        return result;
    }

    /**
     * Non-commercial units allow every value. For commercial units only the exact strings "0" and
     * "2" are refused, and a null s throws when hashCode is called.
     */
    public final boolean isAllowedValue(String s)
    {
        boolean flag = unit.isCommercialType();
        boolean flag1 = true;
        // Commercial units do not accept the values "0" and "2"
        if(flag)
        {
            byte byte0 = -1;
            switch(s.hashCode())
            {
            // 48 and 50 are the hash codes of "0" and "2". equals rules out other strings with the
            // same hash, and byte0 stays -1 when nothing matches.
            case 48: // '0'
                if(s.equals("0"))
                    byte0 = 0;
                break;

            case 50: // '2'
                if(s.equals("2"))
                    byte0 = 1;
                break;
            }
            switch(byte0)
            {
            default:
                return flag1;

            case 0:
            case 1:
                return false;
            }
        } else
        {
            return flag1;
        }
    }

    /**
     * Toggles checked the same way onTouch does on release, but without looking at inactive.
     */
    @Override
    public final void onClick(View view)
    {
        if(checked)
        {
            checkIcon.setImageResource(0x7f070169);
            checked = false;
        } else
        {
            checkIcon.setImageResource(0x7f07016a);
            checked = true;
        }
    }

    /**
     * Action codes 0, 1 and 3 are ACTION_DOWN, ACTION_UP and ACTION_CANCEL. Down sets the pressed
     * colour. Cancel, up and any event outside the view restore the normal colour. Returning true
     * consumes every event, so the view's own click handling does not run.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        boolean flag = true;
        if(!ControlUtils.isTouchInside(motionevent, view))
        {
            flag = false;
            view.setBackgroundColor(activity.getResources().getColor(0x7f050102));
        }
        if(motionevent.getAction() == 0)
            view.setBackgroundColor(activity.getResources().getColor(0x7f05014a));
        if(motionevent.getAction() == 3)
            view.setBackgroundColor(activity.getResources().getColor(0x7f050102));
        if(motionevent.getAction() == 1)
        {
            // A release toggles only when it lands inside the view, as tracked by flag, and the
            // row is enabled.
            if(flag && !inactive)
                if(checked)
                {
                    checkIcon.setImageResource(0x7f070169);
                    checked = false;
                } else
                {
                    checkIcon.setImageResource(0x7f07016a);
                    checked = true;
                }
            view.setBackgroundColor(activity.getResources().getColor(0x7f050102));
        }
        return true;
    }
}
