/*
 * Gives a row pressed feedback by switching its background. It sets the press color on ACTION_DOWN
 * and restores the normal color when the finger moves outside the row or the gesture ends or is
 * cancelled. It never consumes events.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import ao.peldarel.remoapp.R;

import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

final class RowTouchListener implements View.OnTouchListener {

    final LinearLayout layout;
    /**
     * Fixed at false, so onTouch always returns false and the touch still reaches the view's own
     * handling.
     */
    final boolean consumeTouch = false;
    final DemandRowView owner;

    RowTouchListener(DemandRowView owner, LinearLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layout.setBackgroundColor(owner.activity.getResources().getColor(R.color.thumb_press_color));
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving back inside does not restore the press color, since only ACTION_DOWN sets it.
            if (!ControlUtils.isTouchInside(event, layout)) {
                layout.setBackgroundColor(owner.activity.getResources().getColor(R.color.thumb_normal_color));
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            layout.setBackgroundColor(owner.activity.getResources().getColor(R.color.thumb_normal_color));
        }
        return consumeTouch;
    }
}
