/*
 * Gives a unit row press feedback: blue on touch-down, and white again on release, cancel, or when
 * the finger moves outside the view. Returning false leaves the event unconsumed, so the row's
 * click listener still fires.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import ao.peldarel.remoapp.R;

final class RowTouchListener implements View.OnTouchListener {
	final LinearLayout row;
	final UnitListFragment fragment;

	RowTouchListener(UnitListFragment fragment, LinearLayout row) {
		this.fragment = fragment;
		this.row = row;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			row.setBackgroundColor(fragment.getResources().getColor(R.color.touch_blue));
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Coordinates are relative to v, so with a width of 300 a move to x = 320 counts as
			// outside and clears the highlight.
			if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
				row.setBackgroundColor(fragment.getResources().getColor(R.color.white));
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			row.setBackgroundColor(fragment.getResources().getColor(R.color.white));
		}
		return false;
	}
}
