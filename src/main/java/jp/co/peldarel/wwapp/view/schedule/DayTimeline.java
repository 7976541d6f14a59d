/*
 * Builds the colored bar for one day of a weekly schedule on Android, working on schedule entries
 * sorted by time with ScheduleOrderComparator. The constructor fixes the day's index and the day
 * before it, keeps the enabled entries, and sizes the positions array to match them. addSegment
 * appends, for each entry, a thin marker view and a colored span to a horizontal layout. It merges
 * entries that sit under 4 dp apart and tints the right bar from the last entry. addDayBar instead
 * fills the whole bar with one mode color, taken from the day's latest enabled powered entry or,
 * when the day has no enabled entries, from up to five earlier days. setLeftColors and
 * applyLeftColors tint the left bar from the preceding day's latest enabled entry.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.a.a.state.ControlValues;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry;

/**
 * Timeline class for displaying one day
 *
 */
public final class  DayTimeline {
    Activity activity;
    DaySchedule schedule;
    private ArrayList<ScheduleEntry> items;
    Resources resources;
    /**
     * Pixels per dp, read from the display metrics; positions and the 4 dp marker width are
     * multiplied by it to get pixel sizes.
     */
    double density;
    private DayOfWeek startDay;
    /**
     * Runs 0 for Sunday through 6 for Saturday, the same numbering that toDay turns back into
     * days; addDayBar steps back from it to reach earlier days.
     */
    int dayIndex;
    DayOfWeek previousDay;
    /**
     * Holds, as text, the index of the first segment that addSegment drew rather than merged. The
     * empty string means none has been drawn yet, and the value is set only once.
     */
    String startIndex = "";
    boolean selected = false;
    boolean enabled = false;
    /**
     * Has one slot per enabled entry, in the same order as selectedItems. addSegment reads each
     * slot as a dp offset along the bar, and a newly created array holds zeros.
     */
    int[] positions;
    ArrayList<ScheduleEntry> selectedItems = new ArrayList<>();
    private String tag;

    /**
     * Standard constructor
     *
     * @param scheduleIn Schedule set
     * @param activity Calling activity
     * @param startDay Day of the week for which to display
     * @param tag Tag stored with this timeline
     */
    public DayTimeline(DaySchedule scheduleIn, ArrayList<ScheduleEntry> items, Activity activity,
                       DayOfWeek startDay, String tag) {
        this.tag = tag;

        this.activity = activity;
        this.schedule = scheduleIn;

        // Collections.sort reorders the caller's list in place, so the caller also sees its
        // entries in time order.
        Collections.sort(items, new ScheduleOrderComparator());
        this.items = items;

        this.resources = activity.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        this.density = dm.density;
        this.startDay = startDay;
        // Maps the day to its index and to the day before it; Sunday falls to the default, which
        // gives index 0 and Saturday as the previous day.
        switch (this.startDay) {
            case Mon:
                this.previousDay = DayOfWeek.Sun;
                this.dayIndex = 1;
                break;
            case Tue:
                this.previousDay = DayOfWeek.Mon;
                this.dayIndex = 2;
                break;
            case Wed:
                this.previousDay = DayOfWeek.Tue;
                this.dayIndex = 3;
                break;
            case Thu:
                this.previousDay = DayOfWeek.Wed;
                this.dayIndex = 4;
                break;
            case Fri:
                this.previousDay = DayOfWeek.Thu;
                this.dayIndex = 5;
                break;
            case Sat:
                this.previousDay = DayOfWeek.Fri;
                this.dayIndex = 6;
                break;
            default:
                this.previousDay = DayOfWeek.Sat;
                this.dayIndex = 0;
        }
        if (this.items.size() > 0) {
            // Keeps only the enabled entries, in time order, so the positions array below gets
            // exactly one slot per entry that is shown.
            for (int i = 0; i < this.items.size(); i++) {
                ScheduleEntry curItem = this.items.get(i);
                if (curItem.enabled) {
                    selectedItems.add(curItem);
                }
            }
        }

        positions = new int[selectedItems.size()];

    }

