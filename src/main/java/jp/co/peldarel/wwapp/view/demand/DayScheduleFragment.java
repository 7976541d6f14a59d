/*
 * Drives a seven-day schedule view inside a layout owned by a DemandFragment. setup() finds the
 * day labels, their indicator bars, the per-day entry layouts and an add button in
 * parent.scheduleView, and picks a default day. Touching a day label tints it while pressed;
 * releasing inside a different label selects that day, and updateColors() paints the selected
 * label and indicator blue and the others grey. refreshLayouts() then shows only the selected
 * day's layout. The add button is enabled only while that layout has fewer children than
 * session.retryCount, and releasing inside it calls navigateTo("add"). setup() must run first,
 * since every view field is filled there.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.peldarel.dknetlib.demand.DemandEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public class DayScheduleFragment extends Fragment implements View.OnTouchListener {

    /**
     * Day to tab label; onTouch also scans it backwards to turn a touched label into its day.
     */
    private HashMap<DayOfWeek, TextView> dayLabels = new HashMap<DayOfWeek, TextView>();
    private TextView sunLabel, monLabel, tueLabel, wedLabel, thuLabel, friLabel, satLabel;
    private View sunIndicator, monIndicator, tueIndicator, wedIndicator, thuIndicator, friIndicator, satIndicator;

    /**
     * The bar under each label, recolored together with the label in updateColors().
     */
    private HashMap<DayOfWeek, View> dayIndicators = new HashMap<DayOfWeek, View>();
    protected HashMap<DayOfWeek, LinearLayout> dayLayoutMap = new HashMap<DayOfWeek, LinearLayout>();

    protected LinearLayout sunLayout, monLayout, tueLayout, wedLayout, thuLayout, friLayout, satLayout;

    /**
     * Set by refreshLayouts() to the layout of selectedDay.
     */
    private LinearLayout selectedLayout;

    private LinearLayout addButton;
    private ImageView addIcon;
    private TextView addLabel;

    private List<LinearLayout> dayLayouts;

    /**
     * The same map instance as settings.schedules, not a copy, so changes are seen by both.
     */
    protected HashMap<DayOfWeek, TreeMap<Integer, DemandEntry>> schedules;
    /**
     * Null until setup() gives it a default; a later setup() call on the same instance keeps the
     * current choice.
     */
    protected DayOfWeek selectedDay;
    protected DemandSettings settings;
    private int firstDayOfWeek;

    private LinearLayout rootView;
    LayoutInflater inflater;
    MainActivity activity;
    protected Resources resources;
    private UnitListFragment session;

    /**
     * Walks all seven layouts: the selected one becomes VISIBLE and sets the add button's state,
     * and every other one becomes GONE.
     */
    private void refreshLayouts() {
        selectedLayout = dayLayoutMap.get(selectedDay);
        for (LinearLayout layout : dayLayouts) {
            if (layout == selectedLayout) {
                layout.setVisibility(View.VISIBLE);
                // Compares the selected layout's child count with session.retryCount: with
                // retryCount 4, three children enable the button and four disable it.
                if (layout.getChildCount() < session.retryCount) {
                    addLabel.setTextColor(activity.getResources().getColor(R.color.blue_special_5));
                    addIcon.setImageResource(R.drawable.plus_blue);
                    addButton.setOnTouchListener(this);
                } else {
                    addLabel.setTextColor(activity.getResources().getColor(R.color.grey_special));
                    addIcon.setImageResource(R.drawable.plus_grey);
                    // With no listener, touches on the add button give no pressed look and no
                    // navigation.
                    addButton.setOnTouchListener(null);
                }
            } else {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the tag under "FragmentTag" in this fragment's own arguments, then asks the activity
     * to show this same fragment with a back-stack entry.
     */
    protected final void navigateTo(String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("FragmentTag", tag);
        setArguments(bundle);
        activity.showFragmentWithBack(this, true);
    }

    public final void setup(DemandFragment parent) {
        activity = parent.activity;
        inflater = parent.inflater;
        session = parent.host;
        resources = parent.resources;

        // Every findViewById below searches this view, which belongs to the parent fragment.
        rootView = parent.scheduleView;
        settings = parent.settings;
        firstDayOfWeek = parent.firstDayOfWeek;
        schedules = settings.schedules;

        sunLayout = (LinearLayout)rootView.findViewById(R.id.dp_sundayLayout);
        monLayout = (LinearLayout)rootView.findViewById(R.id.dp_mondayLayout);
        tueLayout = (LinearLayout)rootView.findViewById(R.id.dp_tuesdayLayout);
        wedLayout = (LinearLayout)rootView.findViewById(R.id.dp_wednesdayLayout);
        thuLayout = (LinearLayout)rootView.findViewById(R.id.dp_thursdayLayout);
        friLayout = (LinearLayout)rootView.findViewById(R.id.dp_fridayLayout);
        satLayout = (LinearLayout)rootView.findViewById(R.id.dp_saturdayLayout);

        addButton = (LinearLayout)rootView.findViewById(R.id.dp_scheduleAddLayout);
        addIcon = (ImageView)rootView.findViewById(R.id.dp_scheduleAddButton);
        addLabel = (TextView)rootView.findViewById(R.id.dp_addLabel);

        // Registered unconditionally here; refreshLayouts() removes it again when the selected
        // day's layout is full.
        addButton.setOnTouchListener(this);

        // Fixed order Sun to Sat, used only for the show and hide loop in refreshLayouts().
        dayLayouts = Arrays.asList(sunLayout, monLayout, tueLayout, wedLayout, thuLayout, friLayout, satLayout);

        dayLayoutMap.put(DayOfWeek.Sun, sunLayout);
        dayLayoutMap.put(DayOfWeek.Mon, monLayout);
        dayLayoutMap.put(DayOfWeek.Tue, tueLayout);
        dayLayoutMap.put(DayOfWeek.Wed, wedLayout);
        dayLayoutMap.put(DayOfWeek.Thu, thuLayout);
        dayLayoutMap.put(DayOfWeek.Fri, friLayout);
        dayLayoutMap.put(DayOfWeek.Sat, satLayout);

        sunLabel = (TextView)rootView.findViewById(R.id.dp_sundayLabel);
        sunLabel.setOnTouchListener(this);
        monLabel = (TextView)rootView.findViewById(R.id.dp_mondayLabel);
        monLabel.setOnTouchListener(this);
        tueLabel = (TextView)rootView.findViewById(R.id.dp_tuesdayLabel);
        tueLabel.setOnTouchListener(this);
        wedLabel = (TextView)rootView.findViewById(R.id.dp_wednesdayLabel);
        wedLabel.setOnTouchListener(this);
        thuLabel = (TextView)rootView.findViewById(R.id.dp_thursdayLabel);
        thuLabel.setOnTouchListener(this);
        friLabel = (TextView)rootView.findViewById(R.id.dp_fridayLabel);
        friLabel.setOnTouchListener(this);
        satLabel = (TextView)rootView.findViewById(R.id.dp_saturdayLabel);
        satLabel.setOnTouchListener(this);

        sunIndicator = rootView.findViewById(R.id.dp_sundayIndicator);
        monIndicator = rootView.findViewById(R.id.dp_mondayIndicator);
        tueIndicator = rootView.findViewById(R.id.dp_tuesdayIndicator);
        wedIndicator = rootView.findViewById(R.id.dp_wednesdayIndicator);
        thuIndicator = rootView.findViewById(R.id.dp_thursdayIndicator);
        friIndicator = rootView.findViewById(R.id.dp_fridayIndicator);
        satIndicator = rootView.findViewById(R.id.dp_saturdayIndicator);

        dayLabels.put(DayOfWeek.Sun, sunLabel); dayLabels.put(DayOfWeek.Mon, monLabel);
        dayLabels.put(DayOfWeek.Tue, tueLabel); dayLabels.put(DayOfWeek.Wed, wedLabel);
        dayLabels.put(DayOfWeek.Thu, thuLabel); dayLabels.put(DayOfWeek.Fri, friLabel);
        dayLabels.put(DayOfWeek.Sat, satLabel);

        dayIndicators.put(DayOfWeek.Sun, sunIndicator); dayIndicators.put(DayOfWeek.Mon, monIndicator);
        dayIndicators.put(DayOfWeek.Tue, tueIndicator); dayIndicators.put(DayOfWeek.Wed, wedIndicator);
        dayIndicators.put(DayOfWeek.Thu, thuIndicator); dayIndicators.put(DayOfWeek.Fri, friIndicator);
        dayIndicators.put(DayOfWeek.Sat, satIndicator);

        // default selection: Sunday when the week starts on Sunday, otherwise Monday
        if (selectedDay == null) {
            // Compared with the java.util.Calendar constant, so parent.firstDayOfWeek must hold a
            // Calendar day number.
            if (firstDayOfWeek == Calendar.SUNDAY) selectedDay = DayOfWeek.Sun;
            else selectedDay = DayOfWeek.Mon;
        }
    }

    /**
     * Recolors all seven labels and indicators from selectedDay, then calls refreshLayouts() so
     * the visible layout and add button follow the same day.
     */
    protected final void updateColors() {
        for (Map.Entry<DayOfWeek, TextView> entry : dayLabels.entrySet()) {
            DayOfWeek day = entry.getKey();
            TextView label = entry.getValue();
            View indicator = dayIndicators.get(day);
            if (day == selectedDay) {
                label.setTextColor(resources.getColor(R.color.blue_special_1));
                indicator.setBackgroundColor(resources.getColor(R.color.blue_special_2));
            } else {
                label.setTextColor(resources.getColor(R.color.grey_special_2));
                indicator.setBackgroundColor(resources.getColor(R.color.grey_special_3));
            }
        }
        refreshLayouts();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        TextView label;
        int colorId;
        // One listener serves the add button and all seven labels, so the view id chooses the
        // branch.
        switch (view.getId()) {
            case R.id.dp_scheduleAddLayout:
                LinearLayout button = (LinearLayout) view;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressed look: shaded background with a grey label and icon.
                        button.setBackgroundColor(activity.getResources().getColor(R.color.blue_special_4));
                        addLabel.setTextColor(activity.getResources().getColor(R.color.grey_special));
                        addIcon.setImageResource(R.drawable.plus_grey);
                        break;
                    case MotionEvent.ACTION_UP:
                        button.setBackgroundColor(activity.getResources().getColor(R.color.grey_lightest));
                        addLabel.setTextColor(activity.getResources().getColor(R.color.blue_special_5));
                        addIcon.setImageResource(R.drawable.plus_blue);
                        // Navigation happens only if the finger lifts inside the button bounds;
                        // lifting after dragging off only restores the idle look.
                        boolean isInside = ControlUtils.isTouchInside(event, button);
                        if (isInside) {
                            navigateTo("add");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging out restores the idle look; moving back in does not bring back
                        // the pressed look.
                        if (!ControlUtils.isTouchInside(event, button)) {
                            button.setBackgroundColor(activity.getResources().getColor(R.color.grey_lightest));
                            addLabel.setTextColor(activity.getResources().getColor(R.color.blue_special_5));
                            addIcon.setImageResource(R.drawable.plus_blue);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        button.setBackgroundColor(activity.getResources().getColor(R.color.grey_lightest));
                        addLabel.setTextColor(activity.getResources().getColor(R.color.blue_special_5));
                        addIcon.setImageResource(R.drawable.plus_blue);
                        break;
                    default: break;
                }
                break;
            case R.id.dp_sundayLabel:
            case R.id.dp_mondayLabel:
            case R.id.dp_tuesdayLabel:
            case R.id.dp_wednesdayLabel:
            case R.id.dp_thursdayLabel:
            case R.id.dp_fridayLabel:
            case R.id.dp_saturdayLabel:
                label = (TextView) view;
                TextView selectedLabel = dayLabels.get(selectedDay);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressed grey, whether or not this label is the selected one.
                        colorId = R.color.grey_special_1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!ControlUtils.isTouchInside(event, label)) {
                            if (label == selectedLabel) colorId = R.color.blue_special_1;
                            else colorId = R.color.grey_special_2;
                        } else return true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing on the label that is already selected only restores its blue.
                        if (label == selectedLabel) {
                            colorId = R.color.blue_special_1;
                            break;
                        }
                        if (ControlUtils.isTouchInside(event, label)) {
                            // Reverse lookup from label to day; only one entry matches, since each
                            // day has its own label.
                            for (Map.Entry<DayOfWeek, TextView> entry : dayLabels.entrySet()) {
                                DayOfWeek day = entry.getKey();
                                TextView tempLabel = entry.getValue();
                                if (tempLabel == label) {
                                    selectedDay = day;
                                }
                            }
                            updateColors();
                        }
                        // updateColors() has already painted every label, so the shared
                        // setTextColor below is skipped.
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        if (label == selectedLabel) colorId = R.color.blue_special_1;
                        else colorId = R.color.grey_special_2;
                        break;
                    // Other actions leave the color as it is.
                    default: return true;
                }
                label.setTextColor(resources.getColor(colorId));
                break;
        }
        // The event is always consumed, so these views never get their own click handling.
        return true;
    }

}
