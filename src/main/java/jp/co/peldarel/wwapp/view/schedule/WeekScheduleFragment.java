/*
 * A weekly schedule editor screen built on ScheduleEditFragment; initialize must run before the
 * view is created, because onCreateView reads the timer data, unit, entry day and slot count it
 * stores. onCreateView sizes a footer spacer from the fan and shown flags, hands it to a
 * PanelSlideAnimator, wires seven day buttons, orders the day columns by the locale's first
 * weekday, marks the entry day, disables full days and builds one row per schedulable unit from
 * the schedule fragment's shared map. Day touches go through onTouch to handleDayTouch, which
 * returns its result in the shared selected field and updates which unit rows stay selectable.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.wwapp.layers.LayerGroups;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class WeekScheduleFragment extends ScheduleEditFragment implements View.OnTouchListener
{
    private Button sunButton;
    private Button monButton;
    private Button tueButton;
    private Button wedButton;
    private Button thuButton;
    private Button friButton;
    private Button satButton;
    
    // 曜日用ボタンのリスト
    private ArrayList<Button> dayButtons = new ArrayList<Button>();
    
    // 曜日用縦列のリスト
    private ArrayList<LinearLayout> dayColumns = new ArrayList<LinearLayout>();
    
    /**
     * Per-day selection flags; onTouch passes each one to handleDayTouch and overwrites it with
     * the result afterwards.
     */
    private boolean sunSelected = false;
    private boolean monSelected;
    private boolean tueSelected;
    private boolean wedSelected;
    private boolean thuSelected;
    private boolean friSelected;
    private boolean satSelected;
    private LinearLayout weekContainer;
    private LinearLayout sundayColumn;
    private LinearLayout mondayColumn;
    private LinearLayout tuesdayColumn;
    private LinearLayout wednesdayColumn;
    private LinearLayout thursdayColumn;
    private LinearLayout fridayColumn;
    private LinearLayout saturdayColumn;
    private Resources resources;
    private LinearLayout.LayoutParams layoutParams;
    private View spacerView;
    private int spacerMode;
    private LinearLayout footerContainer;
    private LinearLayout timelineContainer;
    private LinearLayout scheduleContainer;
    private LayoutInflater inflater;
    private double density;
    private int firstDayOfWeek;
    /**
     * Scratch result shared between handleDayTouch and onTouch; it only holds a meaningful value
     * right after handleDayTouch returns.
     */
    private boolean selected = false;
    /**
     * Entry count that makes a day full: a day whose entry list has exactly this size is disabled
     * in refreshDayButtons and blocks rows in updateRowsSelection. initialize replaces the default
     * with its count.
     */
    private int slotCount = 6;
    private int counter = 0;
	/**
	 * Replaced in onCreateView by the schedule fragment's scheduleItems, so both names then refer
	 * to the same map object.
	 */
	private HashMap<String, ScheduleView> scheduleMap = new HashMap<String, ScheduleView>();

    /**
     * Stores the editing context in inherited fields and must be called before onCreateView. When
     * extras is null the values come from the model-info listener registered for the unit's first
     * endpoint, so the unit needs at least one endpoint in that case.
     */
    public final void initialize(ScheduleTimer scheduleData, DeviceNode unit, DayOfWeek dayEntry, HashMap<String, String> extras, int count)
    {
		this.scheduleData = scheduleData;
		this.unit = unit;
		this.dayEntry = dayEntry;
        slotCount = count;
		
		try
        {
            this.extras = (extras != null) ? extras : DeviceSession.getListenerRegistry().findListener(unit.endpoints.get(0), MessageType.DKModelInfo).getValues();
		}
        catch (NullPointerException e)
        {
            this.extras = DeviceSession.getListenerRegistry().findListener(unit.endpoints.get(0), MessageType.DKModelInfo).getValues();
		}

		mode = 1;
        MainActivity.getScheduleFragment().needsReload = true;
    }

    @Override
    public final void sendSchedule(DeviceNode node, DaySchedule data, boolean toAll)
    {
        super.sendSchedule(node, data, toAll);
    }

    // ----------------------------------
    // ライフサイクルのオーバーライド
    // ----------------------------------
    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	this.inflater = inflater;
        rootView = this.inflater.inflate(R.layout.fragment_app_timer_week, container, false);

        // スーパクラスの処理
        super.onCreateView(inflater, container, savedInstanceState);

        // リソースを取得する
        resources = getResources();

        // 画面密度を取得する
        density = resources.getDisplayMetrics().density;

        buttonIndex = 1;

        // スペーサー用のレイアウトを設定する
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (2.0D * timeRow.getLayoutParams().height));

        // Spacer height and panel index follow fanEnabled and wasShown. With timeRow 40, modeRow
        // 50 and extraRow 30 px: both true gives 2*40+50+30 = 160 and index 0; fan only gives 130,
        // index 2, spacerMode 3; shown only gives 130, index 2, spacerMode 4; neither gives 80 and
        // index 1. In the first and last cases spacerMode keeps its previous value, 0 on a new
        // fragment.
        if ((fanEnabled) && (wasShown))
        {
			buttonIndex = 0;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((2.0D * timeRow.getLayoutParams().height +
			                                                                                            modeRow.getLayoutParams().height +
			                                                                                            extraRow.getLayoutParams().height)));
		}
        else if ((fanEnabled) && (!wasShown))
        {
            buttonIndex = 2;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((2.0D * timeRow.getLayoutParams().height +
			                                                                                            modeRow.getLayoutParams().height)));
            this.spacerMode = 3;
        }
        else if ((!fanEnabled) && (wasShown))
        {
            buttonIndex = 2;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((2.0D * timeRow.getLayoutParams().height +
			                                                                                            modeRow.getLayoutParams().height)));
            this.spacerMode = 4;
        }
        else
        {
            buttonIndex = 1;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((2.0D * timeRow.getLayoutParams().height)));
		}

        // パネルアニメーターを生成する
        final LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.panelRoot);
        this.timelineContainer = (LinearLayout) rootView.findViewById(R.id.LayoutTimeSlots);
        this.scheduleContainer = (LinearLayout) rootView.findViewById(R.id.scheduleContainer);
        this.footerContainer = (LinearLayout) rootView.findViewById(R.id.footerContainer);
        
        // The spacer is added to the footer hidden and then handed to the animator below.
        this.spacerView = new View(this.activity);
        this.spacerView.setLayoutParams(this.layoutParams);
        this.spacerView.setBackgroundColor(this.resources.getColor(R.color.btn_normal));
        this.footerContainer.addView(this.spacerView);
        this.spacerView.setVisibility(View.GONE);
        // buttonIndex and spacerMode must be set before this line: ints are copied into the call,
        // so any later change to spacerMode in this method does not reach the animator.
        touchState = new PanelSlideAnimator(overlay, rangeRow, modeRow, extraRow, timelineContainer, spacerView, buttonIndex, spacerMode);

        // モード選択ボタンを取得する
        valueText = ((TextView) rootView.findViewById(R.id.modeText)); // モード表示テキスト
        // refreshDayButtons pairs dayButtons.get(i) with LayerGroups.weekdays.get(i), so this add
        // order must follow that list's order.
        dayButtons.clear();
        // Every button first routes its touches to onTouch; the entry day and any full days lose
        // the listener again further down.
        sunButton = ((Button) rootView.findViewById(R.id.sunday));
        sunButton.setOnTouchListener(this);
        dayButtons.add(sunButton);
        monButton = ((Button) rootView.findViewById(R.id.monday));
        monButton.setOnTouchListener(this);
        dayButtons.add(monButton);
        tueButton = ((Button) rootView.findViewById(R.id.tuesday));
        tueButton.setOnTouchListener(this);
        dayButtons.add(tueButton);
        wedButton = ((Button) rootView.findViewById(R.id.wednesday));
        wedButton.setOnTouchListener(this);
        dayButtons.add(wedButton);
        thuButton = ((Button) rootView.findViewById(R.id.thursday));
        thuButton.setOnTouchListener(this);
        dayButtons.add(thuButton);
        friButton = ((Button) rootView.findViewById(R.id.friday));
        friButton.setOnTouchListener(this);
        dayButtons.add(friButton);
        satButton = ((Button) rootView.findViewById(R.id.saturday));
        satButton.setOnTouchListener(this);
        dayButtons.add(satButton);
        weekContainer = ((LinearLayout) rootView.findViewById(R.id.weekContainer));
        sundayColumn = ((LinearLayout) rootView.findViewById(R.id.sundayColumn));
        mondayColumn = ((LinearLayout) rootView.findViewById(R.id.mondayColumn));
        tuesdayColumn = ((LinearLayout) rootView.findViewById(R.id.tuesdayColumn));
        wednesdayColumn = ((LinearLayout) rootView.findViewById(R.id.wednesdayColumn));
        thursdayColumn = ((LinearLayout) rootView.findViewById(R.id.thursdayColumn));
        fridayColumn = ((LinearLayout) rootView.findViewById(R.id.fridayColumn));
        saturdayColumn = ((LinearLayout) rootView.findViewById(R.id.saturdayColumn));

        // カレンダーを取得する
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        // カレンダーから曜日の並びを取得する
        firstDayOfWeek = cal.getFirstDayOfWeek();

        // Cleared first so a recreated view does not keep columns from an earlier call; dayColumns
        // holds the display order, not the button order.
        dayColumns.clear();
        // 月曜始まり以外の場合
        if (firstDayOfWeek != Calendar.MONDAY)
        {
            // Every first weekday other than Monday, Saturday included, gets the Sunday-first
            // order.
            dayColumns.add(sundayColumn);
            dayColumns.add(mondayColumn);
            dayColumns.add(tuesdayColumn);
            dayColumns.add(wednesdayColumn);
            dayColumns.add(thursdayColumn);
            dayColumns.add(fridayColumn);
            dayColumns.add(saturdayColumn);
        }
        else
        {
            // 曜日用縦列を入れ替える
            dayColumns.add(mondayColumn);
            dayColumns.add(tuesdayColumn);
            dayColumns.add(wednesdayColumn);
            dayColumns.add(thursdayColumn);
            dayColumns.add(fridayColumn);
            dayColumns.add(saturdayColumn);
            dayColumns.add(sundayColumn);

        }

        // Posted to the UI handler, so the columns are reordered after onCreateView has returned.
        MainActivity.uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                weekContainer.removeAllViews();
                for (LinearLayout dayOfWeek : dayColumns)
                {
                    // addView throws IllegalStateException for a view that already has a parent,
                    // so each column is detached from wherever it still sits.
                    ViewGroup parent = (ViewGroup) dayOfWeek.getParent();
                    if (parent != null)
                    {
                        parent.removeView(dayOfWeek);
                    }
                    
                    weekContainer.addView(dayOfWeek);
                }
            }
        });
        
        // ボタンのイベント制御を行う
        switch (dayEntry)
        {
	    // 日曜日
	    case Sun:
		{
			// In this and each case below, the entry day is drawn on, loses its touch listener so
			// it cannot be deselected, and gets its flag set; the other days keep their listener
			// and start unselected.
			sunButton.setBackgroundResource(R.drawable.btn_schedule_on);
			sunButton.setTextColor(resources.getColor(R.color.btn_text_selected));
			sunButton.setOnTouchListener(null);
			sunSelected = true;
		}
		break;

	    // 月曜日
	    case Mon:
		{
			monButton.setBackgroundResource(R.drawable.btn_schedule_on);
			monButton.setTextColor(resources.getColor(R.color.btn_text_selected));
			monButton.setOnTouchListener(null);
			monSelected = true;
		}
		break;

	    // 火曜日
	    case Tue:
		{
			tueButton.setBackgroundResource(R.drawable.btn_schedule_on);
			tueButton.setTextColor(resources.getColor(R.color.btn_text_selected));
			tueButton.setOnTouchListener(null);
			tueSelected = true;
		}
		break;

	    // 水曜日
	    case Wed:
		{
			wedButton.setBackgroundResource(R.drawable.btn_schedule_on);
			wedButton.setTextColor(resources.getColor(R.color.btn_text_selected));
			wedButton.setOnTouchListener(null);
			wedSelected = true;
		}
		break;

	    // 木曜日
	    case Thu:
		{
			thuButton.setBackgroundResource(R.drawable.btn_schedule_on);
			thuButton.setTextColor(resources.getColor(R.color.btn_text_selected));
			thuButton.setOnTouchListener(null);
			thuSelected = true;
		}
		break;

	    // 金曜日
	    case Fri:
		{
			friButton.setBackgroundResource(R.drawable.btn_schedule_on);
			friButton.setTextColor(resources.getColor(R.color.btn_text_selected));
			friButton.setOnTouchListener(null);
			friSelected = true;
		}
		break;

	    // 土曜日
	    case Sat:
		{
			satButton.setBackgroundResource(R.drawable.btn_schedule_on);
			satButton.setTextColor(resources.getColor(R.color.btn_text_selected));
			satButton.setOnTouchListener(null);
			satSelected = true;
		}
		break;
			default:
		    break;
        }
        
        // Runs after the switch, so a day that is full in the active entry shows the disabled look
        // even when it is the entry day.
        refreshDayButtons();
        
        setItemSelected(dayEntry, true);
		// The rows below are built from the current contents of this shared map.
		scheduleMap = MainActivity.getScheduleFragment().scheduleItems;

        //ユニット名でソートする
		Set<Map.Entry<String, ScheduleView>> set = scheduleMap.entrySet();
		// HashMap has no order, so the entries are copied to a list and sorted by nodeName with
		// String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha".
		ArrayList<Map.Entry<String, ScheduleView>> list = new ArrayList<Map.Entry<String, ScheduleView>>(set);

		// 比較
		Collections.sort(list, new Comparator<Map.Entry<String, ScheduleView>>()
		{
			@Override
			public int compare(Map.Entry<String, ScheduleView> obj1, Map.Entry<String, ScheduleView> obj2)
			{
                return obj1.getValue().nodeName.compareTo(obj2.getValue().nodeName);
			}
        });

		// targets is rebuilt from scratch on every view creation.
		targets.clear();
		for (int i = 0; i < list.size(); i++)
        {
	            // Nodes of category CommonAdapter never get a row.
	            if ((list.get(i).getValue().node.config.address.category != DeviceType.CommonAdapter))
	            {
	                // スケジュール予約行を追加する
	                ScheduleUnitRow row = new ScheduleUnitRow(this.inflater, activity, list.get(i).getValue(), dayEntry, list.get(i).getValue().node);
	                boolean locked = false;

	                // Only rows whose timer setting has an entry at activeNo - 1 are added;
	                // activeNo counts from 1, so activeNo 1 checks entry 0.
	                if ((row.scheduleData.timerSetting != null && row.scheduleData.timerSetting.getEntry(row.scheduleData.timerSetting.activeNo - 1) != null))
	                {
	                    //有効となっている予約のみを対象とする
	                    row.scheduleData.timerSetting.getEntry(row.scheduleData.timerSetting.activeNo - 1).getEntriesFor
	                    (dayEntry);

	                    locked = true;
	                }

	                if (locked)
	                {
	                    targets.add(row);
	                    // A row view is detached from any previous parent before it joins the
	                    // container.
	                    ViewGroup rowParent = (ViewGroup) row.rootView.getParent();
	                    if (rowParent != null)
	                    {
	                        rowParent.removeView(row.rootView);
	                    }
	                    scheduleContainer.addView(row.rootView);
	                }
	            }
	        
        }

        // スケジュール選択したユニットと同じユニットの場合はタッチ不可
        disableMatchingRow();
        
        // The time starts at 00:00 and is filled from the schedule only when at least one target
        // row exists.
        hour = 0;
        minute = 0;
        setTimeText("00:00");
        
        // スケジュールデータから時間を取得する
        if (targets.size() > 0)
        {
            refreshTimeSlots();
		}

        // ---------------
        // モード選択ボタン
        // ---------------
        valueText.setText(R.string.mode_cooler);
        // These first mode calls use key "0"; the readOnly branch below then picks the final key,
        // and setModeTargets runs again with it.
        tempControl.setPowerImages(true);
        tempControl.showMode("0");
        String key = "0";
        setModeTargets(key);

        // readOnly shows key "1" with the heater label; otherwise key "0" with the cooler label.
        if (readOnly)
        {
			key = "1";
            tempControl.currentMode = key;
			valueText.setText(R.string.menu_app_timer_cloudcontrol_mode_heater);
			tempControl.showMode(key);
		}
        else
        {
			key = "0";
			tempControl.currentMode = key;
            valueText.setText(R.string.mode_cooler);
			tempControl.showMode(key);
		}

		// モード別目標値表示用テキスト
		setModeTargets(key);

        // The default target is held as a Celsius string in currentTemp whatever unit is
        // displayed.
        tempControl.currentTemp = "25";
        // The target is shown as is in Celsius and otherwise converted with
        // celsiusToFahrenheit.
        modeText.setText(MainActivity.getNetController().isCelsius() ?
									tempControl.currentTemp :
                                    String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(tempControl.currentTemp))));
        touchState.setShown(true);
        touchState.setHeaderShown(true);

        // buttonIndex 0 shows the secondary and tertiary panels and refreshes fan rates for Auto;
        // index 2 activates the extra panel; index 1 adds nothing. spacerMode is set here to the
        // same value chosen earlier.
        if (buttonIndex == 0)
        {
            touchState.setSecondaryShown(true);
            touchState.setTertiaryShown(true);
            fanRateView.refresh(OperationMode.Auto);
        }
        else if (buttonIndex == 2)
        {
            touchState.activateExtra();

            // スペーサー表示判定
            if ((fanEnabled) && (!wasShown))
            {
                this.spacerMode = 3;
                fanRateView.refresh(OperationMode.Auto);
            }
            else if ((!fanEnabled) && (wasShown))
            {
                this.spacerMode = 4;
            }
        }

        updateTargets(false);

        activity.setTitleAndNavMode(getString(R.string.app_timer_schedule_setteing), 3);
        setHasOptionsMenu(true);

        // Viewを返す
        return rootView;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Updates one day button for a single touch event and leaves the new state in the selected
     * field for onTouch to store. A touch outside the button restores its selected or normal look,
     * ACTION_DOWN shows the touched look, ACTION_CANCEL restores it, and only ACTION_UP inside the
     * button toggles the state and updates the selection and rows. Example: Monday's flag is
     * false; DOWN then UP on the button leaves selected true and Monday in the selected look.
     */
    private void handleDayTouch(MotionEvent event, Button button, boolean selectedState, DayOfWeek day)
    {
        selected = selectedState;
        boolean touched = false;
        
        if (ControlUtils.isTouchInside(event, button))
        {
			touched = true;
        }
        else
        {
            if (selected)
            {
                button.setBackgroundResource(R.drawable.btn_schedule_selected);
                button.setTextColor(resources.getColor(R.color.btn_text_selected));
                
            }
            else
            {
                button.setBackgroundResource(R.drawable.btn_schedule_normal);
                button.setTextColor(resources.getColor(R.color.btn_text_normal));
                
            }
        }

        // ダウンでタッチ中
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            button.setBackgroundResource(R.drawable.btn_schedule_touched);
            button.setTextColor(resources.getColor(R.color.btn_text_normal));
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if (selected)
			{
				button.setBackgroundResource(R.drawable.btn_schedule_selected);
                button.setTextColor(resources.getColor(R.color.btn_text_selected));
			}
            else
            {
                button.setBackgroundResource(R.drawable.btn_schedule_normal);
                button.setTextColor(resources.getColor(R.color.btn_text_normal));
            }
        }

        // touched is only true for events inside the button, so lifting the finger after sliding
        // off leaves the state unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP && touched)
        {
            if (selected)
            {
                button.setBackgroundResource(R.drawable.btn_schedule_normal);
                button.setTextColor(resources.getColor(R.color.btn_text_normal));
                selected = false;
                setItemSelected(day, selected);
                updateRowsSelection(day, selected);
            }
            else
            {
                button.setBackgroundResource(R.drawable.btn_schedule_selected);
                button.setTextColor(resources.getColor(R.color.btn_text_selected));
				selected = true;
                setItemSelected(day, selected);
				updateRowsSelection(day, selected);
            }
        }
    } 
    
    /**
     * Adjusts unit rows after a day toggle, skipping the edited unit's own row and rows in error.
     * Selecting a day deselects and marks dirty each row whose stored schedule for that day
     * already has slotCount entries.
     */
    private void updateRowsSelection(DayOfWeek day, boolean selected)
    {
        if (selected)
        {
            for (ScheduleUnitRow unitRow : targets)
            {
                if ((unit != null) && (!unitRow.scheduleData.node.name.equals(unit.name)) && (!unitRow.scheduleData.statusError))
                {
                	// アクティブのスケジュールIDを選択していたら選択不可にする
                    if (unitRow.scheduleData.scheduleStore.getEntriesFor(day).size() == slotCount)
                    {
                        unitRow.setSelectedState(false);
                        unitRow.dirty = true;
                    }
                }
            }
        }
        else
        {
            for (ScheduleUnitRow unitRow : targets)
            {
                if ((unit != null) && (unitRow != null) && (!unitRow.scheduleData.node.name.equals(unit.name)) && (!unitRow.scheduleData.statusError))
                {
                    unitRow.dirty = false;
                    // When a day is deselected, dirty is cleared and the row is reselected only if
                    // none of the still-selected days is full for it and it is neither active nor
                    // highlighted. Example: with Mon and Wed selected and the row full on Wed
                    // only, the count is 1 and the row stays unselected.
                    int counter = 0;
                    for (int i = 0; i < selectedItems.size(); i++)
                    {
						if (unitRow.scheduleData.scheduleStore.getEntriesFor(selectedItems.get(i)).size() == slotCount)
						{
							counter++;
                    	}
                    }
                    if ((counter == 0) && (!unitRow.active) && (!unitRow.highlighted))
                    {
                        unitRow.setSelectedState(true);
                    }
                }
            }

            updateTargets(pending);
        }
    }
    
    /**
     * Reads the active timer entry at activeNo - 1 and disables each day button whose day already
     * holds slotCount entries, removing its touch listener; with no active entry nothing changes.
     */
    private void refreshDayButtons()
    {
        if (scheduleData.getEntry(scheduleData.activeNo - 1) != null)
        {
            for (int i = 0; i < LayerGroups.weekdays.size(); i++)
            {
                if (scheduleData.getEntry(scheduleData.activeNo - 1).getEntriesFor(LayerGroups.weekdays.get(i)).size() == slotCount)
                {
                    dayButtons.get(i).setBackgroundResource(R.drawable.btn_schedule_disabled);
                    dayButtons.get(i).setTextColor(resources.getColor(R.color.btn_text_selected));
                    dayButtons.get(i).setOnTouchListener(null);
                }
            }
        }
    }



    /**
     * Marks the first target row whose node name equals the edited unit's name with the error
     * icon, removes its click listener and flags it checked and inactive. The loop stops there, so
     * a later row with the same name is not marked, and a null unit marks none.
     */
    private void disableMatchingRow()
    {
    	for (ScheduleUnitRow row : targets)
        {
            if ((unit != null) && (unit.name.equals(row.scheduleData.node.name)))
            {
                row.checkIcon.setImageResource(R.drawable.img_error);
                row.rootView.setOnClickListener(null);
                row.checked = true;
                row.inactive = true;

                break;
            }
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
    }
    
    /**
     * Lets the superclass see each event first, then handles day buttons by view id and copies
     * handleDayTouch's result into that day's flag. Returning true consumes every event, so the
     * gesture keeps arriving here and the Button's own touch handling does not run; days whose
     * listener was removed never reach this method.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        super.onTouch(v, event);
        
        switch (v.getId())
        {
			case R.id.sunday:
                {
                    handleDayTouch(event, sunButton, sunSelected, DayOfWeek.Sun);
                    sunSelected = selected;
                }
				break;

			case R.id.monday:
				{
                    handleDayTouch(event, monButton, monSelected, DayOfWeek.Mon);
                    monSelected = selected;
                }
				break;

			case R.id.tuesday:
				{
                    handleDayTouch(event, tueButton, tueSelected, DayOfWeek.Tue);
                    tueSelected = selected;
                }
				break;

			case R.id.wednesday:
				{
                    handleDayTouch(event, wedButton, wedSelected, DayOfWeek.Wed);
                    wedSelected = selected;
                }
				break;

			case R.id.thursday:
				{
                    handleDayTouch(event, thuButton, thuSelected, DayOfWeek.Thu);
                    thuSelected = selected;
                }
				break;

			case R.id.friday:
				{
                    handleDayTouch(event, friButton, friSelected, DayOfWeek.Fri);
                    friSelected = selected;
                }
				break;

			case R.id.saturday:
				{
                    handleDayTouch(event, satButton, satSelected, DayOfWeek.Sat);
                    satSelected = selected;
                }
				break;

			default:
					break;
        }

        return true;
    }
}