    /**
     * Applies the timeline mode colors to the left bar
     *
     * @param day Day of the week for which to display
     * @param lineBar TimelineView of left bar
     */
    private void applyLeftColors(DayOfWeek day, TimeLineCustomViewLeft lineBar) {

        boolean selectedStart = false;
        // Sorting by time lets the backward loop below meet the day's latest entry first.
        ArrayList<ScheduleEntry> entries = schedule.getEntriesFor(day);
        Collections.sort(entries, new ScheduleOrderComparator());
        int i;

        // Only the latest enabled entry sets the tint. If it is powered, its mode color is used
        // and the next powered entry ends the loop; if it is off, the bar turns off_mode and
        // earlier unpowered entries are ignored. For example, entries of cool and on at 08:00 and
        // off at 22:00 give off_mode.
        for (i = entries.size(); i > 0; i--) {
            if (entries.get(i - 1).enabled) {
                ControlValues controlValues = entries.get(i - 1).settings;
                boolean power = controlValues.power;
                String modeValue = String.valueOf(controlValues.mode);
                if (power) {
                    if (selectedStart) break;
                    selectedStart = true;
                    // A mode outside 0 to 5 sets no tint, yet selectedStart is already true, so
                    // the off_mode fallback after the loop is skipped and the bar keeps the tint
                    // it had before.
                    switch (modeValue) {
                        case "0":
                            lineBar.setTint(resources.getColor(R.color.auto_mode));
                            break;
                        case "1":
                            lineBar.setTint(resources.getColor(R.color.cool_mode));
                            break;
                        case "2":
                            lineBar.setTint(resources.getColor(R.color.heat_mode));
                            break;
                        case "3":
                            lineBar.setTint(resources.getColor(R.color.dry_mode));
                            break;
                        case "4":
                            lineBar.setTint(resources.getColor(R.color.fan_mode));
                            break;
                        case "5":
                            lineBar.setTint(resources.getColor(R.color.ventilation_mode));
                            break;
                    }
                } else if (!selectedStart) {
                    lineBar.setTint(resources.getColor(R.color.off_mode));
                    selectedStart = true;
                }
            }
        }

        // Reached when the day has no enabled entries at all.
        if (!selectedStart) {
            lineBar.setTint(resources.getColor(R.color.off_mode));
        }

    }

    /**
     * Converts an operation mode string into its color resource id
     *
     * @param dayString Operation mode
     */
    static int getColorResId(String dayString) {
        // Any other text falls back to auto_mode, unlike addSegment, which leaves both of its
        // colors at 0 for an unknown mode.
        switch (dayString) {
            case "0":
                return R.color.auto_mode;
            case "1":
                return R.color.cool_mode;
            case "2":
                return R.color.heat_mode;
            case "3":
                return R.color.dry_mode;
            case "4":
                return R.color.fan_mode;
            case "5":
                return R.color.ventilation_mode;
            default:
                return R.color.auto_mode;
        }
    }

    /**
     * Converts a week day as a number into a DayOfWeek
     *
     * @return DayOfWeek Day of the week
     * @param day Day of the week
     */
    //Getting days as DayOfWeek enum
    static DayOfWeek toDay(int day) {
        // Reverses the dayIndex numbering set in the constructor; a number outside 0 to 6 gives
        // Sunday.
        switch (day) {
            case 0:
                return DayOfWeek.Sun;
            case 1:
                return DayOfWeek.Mon;
            case 2:
                return DayOfWeek.Tue;
            case 3:
                return DayOfWeek.Wed;
            case 4:
                return DayOfWeek.Thu;
            case 5:
                return DayOfWeek.Fri;
            case 6:
                return DayOfWeek.Sat;
            default:
                return DayOfWeek.Sun;
        }
    }

