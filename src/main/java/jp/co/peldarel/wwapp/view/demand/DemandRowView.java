/*
 * Builds one list row for a schedule entry: it shows the entry's time and power-level label, adds
 * a switch that writes straight into the entry's enabled flag, and installs a touch listener that
 * highlights the row while pressed. The field holds the caller's DemandEntry itself, so toggling
 * the switch changes the caller's object.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.demand.DemandEntry;

public final class DemandRowView {

    MainActivity activity;
    private LayoutInflater inflater;
    LinearLayout root;
    LinearLayout rowView;
    LinearLayout switchContainer;
    DemandEntry demandSetting;

    public DemandRowView(ScheduleEditFragment state, DemandEntry demandSetting) {
        this.activity = state.activity;
        inflater = state.inflater;
        this.demandSetting = demandSetting;
        // Inflated without a parent, so the caller has to add root (also exposed as rowView) to
        // its own layout.
        root = (LinearLayout) inflater.inflate(R.layout.schedule_list_item, null);
        switchContainer = (LinearLayout) root.findViewById(R.id.schedule_control);

        ((TextView) root.findViewById(R.id.time)).setText(
                String.format("%02d:%02d", demandSetting.time.hour, demandSetting.time.minute));
        // The time set above is zero-padded, e.g. hour 7 and minute 5 give 07:05. The chain below
        // keeps the label only when it equals one of the three power-level texts or the unknown
        // text, and shows any other label as unknown.
        String mode = ScheduleLabels.levelLabel(demandSetting.duration);
        if (mode.equals(activity.getString(R.string.mode_unknown))) {
            mode = activity.getString(R.string.mode_unknown);
        } else if (mode.equals(activity.getString(R.string.text_max_power_high))) {
            mode = activity.getString(R.string.text_max_power_high);
        } else if (mode.equals(activity.getString(R.string.text_max_power_mid))) {
            mode = activity.getString(R.string.text_max_power_mid);
        } else if (mode.equals(activity.getString(R.string.text_max_power_low))) {
            mode = activity.getString(R.string.text_max_power_low);
        } else {
            mode = activity.getString(R.string.mode_unknown);
        }
        ((TextView) root.findViewById(R.id.mode)).setText(mode);

        /* enable / disable switch */
        SwitchCompat powerSwitch = new SwitchCompat(activity);
        switchContainer.addView(powerSwitch);
        // The checked state is set before the listener is attached, so this initial value does not
        // fire the listener or write back to the entry.
        powerSwitch.setChecked(demandSetting.enabled);
        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DemandRowView.this.demandSetting.enabled = isChecked ? true : false;
            }
        });

        // root and rowView refer to the same layout.
        root.setOnTouchListener(new RowTouchListener(this, root));
        rowView = root;
    }
}
