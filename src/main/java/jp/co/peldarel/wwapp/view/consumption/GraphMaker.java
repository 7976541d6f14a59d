/*
 * Draws a grouped, stacked bar chart for one of three periods chosen by ConsumptionUnit: 12 bars
 * for DAY, 7 for WEEK and 12 for YEAR. Each period keeps four integer series, A to D. setDatas
 * loads them from a ScheduleConfig, summing the day series pairwise down to 12 entries, and the
 * constructors fill zeros first so that a draw before any data works. onDraw scales every bar
 * against the tallest A+B or C+D pair, draws a C-on-D bar and an A-on-B bar per slot, adds the
 * axes, then reports the maximum and the per-series totals to the ConsumptionListener.
 */
package jp.co.peldarel.wwapp.view.consumption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ao.peldarel.remoapp.R;

import java.util.ArrayList;

import jp.co.peldarel.dknetlib.schedule.ScheduleConfig;

public class GraphMaker extends View {
	// lists for graph value
	private ArrayList<Integer> dayValuesA = new ArrayList<Integer>();
	private ArrayList<Integer> dayValuesB = new ArrayList<Integer>();
	private ArrayList<Integer> dayValuesC = new ArrayList<Integer>();
	private ArrayList<Integer> dayValuesD = new ArrayList<Integer>();
	/**
	 * Every series list, for all three periods, must hold at least its unit's unitCount entries,
	 * since getMaxValue and onDraw read indexes up to that count and get() throws
	 * IndexOutOfBoundsException past the end.
	 */
	private ArrayList<Integer> weekValuesA = new ArrayList<Integer>();
	private ArrayList<Integer> weekValuesB = new ArrayList<Integer>();
	private ArrayList<Integer> weekValuesC = new ArrayList<Integer>();
	private ArrayList<Integer> weekValuesD = new ArrayList<Integer>();
	private ArrayList<Integer> yearValuesA = new ArrayList<Integer>();
	private ArrayList<Integer> yearValuesB = new ArrayList<Integer>();
	private ArrayList<Integer> yearValuesC = new ArrayList<Integer>();
	private ArrayList<Integer> yearValuesD = new ArrayList<Integer>();
	private Paint paint = new Paint();
	private float density;
	/**
	 * Mirrors consumptionUnit.unitCount; it is set together with the unit in each constructor and
	 * in setConsumptionUnit, and onDraw uses it as the bar count.
	 */
	private int unitCount;
	private int screenWidth;
	private int graphWidth;
	private int graphHeight;
	private int lineStrokeWidth;
	private int dayBarStep;
	private int weekBarStep;
	/**
	 * Width of one bar in pixels (12 dp), also used as the horizontal offset between the two bars
	 * of a slot.
	 */
	private int labelSpacing;
	private ConsumptionUnit consumptionUnit;
	private ConsumptionListener consumptionListener;

	/**
	 * Stores the unit and invalidates, so the next onDraw reads the new unit's lists and sends the
	 * listener a new summary.
	 */
	public final void setConsumptionUnit(ConsumptionUnit unit) {
		consumptionUnit = unit;
		unitCount =  unit.unitCount;
		invalidate();
	}

	public ConsumptionUnit getConsumptionUnit() {
		return consumptionUnit;
	}

	/**
	 * unitCount is both the number of bars drawn and the number of entries each series list must
	 * provide for that unit.
	 */
	public enum ConsumptionUnit {
		DAY(12), 
		WEEK(7), 
		YEAR(12);
		
		int unitCount;
		
		private ConsumptionUnit(int unitCount) {
			this.unitCount = unitCount;
		}
	}

	public GraphMaker(Context context) {
		super(context);
		consumptionUnit = ConsumptionUnit.DAY;
		unitCount = ConsumptionUnit.DAY.unitCount;
		// initialize attributes
		initAttributes(context, null, 0);
	}

	public GraphMaker(Context context, AttributeSet attrs) {
		super(context, attrs);
		consumptionUnit = ConsumptionUnit.DAY;
		unitCount = ConsumptionUnit.DAY.unitCount;
		// initialize attributes using the default style attribute
		initAttributes(context, attrs, 2130903176);
	}

	public GraphMaker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		consumptionUnit = ConsumptionUnit.DAY;
		unitCount = ConsumptionUnit.DAY.unitCount;

