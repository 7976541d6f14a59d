/*
 * Base for anchored popups on the unit detail screen: the constructor copies the host fragment's
 * activity, resources, region, mode and control info into fields and creates one PopupWindow that
 * reports its dismissal back to this object. A subclass fills contentView and then calls
 * showAnchored, which measures it, places the window against the anchor's container and records it
 * in the static isShowing and shownPopup pair. onDismiss sets the activity window alpha back to 1
 * and clears that pair. The two touch helpers give press feedback by swapping a view's background.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.Region;

public class BasePopup implements View.OnTouchListener, PopupWindow.OnDismissListener {
	protected UnitDetailFragment host;
	protected Resources resources;
	protected MainActivity activity;
	protected LayoutInflater inflater;
	protected DisplayMetrics metrics;
	protected PopupWindow popup;
	protected LinearLayout contentView;

	protected Region unitInfo;
	protected String unitKey;

	protected HashMap<String, String> params;
	protected HashMap<String, String> pendingParams;

	/**
	 * Static, so one flag and one window reference are shared by every popup instance;
	 * FanSpeedPopup.show checks isShowing to refuse opening while any popup is up.
	 */
	static boolean isShowing;
	static PopupWindow shownPopup;

	public BasePopup(UnitDetailFragment host) {
		this.host = host;
		this.activity = host.activity;
		this.resources = this.activity.getResources();
		this.metrics = activity.getResources().getDisplayMetrics();
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		unitInfo = this.host.region;
		unitKey = this.host.mode;
		params = this.host.controlInfo;

		// One PopupWindow per instance, reused on each show; because this object is its dismiss
		// listener, onDismiss runs however the window closes.
		popup = new PopupWindow(this.activity);
		popup.setBackgroundDrawable(activity.getResources().getDrawable(2131166241));
		popup.setOnDismissListener(this);
		popup.setAnimationStyle(2131689646);
	}

	/**
	 * アンカーの位置を基準にポップアップを表示する。
	 */
	void showAnchored(View anchor) {
		// A null anchor returns before any window setup, so isShowing keeps its previous value.
		if (anchor == null) {
			return;
		}

		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setWidth(LayoutParams.MATCH_PARENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);

		// Measuring before showing gives the getMeasuredWidth and getMeasuredHeight values that
		// the position math below depends on.
		contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setContentView(contentView);

		int[] location = new int[2];
		int[] containerLocation = new int[2];

		// アンカーがRelativeLayout内にある場合はその親のLinearLayoutを基準にする
		if (anchor.getParent() instanceof RelativeLayout) {
			anchor.getLocationOnScreen(location);
			RelativeLayout rl = (RelativeLayout) anchor.getParent();
			LinearLayout container = (LinearLayout) rl.getParent();
			container.getLocationOnScreen(containerLocation);
			// Centres the popup on the anchor: an anchor at x=100 with width 60 and content
			// measured at 200 wide gives 100 + 30 - 100 = 30.
			int x = location[0] + anchor.getWidth() / 2 - contentView.getMeasuredWidth() / 2;
			// The anchor's y cancels out, so after adding the container height y equals containerY
			// + containerHeight - contentHeight and the popup's bottom meets the container's
			// bottom; container at 500, height 120, content 300 gives y=320.
			int y = location[1] - contentView.getMeasuredHeight() - (location[1] - containerLocation[1]);
			y += container.getHeight();
			popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
		} else {
			anchor.getLocationOnScreen(location);
			LinearLayout container = (LinearLayout) anchor.getParent();

			container.getLocationOnScreen(containerLocation);
			int x = location[0] + anchor.getWidth() / 2 - contentView.getMeasuredWidth() / 2;
			int y;
			// Screens narrower than 360dp add the anchor's offset inside the container instead of
			// subtracting it; 720px at density 2.25 is 320dp and takes this branch, while 1080px
			// at density 3 is exactly 360dp and does not.
			if (metrics.widthPixels / metrics.density < 360f) {
				y = location[1] - contentView.getMeasuredHeight() + (location[1] - containerLocation[1]);
			} else {
				y = location[1] - contentView.getMeasuredHeight() - (location[1] - containerLocation[1]);
			}
			y += container.getHeight();

			popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
		}

		// Set only after showAtLocation, so a null anchor or an exception above leaves the shared
		// flag false.
		isShowing = true;
		shownPopup = popup;
	}

	/**
	 * 閉じるボタンのタッチを処理し、ボタン上で離された場合はポップアップを閉じる。
	 */
	protected final void handleSelectionTouch(View v, MotionEvent event) {
		// DOWN paints the pressed colour; UP inside the view resets it and dismisses; MOVE outside
		// or CANCEL only resets it, so sliding off before releasing leaves the popup open.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(resources.getColor(2131034417));
			break;
		case MotionEvent.ACTION_UP:
			if (ControlUtils.isTouchInside(event, v)) {
				v.setBackgroundResource(2131166238);
				popup.dismiss();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			v.setBackgroundResource(2131166238);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!ControlUtils.isTouchInside(event, v)) {
				v.setBackgroundResource(2131166238);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 選択状態を表示する。
	 */
	protected final void handlePressHighlight(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(resources.getColor(2131034417));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resets on release or cancel wherever the finger is.
			v.setBackgroundResource(2131166238);
			break;
		default:
			break;
		}
	}

	/**
	 * 閉じるイベントを処理する。
	 */
	@Override
	public void onDismiss() {
		// Alpha is forced back to 1 on every dismissal, whatever value another path may have set
		// while the popup was open.
		Window window = activity.getWindow();
		LayoutParams params = window.getAttributes();
		params.alpha = 1f;
		window.setAttributes(params);
		isShowing = false;
		shownPopup = null;
	}

	/**
	 * タッチイベントを処理する。
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves events unconsumed so other listeners on the view, such as click
		// listeners, still receive them.
		return false;
	}
}