    /**
     * Adds the colored views of one schedule item to the day bar
     *
     * @param index Index of the schedule item in the positions
     * @param backgroundColor Operation mode of the schedule item
     */
    public final void addSegment(int index, String backgroundColor, View dayLine, LinearLayout layoutBar, TimeLineCustomViewRight rightBar) {

        int selectedBackColor = 0;
        int headColor = 0;

        // headColor paints the span after the marker and selectedBackColor paints the marker
        // itself; an unknown mode leaves both at 0.
        switch (backgroundColor) {
            case "0":
                headColor = resources.getColor(R.color.auto_mode);
                selectedBackColor = resources.getColor(R.color.auto_mode_light);
                break;
            case "1":
                headColor = resources.getColor(R.color.cool_mode);
                selectedBackColor = resources.getColor(R.color.cool_mode_light);
                break;
            case "2":
                headColor = resources.getColor(R.color.heat_mode);
                selectedBackColor = resources.getColor(R.color.heat_mode_light);
                break;
            case "3":
                headColor = resources.getColor(R.color.dry_mode);
                selectedBackColor = resources.getColor(R.color.dry_mode_light);
                break;
            case "4":
                headColor = resources.getColor(R.color.fan_mode);
                selectedBackColor = resources.getColor(R.color.fan_mode_light);
                break;
            case "5":
                headColor = resources.getColor(R.color.ventilation_mode);
                selectedBackColor = resources.getColor(R.color.ventilation_mode_light);
                break;
        }

        //Merge into the previous segment if positions are too close
        if (index != positions.length - 1) {
            // Compares the gap to the next entry with the 4 dp marker width. With density 2 and
            // positions 10 and 11, the gap is 2 px against 8 px, so this entry draws nothing and
            // its gap widens the last view already in the bar. If the bar is still empty, nothing
            // is widened but the method still returns. The last entry never merges, since it has
            // no next entry.
            if (positions[index + 1] * density - positions[index] * density < 4 * density) {

                if (layoutBar.getChildCount() != 0) {
                    int deltaWidth = (int) (positions[index + 1] * density) - (int) (positions[index] * density);
                    deltaWidth += layoutBar.getChildAt(layoutBar.getChildCount() - 1).getLayoutParams().width;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(deltaWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutBar.getChildAt(layoutBar.getChildCount() - 1).setLayoutParams(params);
                }

                return;
            }
        }

        // Remembers the first entry actually drawn, because the bar's leading margin must come
        // from that entry's position and not from a merged entry before it.
        if (startIndex.equals("")) {
            startIndex = String.valueOf(index);
        }

        dayLine.setBackgroundColor(selectedBackColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (4 * density), LinearLayout.LayoutParams.MATCH_PARENT);

        //Add space at beginning of timeline
        if (layoutBar.getChildCount() == 0) {
            if (positions[Integer.parseInt(startIndex)] != 0) {
                int offset = (int) ((positions[Integer.parseInt(startIndex)] - 2) * density);
                params.setMargins(offset, 0, 0, 0);
            }
            dayLine.setLayoutParams(params);
        }
        layoutBar.addView(dayLine, params);

        View margin = new View(activity);
        int continueColor = headColor;
        margin.setBackgroundColor(continueColor);

        // Compares position values, so an entry at the same position as the last one counts as
        // last: its span fills the rest of the bar and sets the right bar's color. In the other
        // branch the index cannot be the last one, so reading index + 1 stays in bounds.
        if (positions[index] == positions[positions.length - 1]) {
            rightBar.setTint(continueColor);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            double timeWidth = 4 * density;
            // The span runs to the next entry minus the marker already drawn. Positions 30 and 60
            // at density 2 give 120 - 60 - 8 = 52 px, and a negative result is clamped to a width
            // of 0.
            int widthDelta = (int) (positions[index + 1] * density - positions[index] * density - timeWidth);
            params = new LinearLayout.LayoutParams(widthDelta, LinearLayout.LayoutParams.MATCH_PARENT);

            if (params.width < 0) {
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            }
        }
        layoutBar.addView(margin, params);

    }

    /**
     * Builds a dayLine for a certain day depending on the passed day
     *
     * @param day Day of the week for which to display
     * @param layoutBar Layout where we add point to point
     * @param timeline TimelineView of left bar
     * @param lineBar TimelineView of right bar
     */
    final void addDayBar(DayOfWeek day, LinearLayout layoutBar, TimeLineCustomViewLeft timeline,
    		TimeLineCustomViewRight lineBar) {

        View dayLine;
        LinearLayout.LayoutParams dayLineParams;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        boolean status = false;
        ArrayList<ScheduleEntry> entries = schedule.getEntriesFor(day);

        // status becomes true if any entry of the day is enabled, even when it is not the latest
        // one.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).enabled) {  //check if should be displayed
                status = true;
            }
        }

