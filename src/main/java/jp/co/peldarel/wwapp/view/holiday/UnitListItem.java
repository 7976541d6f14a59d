/*
 * Builds one row of a unit-selection list. It inflates a child layout and shows the device's
 * display name and icon, with a checkbox image that starts hidden. Callers reveal the checkbox
 * through setCheckboxVisible. Icon data comes from the passed map or, when that is null, from the
 * registry's basic-info values for the device.
 */
package jp.co.peldarel.wwapp.view.holiday;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

final class UnitListItem {
    private ImageView checkBox;
    DeviceNode device;
    MainActivity activity;
    private ImageView iconView;
    private TextView nameView;
    private String iconId;
    boolean selected = false;
    String unitName;
    LinearLayout rootView;
    private HashMap<String, String> infoMap;

    UnitListItem(LayoutInflater layoutInflater, MainActivity activity,
                 HashMap<String, String> map, DeviceNode device) {
        this.activity = activity;
        this.device = device;
        this.rootView = (LinearLayout) layoutInflater.inflate(
                R.layout.fragment_unit_select_child, null);

        // Fall back to the basic info held by the data manager
        if (map != null) {
            this.infoMap = map;
        } else {
            this.infoMap = DeviceSession.getListenerRegistry().findListener(this.device,
                    MessageType.DKBasicInfo).getValues();
        }

        this.iconView = (ImageView) this.rootView.findViewById(R.id.icon_view);
        this.nameView = (TextView) this.rootView.findViewById(R.id.name_view);
        this.checkBox = (ImageView) this.rootView.findViewById(R.id.checkbox);

        this.checkBox.setImageResource(R.drawable.checkbox_selector_uncheck);
        // INVISIBLE rather than GONE keeps the checkbox's space in the row, so the row does not
        // shift when it is shown.
        this.checkBox.setVisibility(View.INVISIBLE);

        this.unitName = ControlUtils.getDisplayName(this.device);
        this.nameView.setText(this.unitName);

        // A missing "icon" entry hands null to parseInt, which throws NumberFormatException, as
        // does a non-numeric value such as "abc"; a null map fails the lookup instead, and each
        // case falls back to icon_01.
        try {
            this.iconId = this.infoMap.get("icon");
            this.iconView.setImageResource(new IconSelector().iconFor(
                    Integer.parseInt(this.iconId), this.device));
        } catch (NumberFormatException | NullPointerException e) {
            this.iconView.setImageResource(R.drawable.icon_01);
        }
    }

    /**
     * Only visibility changes here; the image stays the unchecked drawable set in the constructor.
     */
    final void setCheckboxVisible(boolean visible) {
        this.checkBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
