/*
 * Builds a strip width pixels wide and 16 * scale tall as two layers in a FrameLayout. The first
 * layer is a centred icon row: a start icon, a coloured divider dividerWidth pixels wide, and an
 * end icon. The second is a tick row of five vertical ticks separated by four equal spacers, whose
 * first and last ticks are inset by 16 * scale. Callers add the result through root.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ao.peldarel.remoapp.MainActivity;

public final class TimelineRuler
{
    private MainActivity activity;
    private LinearLayout iconRow;
    FrameLayout root;
    private double scale;
    private LinearLayout tickRow;
    private int width;
    private int dividerWidth;

    public TimelineRuler(MainActivity mainActivity, int width, int dividerWidth, double scale)
    {
        activity = mainActivity;
        this.scale = scale;
        this.width = width;
        this.dividerWidth = dividerWidth;
        root = new FrameLayout(activity);
        android.widget.LinearLayout.LayoutParams rootParams = new android.widget.LinearLayout.LayoutParams(width, (int)(scale * 16D));
        // The bottom margin of 24 * scale separates the ruler from the view below it.
        rootParams.setMargins(0, 0, 0, (int)(scale * 24D));
        root.setLayoutParams(rootParams);
        iconRow = new LinearLayout(activity);
        iconRow.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width, -2));
        iconRow.setOrientation(0);
        iconRow.setGravity(17);
        android.widget.LinearLayout.LayoutParams startIconParams = new android.widget.LinearLayout.LayoutParams((int)(scale * 16D), (int)(scale * 16D));
        ImageView startIcon = new ImageView(activity);
        startIcon.setImageResource(0x7f0704b6);
        iconRow.addView(startIcon, startIconParams);
        View divider = new View(activity);
        divider.setBackgroundColor(activity.getResources().getColor(0x7f0500fd));
        iconRow.addView(divider, new android.widget.LinearLayout.LayoutParams(dividerWidth, -2));
        android.widget.LinearLayout.LayoutParams endIconParams = new android.widget.LinearLayout.LayoutParams((int)(scale * 16D), (int)(scale * 16D));
        ImageView endIcon = new ImageView(activity);
        endIcon.setImageResource(0x7f0704b7);
        iconRow.addView(endIcon, endIconParams);
        root.addView(iconRow);
        tickRow = new LinearLayout(activity);
        tickRow.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width, (int)(scale * 16D)));
        tickRow.setOrientation(0);
        // Gravity 1 is CENTER_HORIZONTAL.
        tickRow.setGravity(1);
        // Five ticks separated by equally weighted spacers
        int i = 0;
        // Runs i from 0 to 4. Each pass adds a tick, and passes 0 to 3 also add a spacer, so there
        // are nine children with ticks at indexes 0, 2, 4, 6 and 8.
        do
        {
            if(i >= 5)
                break;
            View tick = new View(activity);
            int tickWidth = (int)(scale * 1.0D);
            // For scale below 1 the cast gives 0, so the width is raised to 1 pixel to keep the
            // tick drawn.
            if(tickWidth <= 0)
                tickWidth = 1;
            tick.setLayoutParams(new android.widget.LinearLayout.LayoutParams(tickWidth, -1));
            tick.setBackgroundColor(activity.getResources().getColor(0x7f0500e1));
            tickRow.addView(tick);
            if(i != 4)
            {
                View spacer = new View(activity);
                android.widget.LinearLayout.LayoutParams spacerParams = new android.widget.LinearLayout.LayoutParams(0, -1);
                spacerParams.weight = 1.0F;
                spacer.setLayoutParams(spacerParams);
                tickRow.addView(spacer);
            }
            i++;
        } while(true);
        // The first tick's params are copied with its width and height, and a left margin is
        // added. Child 8 is the fifth tick and gets the matching right margin, so those indexes
        // depend on the loop above.
        android.widget.LinearLayout.LayoutParams firstTickParams = new android.widget.LinearLayout.LayoutParams(tickRow.getChildAt(0).getLayoutParams());
        firstTickParams.setMargins((int)(scale * 16D), 0, 0, 0);
        tickRow.getChildAt(0).setLayoutParams(firstTickParams);
        android.widget.LinearLayout.LayoutParams lastTickParams = new android.widget.LinearLayout.LayoutParams(tickRow.getChildAt(8).getLayoutParams());
        lastTickParams.setMargins(0, 0, (int)(scale * 16D), 0);
        tickRow.getChildAt(8).setLayoutParams(lastTickParams);
        // tickRow is added after iconRow, so the FrameLayout draws the ticks over the icon row.
        root.addView(tickRow);
    }
}