        if (entries.size() == 0 || !status) { //no enabled items for this day
            // With no enabled entry on this day, the search starts two days before startDay's
            // index. For example, Monday (1) gives -1, which wraps to 6, Saturday.
            int currentDay = dayIndex - 2;
            //wrap negative indices around the week
            switch (currentDay) {
                case -1:
                    currentDay = 6;
                    break;
                case -2:
                    currentDay = 5;
            }
            // This local hides the field of the same name, so the field is not changed here.
            boolean selected = false;
            ArrayList<ScheduleEntry> newEntries;
            int j = 0;
            ScheduleEntry scheduleEntry = null;


            // Looks back over at most five days, wrapping from 0 to 6, and stops at the first day
            // that has an enabled entry, taking that day's latest enabled one. For Monday the days
            // tried are Saturday, Friday, Thursday, Wednesday and Tuesday.
            while (j < 5) {
                newEntries = schedule.getEntriesFor(toDay(currentDay));

                if (newEntries.size() != 0) {
                    Collections.sort(newEntries, new ScheduleOrderComparator());
                    for (int k = newEntries.size(); k > 0; k--) {
                        if (newEntries.get(k - 1).enabled) {
                            scheduleEntry = newEntries.get(k - 1);
                            selected = true;
                            break;
                        }
                    }
                }
                if (currentDay > 0) {
                    currentDay--;
                } else {
                    currentDay = 6;
                }

                if (selected) break;
                j++;
            }

            // Only a powered entry changes anything. When none was found or the entry found is
            // off, the bar and both tints stay as they were; otherwise the whole bar and both side
            // bars take that entry's mode color.
            if (selected && scheduleEntry.settings.power) {
                dayLine = new View(activity);
                dayLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                dayLine.setBackgroundColor(resources.getColor(getColorResId(String.valueOf(scheduleEntry.settings.mode))));
                // Clears any earlier segments so that the single full-width view is the bar's only
                // child.
                layoutBar.removeAllViews();
                layoutBar.addView(dayLine, dayLineParams);
                int tint = resources.getColor(getColorResId(String.valueOf(scheduleEntry.settings.mode)));
                timeline.setTint(tint);
                lineBar.setTint(tint);
            }
        } else {
            Collections.sort(entries, new ScheduleOrderComparator());
            // Walks back from the latest entry and skips disabled ones; the first enabled entry
            // decides. A powered entry fills the bar with its color, takes the left colors from
            // the previous day and tints the right bar, while an unpowered one stops the loop with
            // nothing changed.
            for (int i = entries.size(); i > 0; i--) {
                if (entries.get(i - 1).enabled && entries.get(i - 1).settings.power) {
                    dayLine = new View(activity);
                    dayLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    dayLine.setBackgroundColor(resources.getColor(getColorResId(String.valueOf(entries.get(i - 1).settings.mode))));
                    layoutBar.removeAllViews();
                    layoutBar.addView(dayLine, dayLineParams);
                    setLeftColors(timeline);
                    int tint = resources.getColor(getColorResId(String.valueOf(entries.get(i - 1).settings.mode)));
                    lineBar.setTint(tint);
                    break;
                } else if (entries.get(i - 1).enabled && !entries.get(i - 1).settings.power) {
                    break;
                }
            }

        }
    }

    /**
     * Initialize left side colors
     *
     */
    public final void setLeftColors(TimeLineCustomViewLeft left) {
        // Picks the day before startDay, the same pairing the constructor stores in previousDay,
        // and covers each of the seven days.
        switch (startDay) {
            case Sun:
                applyLeftColors(DayOfWeek.Sat, left);
                break;
            case Mon:
                applyLeftColors(DayOfWeek.Sun, left);
                break;
            case Tue:
                applyLeftColors(DayOfWeek.Mon, left);
                break;
            case Wed:
                applyLeftColors(DayOfWeek.Tue, left);
                break;
            case Thu:
                applyLeftColors(DayOfWeek.Wed, left);
                break;
            case Fri:
                applyLeftColors(DayOfWeek.Thu, left);
                break;
            case Sat:
                applyLeftColors(DayOfWeek.Fri, left);
        }
    }

}
