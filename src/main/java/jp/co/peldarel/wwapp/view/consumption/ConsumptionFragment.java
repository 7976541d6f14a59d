/*
 * Shows the consumption chart screen: it inflates the layout, registers itself as the GraphMaker
 * view's listener, and lets the radio group switch the graph between DAY, WEEK and YEAR. Each time
 * the graph draws, it calls back onSummaryChanged and onBarTotalsChanged, which rebuild the axis
 * labels under the bars and fill the headline and six value/unit text pairs, so the labels follow
 * whatever the graph last drew. Values are multiplied by 100 before they are scaled and formatted.
 * A synchronized loading flag keeps requestData from opening a second navigation dialog until
 * onDialogAction clears it.
 */
package jp.co.peldarel.wwapp.view.consumption;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.Calendar;

import jp.co.peldarel.dknetlib.schedule.ScheduleConfig;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.common.DialogManager.DialogCallback;
import jp.co.peldarel.wwapp.view.consumption.GraphMaker.ConsumptionListener;
import jp.co.peldarel.wwapp.view.consumption.GraphMaker.ConsumptionUnit;

public class ConsumptionFragment extends Fragment implements OnCheckedChangeListener
	,DialogCallback, ConsumptionListener{

	protected final String tag = this.getClass().getName();
	protected Resources resources;
	protected RadioGroup radioGroup;
	protected GraphMaker graphMaker;
	protected LinearLayout axisLabelLayout;
	protected TextView totalText, titleText, unitText, valueLabel1, valueLabel2, valueLabel3, valueLabel4, valueLabel5, valueLabel6, valueUnitLabel1, valueUnitLabel2, valueUnitLabel3, valueUnitLabel4, valueUnitLabel5, valueUnitLabel6;
	protected MainActivity activity;
	/**
	 * Size for the axis labels; TextView.setTextSize(float) takes it in scaled pixels.
	 */
	protected float textSize = 10f;
	protected ScheduleConfig consumptionData;
	protected boolean startsOnMonday = false;
	private View spacerView;
	private LayoutParams spacerParams;
	/**
	 * String resource names in Sunday-first order, the same order Calendar numbers the weekdays;
	 * populateWeekdayLabels looks them up by name at runtime, so each must exist as a string
	 * resource or getString throws Resources.NotFoundException.
	 */
	private final String[] dayNames = {
			"common_day_of_week_sun",
			"common_day_of_week_mon",
			"common_day_of_week_tsu",
			"common_day_of_week_wed",
			"common_day_of_week_thu",
			"common_day_of_week_fri",
			"common_day_of_week_sat"
	};
	/**
	 * Read and written only under this fragment's monitor, through setLoading and requestData;
	 * true from the moment requestData shows the dialog until onDialogAction runs.
	 */
	protected boolean loading = false;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		resources = getResources();
		// Read from the default locale's calendar once per view creation; it decides whether the
		// weekday labels start on Monday or on Sunday.
		startsOnMonday  = Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY;
        View rootView = inflater.inflate(R.layout.fragment_consumption, container, false);
        radioGroup = (RadioGroup)rootView.findViewById(R.id.unitSwitcher);
        radioGroup.setOnCheckedChangeListener(this);
        graphMaker = (GraphMaker)rootView.findViewById(R.id.graph);
        // From here on every redraw of the graph calls onSummaryChanged and onBarTotalsChanged on
        // this fragment, which is how the labels below get filled.
        graphMaker.setConsumptionListener(this);
        axisLabelLayout = (LinearLayout)rootView.findViewById(R.id.axis_label_layout);
        // One spacer is created per view and re-added at the front of the axis label row on every
        // rebuild; this only works because each rebuild first calls removeAllViews, since a view
        // that still has a parent cannot be added again.
        spacerView = new View(activity);
        // 6 dp converted to pixels, e.g. 12 px at density 2.0; the cast truncates.
        spacerParams = new LayoutParams((int)(6f * activity.getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT);
        totalText = (TextView)rootView.findViewById(R.id.total);
        titleText = (TextView)rootView.findViewById(R.id.left_graph_cell_text_1);
        unitText = (TextView)rootView.findViewById(R.id.left_graph_cell_text_2);
        // Odd-numbered labels come from left-column ids and even-numbered ones from the right
        // column; onBarTotalsChanged fills the left column from series A and B and the right
        // column from C and D.
        valueLabel1 = (TextView)rootView.findViewById(R.id.left_graph_cell_price_1);
        valueLabel2 = (TextView)rootView.findViewById(R.id.right_graph_cell_price_2);
        valueLabel3 = (TextView)rootView.findViewById(R.id.left_graph_cell_price_3);
        valueLabel4 = (TextView)rootView.findViewById(R.id.right_graph_cell_price_4);
        valueLabel5 = (TextView)rootView.findViewById(R.id.left_graph_cell_price_5);
        valueLabel6 = (TextView)rootView.findViewById(R.id.right_graph_cell_price_6);
        valueUnitLabel1 = (TextView)rootView.findViewById(R.id.left_graph_cell_units_1);
        valueUnitLabel2 = (TextView)rootView.findViewById(R.id.right_graph_cell_units_2);
        valueUnitLabel3 = (TextView)rootView.findViewById(R.id.left_graph_cell_units_3);
        valueUnitLabel4 = (TextView)rootView.findViewById(R.id.right_graph_cell_units_4);
        valueUnitLabel5 = (TextView)rootView.findViewById(R.id.left_graph_cell_units_5);
        valueUnitLabel6 = (TextView)rootView.findViewById(R.id.right_graph_cell_units_6);
        return rootView;
    }
	/**
	 * Builds the DAY axis: a spacer, then 12 labels reading 0, 2, 4 up to 22, each labelWidth
	 * pixels wide so that each label sits under one of the 12 bars.
	 */
	private void populateHourLabels(int labelWidth){
		axisLabelLayout.removeAllViews();
        axisLabelLayout.addView(spacerView, spacerParams);
        LayoutParams labelParams = new LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT);
        for(int i=0;i<12;i++){
			TextView label = new TextView(activity);
			label.setText(String.valueOf(i*2));
			label.setGravity(Gravity.CENTER);
			label.setTextSize(textSize);
			label.setIncludeFontPadding(false);
			axisLabelLayout.addView(label, labelParams);
		}
		
		titleText.setText(getString(R.string.consumption_basis_title_day));
		unitText.setText(getString(R.string.consumption_graph_value_unit));
	}

	private void populateWeekdayLabels(int labelWidth){
		axisLabelLayout.removeAllViews();
        axisLabelLayout.addView(spacerView, spacerParams);
        LayoutParams labelParams = new LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT);
		// With startsOnMonday, index i reads dayNames[i+1] and the last slot wraps to dayNames[0],
		// so the row runs mon to sat and then sun; otherwise it runs sun to sat as stored.
		for(int i=0;i<7;i++){
			TextView label = new TextView(activity);
			label.setText(getString(resources.getIdentifier(startsOnMonday ? (i==6 ? dayNames[0] : dayNames[i+1]) : dayNames[i], "string", activity.getPackageName())));
			label.setGravity(Gravity.CENTER);
			label.setTextSize(textSize);
			label.setIncludeFontPadding(false);
			axisLabelLayout.addView(label, labelParams);
		}
		
		titleText.setText(getString(R.string.consumption_basis_title_week));
		unitText.setText(getString(R.string.consumption_graph_value_unit_short));
	}
	
	/**
	 * Divides by 1000 once, and once more if that result is 1000 or above: 2500 gives 2.5, while
	 * 3,400,000 gives 3400 and then 3.4.
	 */
	private static float toDisplayValue(int val){ // scales the value to kWh or MWh
		float kWh = ((float)val) / 1000f;
		return kWh < 1000f ? kWh : kWh / 1000f;
	}
	
	/**
	 * Integer division keeps the switch point in step with toDisplayValue: 999,999 gives 999 and
	 * kWh, 1,000,000 gives 1000 and MWh.
	 */
	private static String getUnitLabel(int val){ // returns kWh or MWh
		return val/1000 < 1000 ? "kWh" : "MWh";
	}
	
	/**
	 * Picks the decimals by the raw value's size: one decimal below 1,000,000, three from
	 * 1,000,000, two from 10,000,000, one from 100,000,000, and from 1,000,000,000 the scaled
	 * value rounded half up to a whole number padded to four digits. The widths are minimums, so
	 * only the decimals change the text, and String.format uses the default locale's decimal
	 * separator. Example: 1,500,000 scales to 1.5 and prints 1.500; 1,000,000,000 scales to 1000
	 * and prints 1000.
	 */
	private static void formatEnergyValue(TextView view, int val) {
		float floatVal = toDisplayValue(val);
		if(val < 10000){
			view.setText(String.format("%1.1f", floatVal));
		} else if(val < 100000){
			view.setText(String.format("%2.1f",floatVal));
		} else if(val < 1000000){
			view.setText(String.format("%3.1f",floatVal));
		} else if(val < 10000000){
			view.setText(String.format("%1.3f",floatVal));
		} else if(val < 100000000){
			view.setText(String.format("%2.2f",floatVal));
		} else if(val < 1000000000){
			view.setText(String.format("%3.1f",floatVal));
		} else {
			floatVal += 0.5F;
			view.setText(String.format("%04d", (int) floatVal)); 
		}
	}

	/**
	 * Synchronized so that the write is seen by requestData, which reads the flag under the same
	 * monitor.
	 */
	private synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

	@Override
	public final void onDialogAction() {
		setLoading(false);
	}
	
	@Override
	public final void onSummaryChanged(int totalDecikWhTimes100, int labelWidth){
		totalText.setText(String.format("%1$.1f%n%2$s", toDisplayValue(totalDecikWhTimes100), getUnitLabel(totalDecikWhTimes100)));
		
		switch(graphMaker.getConsumptionUnit()) {
		case DAY : 
			populateHourLabels(labelWidth);
			break;
		case WEEK : 
			populateWeekdayLabels(labelWidth);
			break;
		// YEAR builds 12 labels numbered 1 to 12, one under each bar.
		case YEAR :
			axisLabelLayout.removeAllViews();
	        	axisLabelLayout.addView(spacerView, spacerParams);
	        LayoutParams labelParams = new LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT);
			for(int i=1;i<13;i++){
				TextView label = new TextView(activity);
				label.setText(String.valueOf(i));
				label.setGravity(Gravity.CENTER);
				label.setTextSize(textSize);
				label.setIncludeFontPadding(false);
				axisLabelLayout.addView(label, labelParams);
			}
			
			titleText.setText(getString(R.string.consumption_basis_title_year));
			unitText.setText(getString(R.string.consumption_graph_value_unit_year));
			break;
		}
	}
	
	@Override
	public final void onBarTotalsChanged(int valD, int valC, int valB, int valA) {
		formatEnergyValue(valueLabel1, (valA + valB) * 100);
		formatEnergyValue(valueLabel2, (valC + valD) * 100);
		formatEnergyValue(valueLabel3, valA * 100);
		formatEnergyValue(valueLabel4, valC * 100);
		formatEnergyValue(valueLabel5, valB * 100);
		formatEnergyValue(valueLabel6, valD * 100);
		
		// Each unit label is computed from the same product as its value label, so the number and
		// the unit switch to MWh together.
		valueUnitLabel1.setText(String.valueOf(getUnitLabel((valA + valB) * 100)));
		valueUnitLabel2.setText(String.valueOf(getUnitLabel((valC + valD) * 100)));
		valueUnitLabel3.setText(String.valueOf(getUnitLabel(valA * 100)));
		valueUnitLabel4.setText(String.valueOf(getUnitLabel(valC * 100)));
		valueUnitLabel5.setText(String.valueOf(getUnitLabel(valB * 100)));
		valueUnitLabel6.setText(String.valueOf(getUnitLabel(valD * 100)));
	}

	/**
     * Shows the navigation dialog unless a request is already in progress.
     */
    protected final synchronized void requestData() {
    	// The check and the set happen under one monitor, so two calls cannot both pass; calls
    	// made while the flag is true do nothing.
    	if(!loading){
    		setLoading(true);
    		DialogManager dm = DialogManager.getInstance();
    		// Assigning the callback replaces any callback this dialog manager instance held
    		// before.
    		dm.callback = this;
    		dm.showNavigationDialog(1);
    	}
    }
    
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){
		case R.id.daily_radio_button : graphMaker.setConsumptionUnit(ConsumptionUnit.DAY); break;
		case R.id.weekly_radio_button : graphMaker.setConsumptionUnit(ConsumptionUnit.WEEK); break;
		case R.id.monthly_radio_button : graphMaker.setConsumptionUnit(ConsumptionUnit.YEAR); break;
		}
	}
}