		// initialize attributes
		initAttributes(context, attrs, defStyle);
	}

	/**
	 * Returns entry i of series A for the current unit; the getters for B, C and D work the same
	 * way.
	 */
	private int getSeriesAValue(int i) {
		switch (consumptionUnit) {
		case DAY:
			return dayValuesA.get(i);
		case WEEK:
			return weekValuesA.get(i);
		case YEAR:
			return yearValuesA.get(i);
		default:
			return dayValuesA.get(i);
		}
	}

	private int getSeriesBValue(int i) {
		switch (consumptionUnit) {
		case DAY:
			return dayValuesB.get(i);
		case WEEK:
			return weekValuesB.get(i);
		case YEAR:
			return yearValuesB.get(i);
		default:
			return dayValuesB.get(i);
		}
	}

	private int getSeriesCValue(int i) {
		switch (consumptionUnit) {
		case DAY:
			return dayValuesC.get(i);
		case WEEK:
			return weekValuesC.get(i);
		case YEAR:
			return yearValuesC.get(i);
		default:
			return dayValuesC.get(i);
		}
	}

	private int getSeriesDValue(int i) {
		switch (consumptionUnit) {
		case DAY:
			return dayValuesD.get(i);
		case WEEK:
			return weekValuesD.get(i);
		case YEAR:
			return yearValuesD.get(i);
		default:
			return dayValuesD.get(i);
		}
	}
	/**
	 * Appends zeros so every list starts with exactly its unit's count of entries; a first draw
	 * then shows only the axes and reports zero totals.
	 */
	private void initLists(){
		for (int i = 0; i < ConsumptionUnit.DAY.unitCount; i++) {
			dayValuesA.add(i, 0);
			dayValuesB.add(i, 0);
			dayValuesC.add(i, 0);
			dayValuesD.add(i, 0);
		}

		for (int i = 0; i < ConsumptionUnit.WEEK.unitCount; i++) {
			weekValuesA.add(i, 0);
			weekValuesB.add(i, 0);
			weekValuesC.add(i, 0);
			weekValuesD.add(i, 0);
		}

		for (int i = 0; i < ConsumptionUnit.YEAR.unitCount; i++) {
			yearValuesA.add(i, 0);
			yearValuesB.add(i, 0);
			yearValuesC.add(i, 0);
			yearValuesD.add(i, 0);
		}
	}

	/**
	 * Reads five integers from the GraphMaker styleable by position (stroke width, height, width,
	 * day step, week step) with dp defaults, and converts each to pixels by multiplying by density
	 * and truncating; e.g. height 146 at density 1.5 gives 219 px. The indexes depend on the
	 * attribute order in that styleable.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GraphMaker, defStyle, 0);

		density = context.getResources().getDisplayMetrics().density;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		lineStrokeWidth = (int) (a.getInteger(0, 2) * density);
		graphWidth = (int) (a.getInteger(2, 304) * density);
		graphHeight = (int) (a.getInteger(1, 146) * density);
		dayBarStep = (int) (a.getInteger(3, 44) * density);
		weekBarStep = (int) (a.getInteger(4, 24) * density);
		// The TypedArray must be recycled once read; all five values are already stored in int
		// fields above.
		a.recycle();
		labelSpacing = (int) (12 * density);
		initLists();
	}

	/**
	 * Returns the largest A+B or C+D sum over the current unit's slots, i.e. the height of the
	 * tallest stacked bar; because it starts at 0, it returns 0 when every sum is zero or
	 * negative.
	 */
	private int getMaxValue(){
		int max = 0;
		switch (consumptionUnit) {
		case DAY:
			for (int i = 0; i < ConsumptionUnit.DAY.unitCount; i++) {
				if (max < dayValuesA.get(i) + dayValuesB.get(i)) {
					max = dayValuesA.get(i) + dayValuesB.get(i);
				}
				if (max < dayValuesC.get(i) + dayValuesD.get(i)) {
					max = dayValuesC.get(i) + dayValuesD.get(i);
				}
			}
			break;
		case WEEK:
			for (int i = 0; i < ConsumptionUnit.WEEK.unitCount; i++) {
				if (max < weekValuesA.get(i) + weekValuesB.get(i)) {
					max = weekValuesA.get(i) + weekValuesB.get(i);
				}
				if (max < weekValuesC.get(i) + weekValuesD.get(i)) {
					max = weekValuesC.get(i) + weekValuesD.get(i);
				}
			}
			break;
		case YEAR:
			for (int i = 0; i < ConsumptionUnit.YEAR.unitCount; i++) {
				if (max < yearValuesA.get(i) + yearValuesB.get(i)) {
					max = yearValuesA.get(i) + yearValuesB.get(i);
				}
				if (max < yearValuesC.get(i) + yearValuesD.get(i)) {
					max = yearValuesC.get(i) + yearValuesD.get(i);
				}
			}
			break;
		}
		return max;
	}
	/**
	 * Draws all C-on-D bars first and then all A-on-B bars, so A/B covers any overlap, then the
	 * axes, then calls the listener; since that call happens on every draw, the fragment rebuilds
	 * its labels on every redraw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// drawGraph
		int barWidth = unitCount > 7 ? weekBarStep : dayBarStep;
		// barWidth, chosen just above, is the step between slots: the twelve-bar units (DAY, YEAR)
		// use weekBarStep, default 24 dp, and the seven-bar WEEK unit uses dayBarStep, default 44
		// dp.
		int left;
		int right;
		int bottom = graphHeight;
		int top;

		// The tallest stacked pair reaches 80% of graphHeight, leaving headroom; e.g. graphHeight
		// 146 gives 116.8 px, and a segment of half the maximum gets 58 px after truncation.
		double maxRectangleHeight = graphHeight * 0.8;
		int maxValue = getMaxValue();
		// Used only for the listener; the fragment scales and formats this value.
		int maxValueX100 = maxValue * 100;
		// calculate padding for rectangle of bar graph
		int paddingLeft = (labelSpacing / 2) + (barWidth / 2) - (int) (9.0 * density);
		int gapWidth = (int) (4 * density);
		
		int dayATotal = 0;
		int dayBTotal = 0;
		int dayCTotal = 0;
		int dayDTotal = 0;
		for (int i = 0; i < unitCount; i++) {
			left = paddingLeft + 0 + (labelSpacing / 2) + i * barWidth;
			right = left + labelSpacing;
			top = graphHeight;
			// series D, drawn from the bottom
			if (getSeriesDValue(i) > 0) {
				dayDTotal += getSeriesDValue(i);
				paint.setColor(getResources().getColor(R.color.gr_air_cooler));
				// Segment heights divide by maxValue, but only inside a branch for a positive
				// value, so with all-zero lists a zero maximum is never used as divisor. top keeps
				// D's top edge so that C stacks on it; without a positive D, C starts from the
				// baseline.
				top = (bottom)
						- (int) ((maxRectangleHeight * getSeriesDValue(i)) / maxValue);
				canvas.drawRect(left, top, right, bottom, paint);
			}

			// series C, stacked on series D
			if (getSeriesCValue(i) > 0) {
				dayCTotal += getSeriesCValue(i);
				paint.setColor(getResources().getColor(R.color.gr_cooler));
				int stackTop = (top)
						- (int) ((maxRectangleHeight * getSeriesCValue(i)) / maxValue);
				canvas.drawRect(left, stackTop, right, top, paint);
			}

		}
		paint.setColor(Color.RED);

		// series B and A
		for (int i = 0; i < unitCount; i++) {
			left = paddingLeft + 0 + i * barWidth;
			right = left + labelSpacing;
			top = graphHeight;
			// series B, drawn from the bottom
			if (getSeriesBValue(i) > 0) {
				dayBTotal += getSeriesBValue(i);
				paint.setColor(getResources().getColor(R.color.gr_air_warmer));
				// top is reused as B's top edge so that A stacks directly on it; without a
				// positive B, A starts from graphHeight.
				top = (bottom)
						- (int) ((maxRectangleHeight * getSeriesBValue(i)) / maxValue);
				canvas.drawRect(left, top, right, bottom, paint);

				// strip on top of the series B bar
				paint.setColor(getResources().getColor(R.color.gr_warmer));
				// A gapWidth-high strip (4 dp) is painted over the top of the B segment in a
				// second colour; the A segment gets the same strip below.
				canvas.drawRect(left, top, right, top + gapWidth, paint);

			}

			// series A, stacked on series B
			if (getSeriesAValue(i) > 0) {
				dayATotal += getSeriesAValue(i);
				paint.setColor(getResources().getColor(R.color.gr_storage));
				int stackTop = (top)
						- (int) ((maxRectangleHeight * getSeriesAValue(i)) / maxValue);
				canvas.drawRect(left, stackTop, right, top, paint);

				// strip on top of the series A bar
				paint.setColor(getResources().getColor(R.color.gr_storage_on));
				canvas.drawRect(left, stackTop, right, stackTop + gapWidth, paint);
			}

		}

		// drawLine on the bottom and the left of bar chart
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(lineStrokeWidth);
		canvas.drawLine(0, graphHeight, graphWidth, graphHeight,
				paint);
		// The left axis gets a stroke of at least 2 px even when the configured stroke is 1 px or
		// less.
		if (lineStrokeWidth <= 1) {
			paint.setStrokeWidth(2);
		}
		canvas.drawLine(0, 0, 0, graphHeight, paint);

		// The totals sum only positive entries across the drawn slots and are passed in D, C, B, A
		// order; barWidth goes as the label width so that each axis label sits under one slot.
		if (consumptionListener != null) {
			consumptionListener.onSummaryChanged(maxValueX100, barWidth);
			consumptionListener.onBarTotalsChanged(dayDTotal, dayCTotal, dayBTotal, dayATotal);
		}
	}

	public void setConsumptionListener(ConsumptionListener consumptionListener) {
		this.consumptionListener = consumptionListener;
	}

	/**
	 * Loads all three periods from config: primary fills the day lists, secondary the week lists
	 * and tertiary the year lists, with first.start, first.end, second.start and second.end
	 * becoming series A, B, C and D.
	 */
	public void setDatas(ScheduleConfig config){
		try {
			ArrayList<Integer> _dayValuesA = new ArrayList<Integer>();
			ArrayList<Integer> _dayValuesB = new ArrayList<Integer>();
			ArrayList<Integer> _dayValuesC = new ArrayList<Integer>();
			ArrayList<Integer> _dayValuesD = new ArrayList<Integer>();
			
			dayValuesA = config.primary.getFirst().start.values;
			dayValuesB = config.primary.getFirst().end.values;
			dayValuesC = config.primary.getSecond().start.values;
			dayValuesD = config.primary.getSecond().end.values;
			// sum each pair of consecutive values into one bar
			for (int i = 0; i < ConsumptionUnit.DAY.unitCount; i++) {
				// Bar i sums raw entries 2i and 2i+1, so each raw day list needs at least 24
				// entries; raw values 3 and 5 at indexes 4 and 5 become bar 2 with 8.
				_dayValuesA.add(i, dayValuesA.get(i * 2) + dayValuesA.get(i * 2 + 1));
				_dayValuesB.add(i, dayValuesB.get(i * 2) + dayValuesB.get(i * 2 + 1));
				_dayValuesC.add(i, dayValuesC.get(i * 2) + dayValuesC.get(i * 2 + 1));
				_dayValuesD.add(i, dayValuesD.get(i * 2) + dayValuesD.get(i * 2 + 1));
			}
			// The day fields point at the 12-entry lists only after the loop finishes; if the loop
			// throws, they keep the raw config lists and invalidate is not called.
			dayValuesA = _dayValuesA;
			dayValuesB = _dayValuesB;
			dayValuesC = _dayValuesC;
			dayValuesD = _dayValuesD;
	
			// Week
			weekValuesA = config.secondary.getFirst().start.values;
			// Week and year lists are stored by reference without summing, so they must already
			// hold at least 7 and 12 entries, and later changes to those config lists show on the
			// next draw.
			weekValuesB = config.secondary.getFirst().end.values;
			weekValuesC = config.secondary.getSecond().start.values;
			weekValuesD = config.secondary.getSecond().end.values;
	
			// Year
			yearValuesA = config.tertiary.getFirst().start.values;
			yearValuesB = config.tertiary.getFirst().end.values;
			yearValuesC = config.tertiary.getSecond().start.values;
			yearValuesD = config.tertiary.getSecond().end.values;
			
			invalidate();
		} catch (NullPointerException e) {
			// A NullPointerException, such as one from a missing part of config, is rethrown as a
			// new one whose message is the original's text; the original is not attached as its
			// cause.
			throw new NullPointerException(e.toString());
		}
		}
	

	public interface ConsumptionListener {
		/**
		 * As called from onDraw, energy is the tallest stacked pair's value times 100, and
		 * labelSpacing is the bar step (barWidth), not the labelSpacing field.
		 */
		public void onSummaryChanged(int energy, int labelSpacing);
		/**
		 * Series totals arrive in D, C, B, A order.
		 */
		public void onBarTotalsChanged(int valueD, int valueC, int valueB, int valueA);
	}

}
