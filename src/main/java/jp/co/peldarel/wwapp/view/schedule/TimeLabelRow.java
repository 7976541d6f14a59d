/*
 * Builds a horizontal row, width pixels wide, of five hour labels 00, 06, 12, 18 and 24, each pair
 * separated by a weight-1 spacer. The spacers share whatever width the labels leave, so the labels
 * spread evenly with 00 and 24 inset from the ends. scale multiplies the margins and label
 * heights. Callers add the finished layout through root.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;

public final class TimeLabelRow
{
    private MainActivity activity;
    private ArrayList<View> dividers;
    private TextView label00;
    private TextView label06;
    private TextView label12;
    private TextView label18;
    private TextView label24;
    LinearLayout root;
    private double scale;
    private int width;

    public TimeLabelRow(MainActivity mainActivity, int width, double scale)
    {
        dividers = new ArrayList<>();
        activity = mainActivity;
        this.scale = scale;
        this.width = width;
        root = new LinearLayout(activity);
        android.widget.LinearLayout.LayoutParams rootParams = new android.widget.LinearLayout.LayoutParams(width, -2);
        rootParams.setMargins(0, (int)(scale * 16D), 0, (int)(scale * 2D));
        root.setLayoutParams(rootParams);
        // 17 is Gravity.CENTER and orientation 0 is HORIZONTAL. The -2 height above is
        // WRAP_CONTENT, so the row height follows the labels.
        root.setGravity(17);
        root.setOrientation(0);
        // Each spacer has width 0 and weight 1, so the four share the leftover width equally; the
        // -1 height is MATCH_PARENT.
        for(int j = 0; j < 4; j++)
        {
            View spacer = new View(activity);
            android.widget.LinearLayout.LayoutParams spacerParams = new android.widget.LinearLayout.LayoutParams(0, -1);
            spacerParams.weight = 1.0F;
            spacer.setLayoutParams(spacerParams);
            dividers.add(spacer);
        }

        // Label height is at least 12 pixels
        android.widget.LinearLayout.LayoutParams labelParams = new android.widget.LinearLayout.LayoutParams(-2, (int)(12D * scale));
        // Example: scale 0.75 gives (int) 9.0 = 9, which is below 12, so the height becomes 12
        // pixels. Scale 2.0 gives 24 and is kept.
        if(labelParams.height < 12)
            labelParams = new android.widget.LinearLayout.LayoutParams(-2, 12);
        label00 = new TextView(activity);
        // The first and last labels get their own params, so their outer 10 * scale margins are
        // not applied to the shared labelParams used by the middle three labels.
        android.widget.LinearLayout.LayoutParams firstLabelParams = new android.widget.LinearLayout.LayoutParams(-2, (int)(12D * scale));
        if(firstLabelParams.height < 12)
            firstLabelParams = new android.widget.LinearLayout.LayoutParams(-2, 12);
        firstLabelParams.setMargins((int)(10D * scale), 0, 0, 0);
        label00.setLayoutParams(firstLabelParams);
        label00.setText("00");
        // setTextSize takes sp units, so the text size does not follow scale, unlike the view
        // height.
        label00.setTextSize(12F);
        label00.setTextColor(activity.getResources().getColor(0x7f0500ef));
        label00.setIncludeFontPadding(false);
        root.addView(label00);
        // Children alternate label and spacer, so the order of the addView calls fixes the
        // left-to-right layout.
        root.addView((View)dividers.get(0));
        label06 = new TextView(activity);
        label06.setLayoutParams(labelParams);
        label06.setText("06");
        label06.setTextSize(12F);
        label06.setTextColor(activity.getResources().getColor(0x7f0500ef));
        label06.setIncludeFontPadding(false);
        root.addView(label06);
        root.addView((View)dividers.get(1));
        label12 = new TextView(activity);
        label12.setLayoutParams(labelParams);
        label12.setText("12");
        label12.setTextSize(12F);
        label12.setTextColor(activity.getResources().getColor(0x7f0500ef));
        label12.setIncludeFontPadding(false);
        root.addView(label12);
        root.addView((View)dividers.get(2));
        label18 = new TextView(activity);
        label18.setLayoutParams(labelParams);
        label18.setText("18");
        label18.setTextSize(12F);
        label18.setTextColor(activity.getResources().getColor(0x7f0500ef));
        label18.setIncludeFontPadding(false);
        root.addView(label18);
        root.addView((View)dividers.get(3));
        label24 = new TextView(activity);
        android.widget.LinearLayout.LayoutParams lastLabelParams = new android.widget.LinearLayout.LayoutParams(-2, (int)(12D * scale));
        if(lastLabelParams.height < 12)
            lastLabelParams = new android.widget.LinearLayout.LayoutParams(-2, 12);
        lastLabelParams.setMargins(0, 0, (int)(10D * scale), 0);
        label24.setLayoutParams(lastLabelParams);
        label24.setText("24");
        label24.setTextSize(12F);
        label24.setTextColor(activity.getResources().getColor(0x7f0500ef));
        label24.setIncludeFontPadding(false);
        root.addView(label24);
    }
}
