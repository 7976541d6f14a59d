/*
 * Builds the row of seven day columns for the schedule screen, ordered by the default locale's
 * first day of week, and turns taps on the day labels into one selected day. The constructor looks
 * up the views, then posts a pass that rebuilds the container in that order. onTouch maps each
 * label to its slider position and passes the event to handleDayTouch. That method repaints labels
 * through setDayState, records the choice in selectedDays and on the schedule fragment, and asks
 * DaySlider to animate. Touches are refused while that slider is animating.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class WeekdaySelector implements View.OnTouchListener {
    /**
     * 曜日ごとの列.
     */
    private ArrayList<LinearLayout> dayColumns = new ArrayList<LinearLayout>();
    /**
     * 曜日ボタン.
     */
    private ArrayList<TextView> dayLabels = new ArrayList<TextView>();
    /**
     * 曜日ボタンの下のインジケータ.
     */
    private ArrayList<View> dayIndicators = new ArrayList<View>();
    /**
     * 選択した曜日です。.
     */
    boolean[] selectedDays = new boolean[7];
    /**
     * 週の最初.
     */
    int firstDayOfWeek;
    /**
     * アクティビティ.
     */
    private MainActivity activity;
    /**
     * リソース.
     */
    private Resources resources;
    /**
     * ルートビュー.
     */
    private View rootView;
    /**
     * 密度.
     */
    private double density;
    /**
     * ボタンの親ビュー.
     */
    private LinearLayout container;
    /**
     * スクロール.
     */
    private ScrollView scrollView;

    /**
     * 日のボタンと背景が含む一列（月曜日）.
     */
    private LinearLayout mondayRow;
    /**
     * 日のボタンと背景が含む一列（火曜日）.
     */
    private LinearLayout tuesdayRow;
    /**
     * 日のボタンと背景が含む一列（水曜日）.
     */
    private LinearLayout wednesdayRow;
    /**
     * 日のボタンと背景が含む一列（木曜日）.
     */
    private LinearLayout thursdayRow;
    /**
     * 日のボタンと背景が含む一列（金曜日）.
     */
    private LinearLayout fridayRow;
    /**
     * 日のボタンと背景が含む一列（土曜日）.
     */
    private LinearLayout saturdayRow;
    /**
     * 日のボタンと背景が含む一列（日曜日）.
     */
    private LinearLayout sundayRow;

    /**
     * 日曜日のラベル.
     */
    TextView sundayLabel;
    /**
     * 月曜日のラベル.
     */
    TextView mondayLabel;
    /**
     * ラベル（火曜日）.
     */
    TextView tuesdayLabel;
    /**
     * ラベル（水曜日）.
     */
    TextView wednesdayLabel;
    /**
     * ラベル（木曜日）.
     */
    TextView thursdayLabel;
    /**
     * ラベル（金曜日）.
     */
    TextView fridayLabel;
    /**
     * ラベル（土曜日）.
     */
    TextView saturdayLabel;

    /**
     * インジケータ（日曜日）.
     */
    View sundayIndicator;
    /**
     * インジケータ（月曜日）.
     */
    View mondayIndicator;
    /**
     * インジケータ（火曜日）.
     */
    View tuesdayIndicator;
    /**
     * インジケータ（水曜日）.
     */
    View wednesdayIndicator;
    /**
     * インジケータ（木曜日）.
     */
    View thursdayIndicator;
    /**
     * インジケータ（金曜日）.
     */
    View fridayIndicator;
    /**
     * インジケータ（土曜日）.
     */
    View saturdayIndicator;
    /**
     * 曜日スライダー.
     */
    DaySlider weekSlider;

    /**
     * 曜日選択用コントロール.
     * @param mainActivity アクティビティ
     * @param rootearView ルートビュー
     * @param scrollView スクロールビューです。.
     * @param container コンテナ.
     */
    public WeekdaySelector(MainActivity mainActivity, View rootearView, ScrollView scrollView, LinearLayout container) {

        activity = mainActivity;
        resources = activity.getResources();
        rootView = rootearView;
        // Pixels per dp, used below to turn the 12 dp end margins into pixels.
        density = resources.getDisplayMetrics().density;

        // Read once here; the column order and every index mapping in onTouch depend on this
        // value.
        firstDayOfWeek = Calendar.getInstance(Locale.getDefault())
                .getFirstDayOfWeek();

        this.container = container;
        this.scrollView = scrollView;

        // dayColumns holds slider order: Sunday first for any locale whose week does not start on
        // Monday, otherwise Monday first with Sunday last. The position numbers passed in onTouch
        // and used by DaySlider are indices into this list, so the two orders must stay in step.
        if (firstDayOfWeek != Calendar.MONDAY) {
            sundayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_sunday_row);
            dayColumns.add(sundayRow);
            mondayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_monday_row);
            dayColumns.add(mondayRow);
            tuesdayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_tuesday_row);
            dayColumns.add(tuesdayRow);
            wednesdayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_wednesday_row);
            dayColumns.add(wednesdayRow);
            thursdayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_thursday_row);
            dayColumns.add(thursdayRow);
            fridayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_friday_row);
            dayColumns.add(fridayRow);
            saturdayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_saturday_row);
            dayColumns.add(saturdayRow);
        } else {
            mondayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_monday_row);
            dayColumns.add(mondayRow);
            tuesdayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_tuesday_row);
            dayColumns.add(tuesdayRow);
            wednesdayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_wednesday_row);
            dayColumns.add(wednesdayRow);
            thursdayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_thursday_row);
            dayColumns.add(thursdayRow);
            fridayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_friday_row);
            dayColumns.add(fridayRow);
            saturdayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_saturday_row);
            dayColumns.add(saturdayRow);
            sundayRow = (LinearLayout) rootView
                    .findViewById(R.id.week_slider_sunday_row);
            dayColumns.add(sundayRow);

        }

        // Labels and indicators are always stored Sunday to Saturday, unlike dayColumns, so index
        // j in dayLabels and dayIndicators names the same day but not always the same slider
        // position. Each label routes its touches to this object's onTouch.
        sundayLabel = (TextView) rootView
                .findViewById(R.id.schedule_week_sunday_label);
        sundayLabel.setOnTouchListener(this);
        dayLabels.add(sundayLabel);

        mondayLabel = (TextView) rootView
                .findViewById(R.id.schedule_week_monday_label);
        mondayLabel.setOnTouchListener(this);
        dayLabels.add(mondayLabel);

        tuesdayLabel = (TextView) rootView
                .findViewById(R.id.schedule_week_tuesday_label);
        tuesdayLabel.setOnTouchListener(this);
        dayLabels.add(tuesdayLabel);

        wednesdayLabel = (TextView) rootView
                .findViewById(R.id.schedule_week_wednesday_label);
        wednesdayLabel.setOnTouchListener(this);
        dayLabels.add(wednesdayLabel);

        thursdayLabel = (TextView) rootView
                .findViewById(R.id.schedule_week_thursday_label);
        thursdayLabel.setOnTouchListener(this);
        dayLabels.add(thursdayLabel);

        fridayLabel = (TextView) rootView
                .findViewById(R.id.schedule_week_friday_label);
        fridayLabel.setOnTouchListener(this);
        dayLabels.add(fridayLabel);

        saturdayLabel = (TextView) rootView
                .findViewById(R.id.schedule_week_saturday_label);
        saturdayLabel.setOnTouchListener(this);
        dayLabels.add(saturdayLabel);

        sundayIndicator = rootView
                .findViewById(R.id.schedule_week_sunday_indicator);
        dayIndicators.add(sundayIndicator);

        mondayIndicator = rootView
                .findViewById(R.id.schedule_week_monday_indicator);
        dayIndicators.add(mondayIndicator);

        tuesdayIndicator = rootView
                .findViewById(R.id.schedule_week_tuesday_indicator);
        dayIndicators.add(tuesdayIndicator);

        wednesdayIndicator = rootView
                .findViewById(R.id.schedule_week_wednesday_indicator);
        dayIndicators.add(wednesdayIndicator);

        thursdayIndicator = rootView
                .findViewById(R.id.schedule_week_thursday_indicator);
        dayIndicators.add(thursdayIndicator);

        fridayIndicator = rootView
                .findViewById(R.id.schedule_week_friday_indicator);
        dayIndicators.add(fridayIndicator);

        saturdayIndicator = rootView
                .findViewById(R.id.schedule_week_saturday_indicator);
        dayIndicators.add(saturdayIndicator);

        // Its animating flag is what onTouch checks before handling any event.
        weekSlider = new DaySlider();

        // Runs later from the UI handler's queue rather than inside the constructor, so the
        // container is rebuilt after construction returns.
        MainActivity.uiHandler.post(new Runnable() {

            public void run() {
                // Clearing first leaves the container holding only the columns in dayColumns order
                // plus their spacers.
                container.removeAllViews();

                // Each column is followed by a zero-width spacer with weight 1, giving 14
                // children: columns at even indices 0 to 12, spacers at odd indices, with the
                // spare width split evenly between the spacers.
                for (LinearLayout view : dayColumns) {
                    container.addView(view);
                    View spacer = new View(activity);
                    LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(
                            0, 1);
                    mparams.weight = 1;
                    container.addView(spacer, mparams);
                }
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        container.getChildAt(0).getLayoutParams());
                // 12 dp left margin on the first column; at density 2.0 that is 24 px.
                params1.setMargins((int) (12 * density), 0, 0, 0);
                container.getChildAt(0).setLayoutParams(params1);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        container.getChildAt(13).getLayoutParams());
                params2.setMargins(0, 0, (int) (12 * density), 0);
                container.getChildAt(13).setLayoutParams(params2);

            }
        });
    }

    /**
     * タッチイベントを処理する.
     * @param event イベント
     * @param label ラベル
     * @param indicator インジケータ
     * @param skedDay 曜日
     * @param dayIndex スライダー上の曜日インデックス
     * @param skedDayIndex 選択状態配列のインデックス
     */
    private void handleDayTouch(MotionEvent event, TextView label, View indicator, DayOfWeek skedDay, int dayIndex, int skedDayIndex) {
        // Set only when the pointer lies inside the label, so only a release inside the label
        // changes the selection. Outside it, the label's pressed look is dropped and its stored
        // state redrawn.
        boolean triggerDown = false;
        if (ControlUtils.isTouchInside(event, label)) {
            // This event is inside this label
            triggerDown = true;
        } else {
            // This event is not inside this label
            if (selectedDays[skedDayIndex]) {
                // This is the currently selected day
                setDayState(label, indicator, true);
            } else {
                // This is not the selected day
                setDayState(label, indicator, false);
            }
        }

        // The pressed colour is applied after the inside check, so it stays until a later event
        // redraws the label.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            label.setTextColor(resources.getColor(R.color.pressed_text_color));
        }

        // A cancelled gesture restores the label's stored selected or unselected look.
        if ((event.getAction() == MotionEvent.ACTION_CANCEL)) {
            if (selectedDays[skedDayIndex]) {
                // This is the currently selected day
                setDayState(label, indicator, true);
            } else {
                // This is not the selected day
                setDayState(label, indicator, false);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (triggerDown) {
                // Clears all seven labels and all seven selection slots before marking this one,
                // so exactly one day is selected afterwards. dayLabels runs Sunday to Saturday
                // while selectedDays uses slider positions, which matters only for single entries,
                // not for clearing them all.
                for (int j = 0; j < dayLabels.size(); j++) {
                    setDayState(dayLabels.get(j), dayIndicators.get(j), false);
                    selectedDays[j] = false;
                }

                setDayState(label, indicator, true);
                selectedDays[skedDayIndex] = true;
                // The fragment's week type changes before the slide starts; DaySlider applies the
                // same day to the content while the view is off screen.
                MainActivity.getScheduleFragment().weekType = skedDay;
                // dayIndex is the slider position: in a Monday-first week, going from Monday (0)
                // to Sunday (6) gives 7 - 6 = 1 step from the left.
                weekSlider.moveToDay(dayIndex, skedDay, scrollView);
            }
        }
    }

    /**
     * 全ての曜日の表示を未選択に戻し、週の最初の日を選択します。.
     */
    public void selectFirstDay() {
        // Paints every day with the same colours setDayState uses for an unselected day and clears
        // all selection slots.
        for (int i = 0; i < dayLabels.size(); i++) {
            dayLabels.get(i).setTextColor(resources.getColor(R.color.text_color));
            dayIndicators.get(i).setBackgroundColor(resources.getColor(R.color.day_unselected));
            selectedDays[i] = false;
        }

        // Index 0 is the first slider position in both orders: Monday for a Monday first day,
        // Sunday for any other, as the columns are built.
        if (firstDayOfWeek != Calendar.MONDAY) {
            // Same colours as a selected day in setDayState, applied directly; slot 0 is the first
            // slider position.
            sundayLabel.setTextColor(resources.getColor(R.color.alt_text_color));
            sundayIndicator.setBackgroundColor(resources.getColor(R.color.day_selected));
            MainActivity.getScheduleFragment().weekType = DayOfWeek.Sun;
            selectedDays[0] = true;
        } else if (firstDayOfWeek == Calendar.MONDAY) {
            mondayLabel.setTextColor(resources.getColor(R.color.alt_text_color));
            mondayIndicator.setBackgroundColor(resources.getColor(R.color.day_selected));
            MainActivity.getScheduleFragment().weekType = DayOfWeek.Mon;
            selectedDays[0] = true;
        }
    }

    /**
     * テキストとパネルの色を設定します。.
     * @param dayTextView TextView control
     * @param dayIndicator View control, serves as background under textview
     * @param selected 選択された場合はtrue
     */
    public void setDayState(TextView dayTextView, View dayIndicator, boolean selected) {
        // Only paints: callers keep selectedDays in step themselves. Selected uses alt_text_color
        // and day_selected, unselected uses text_color and day_unselected.
        if (selected) {
            dayTextView.setTextColor(resources.getColor(R.color.alt_text_color));
            dayIndicator.setBackgroundColor(resources.getColor(R.color.day_selected));
        } else {
            dayTextView.setTextColor(resources.getColor(R.color.text_color));
            dayIndicator.setBackgroundColor(resources.getColor(R.color.day_unselected));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // While a slide runs every event is declined, including the release, so a tap cannot start
        // a second slide or change the selection mid-animation.
        if (weekSlider.animating) {
            return false;
        }
        // Each label passes the same number as dayIndex and skedDayIndex: its position in
        // dayColumns. Monday-first locales give Monday 0 through Saturday 5 and Sunday 6; others
        // give Sunday 0 through Saturday 6.
        switch (v.getId()) {
            case R.id.schedule_week_sunday_label:
                if (firstDayOfWeek == Calendar.MONDAY) {
                    handleDayTouch(event, sundayLabel, sundayIndicator, DayOfWeek.Sun, 6, 6);
                } else {
                    handleDayTouch(event, sundayLabel, sundayIndicator, DayOfWeek.Sun, 0, 0);
                }
                break;

            case R.id.schedule_week_monday_label:
                if (firstDayOfWeek == Calendar.MONDAY) {
                    handleDayTouch(event, mondayLabel, mondayIndicator, DayOfWeek.Mon, 0, 0);
                } else {
                    handleDayTouch(event, mondayLabel, mondayIndicator, DayOfWeek.Mon, 1, 1);
                }
                break;

            case R.id.schedule_week_tuesday_label:
                if (firstDayOfWeek == Calendar.MONDAY) {
                    handleDayTouch(event, tuesdayLabel, tuesdayIndicator, DayOfWeek.Tue, 1, 1);
                } else {
                    handleDayTouch(event, tuesdayLabel, tuesdayIndicator, DayOfWeek.Tue, 2, 2);
                }
                break;

            case R.id.schedule_week_wednesday_label:
                if (firstDayOfWeek == Calendar.MONDAY) {
                    handleDayTouch(event, wednesdayLabel, wednesdayIndicator, DayOfWeek.Wed, 2, 2);
                } else {
                    handleDayTouch(event, wednesdayLabel, wednesdayIndicator, DayOfWeek.Wed, 3, 3);
                }
                break;

            case R.id.schedule_week_thursday_label:

                if (firstDayOfWeek == Calendar.MONDAY) {
                    handleDayTouch(event, thursdayLabel, thursdayIndicator, DayOfWeek.Thu, 3, 3);
                } else {
                    handleDayTouch(event, thursdayLabel, thursdayIndicator, DayOfWeek.Thu, 4, 4);
                }
                break;

            case R.id.schedule_week_friday_label:
                if (firstDayOfWeek == Calendar.MONDAY) {
                    handleDayTouch(event, fridayLabel, fridayIndicator, DayOfWeek.Fri, 4, 4);
                } else {
                    handleDayTouch(event, fridayLabel, fridayIndicator, DayOfWeek.Fri, 5, 5);
                }
                break;

            case R.id.schedule_week_saturday_label:
                if (firstDayOfWeek == Calendar.MONDAY) {
                    handleDayTouch(event, saturdayLabel, saturdayIndicator, DayOfWeek.Sat, 5, 5);
                } else {
                    handleDayTouch(event, saturdayLabel, saturdayIndicator, DayOfWeek.Sat, 6, 6);
                }
                break;

        }
        // Returning true consumes the event, so the label keeps receiving the rest of the gesture,
        // including the move, up and cancel events that handleDayTouch reacts to.
        return true;
    }
}
