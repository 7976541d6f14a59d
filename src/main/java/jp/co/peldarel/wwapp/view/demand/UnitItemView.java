/*
 * Builds and holds one unit's list item from cached listener values. It shows the icon from basic
 * info, the display name, and the control mode, maximum power label and demand flag from the
 * demand setting. The raw mode, maxPow and enDemand strings are kept so toSettingsMap can turn the
 * item back into the condition map that DemandSender.sendSettings parses. view is null when the
 * cached data was incomplete, and callers check it before using the item.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.demand.ControlMode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

final class UnitItemView {

    DeviceNode unit;
    /**
     * Null when buildView gave up; some view fields may then be unset as well.
     */
    FrameLayout view;
    DemandSettings detail;
    private MainActivity activity;
    private IconSelector iconResolver;
    private FrameLayout itemLayout;

    TextView nameView;
    private TextView modeView; //制御モード(自動/手動)
    private ImageView iconView;
    private TextView maxPowView; //消費電力(M/H/L)
    private ImageView demandIcon;
    private HashMap<String, String> basicInfo;
    private HashMap<String, String> demandInfo;
    /**
     * Raw values from the demand setting: mode is a ControlMode value as numeric text, and
     * enDemand is "1" or "0".
     */
    String mode;
    String maxPow;
    String enDemand;
    String modeLabel;
    String maxPowLabel;

    UnitItemView(MainActivity activity, LayoutInflater inflater,
                 DeviceNode unit, DemandSettings detailPanel) {
        this.activity = activity;
        iconResolver = new IconSelector();
        this.unit = unit;
        view = buildView(inflater, this.unit);
        detail = detailPanel;
    }

    private FrameLayout buildView(LayoutInflater inflater, DeviceNode unit) {
        itemLayout = (FrameLayout) inflater.inflate(R.layout.setting_list_item, null);

        try {
            // Both lookups use the unit's first endpoint; a missing listener throws
            // NullPointerException, which is caught at the end and drops the item.
            basicInfo = DeviceSession.getListenerRegistry()
                    .findListener(unit.endpoints.get(0), MessageType.DKBasicInfo).getValues();//エアコンの基本情報
            demandInfo = DeviceSession.getListenerRegistry()
                    .findListener(unit.endpoints.get(0), MessageType.DKDemandSetting).getValues();

            //アイコン
            iconView = (ImageView) itemLayout.findViewById(R.id.dev_icon);
            // With no icon value the item is dropped and view stays null.
            if (basicInfo.get("icon") == null) {
                return null;
            }
            String.valueOf(basicInfo.get("icon"));
            String.valueOf(iconResolver.iconFor(Integer.parseInt(basicInfo.get("icon")), this.unit));
            iconView.setImageResource(iconResolver.iconFor(Integer.parseInt(basicInfo.get("icon")), this.unit));
            //ユニット名
            nameView = (TextView) itemLayout.findViewById(R.id.list_name);
            nameView.setText(ControlUtils.getDisplayName(unit));
            //制御モード(自動/手動)
            modeView = (TextView) itemLayout.findViewById(R.id.list_mode);
            mode = demandInfo.get("mode");
            // A missing mode defaults to Manual, so both the shown item and toSettingsMap still
            // carry a mode.
            if (mode == null) {
                mode = String.valueOf(ControlMode.Manual._value_);
            }
            ControlMode controlMode = ControlMode.fromValue(Integer.parseInt(mode));
            modeLabel = ScheduleLabels.modeLabel(controlMode);
            modeView.setText(ScheduleLabels.modeLabel(controlMode));
            //消費電力(M/H/L)
            maxPowView = (TextView) itemLayout.findViewById(R.id.power_mode);
            maxPow = demandInfo.get("max_pow");
            maxPowLabel = ScheduleLabels.levelLabel(Integer.parseInt(maxPow));
            // Any label other than the three power levels and the unknown text is shown as
            // unknown.
            if (maxPowLabel.equals(activity.getString(R.string.mode_unknown))) {
                maxPowView.setText(activity.getString(R.string.mode_unknown));
            } else if (maxPowLabel.equals(activity.getString(R.string.text_max_power_high))) {
                maxPowView.setText(activity.getString(R.string.text_max_power_high));
            } else if (maxPowLabel.equals(activity.getString(R.string.text_max_power_mid))) {
                maxPowView.setText(activity.getString(R.string.text_max_power_mid));
            } else if (maxPowLabel.equals(activity.getString(R.string.text_max_power_low))) {
                maxPowView.setText(activity.getString(R.string.text_max_power_low));
            } else {
                maxPowView.setText(activity.getString(R.string.mode_unknown));
            }

            //DEMANDアイコン
            demandIcon = (ImageView) itemLayout.findViewById(R.id.icon_drmd);

            // Only the exact text "1" counts as enabled and any other value stores "0"; a missing
            // key throws NullPointerException and drops the item.
            if (demandInfo.get("en_demand").equals("1")) {
                enDemand = "1";
                demandIcon.setVisibility(View.VISIBLE);
            } else {
                enDemand = "0";
                demandIcon.setVisibility(View.INVISIBLE);
            }
        } catch (NullPointerException | IllegalStateException npe) {
            // IllegalStateException is handled the same way as a missing value.
            return null;
        }
        return itemLayout;
    }

    /**
     * Builds the condition map for DemandSender.sendSettings from the stored values; buildView
     * must have set mode and maxPow, since both are dereferenced.
     */
    HashMap<String, String> toSettingsMap() {
        HashMap<String, String> demandCondition = new HashMap();
        demandCondition.put("type", "1");//type1
        demandCondition.put("en_demand", enDemand);
        demandCondition.put("mode", mode);
        //消費電力100%は制御モードに応じて70%(手動)または85%(自動)に置き換える
        if (maxPow.equals("100")) {
            if (mode.equals(String.valueOf(ControlMode.Manual._value_))) {
                maxPow = "70";
            } else if (mode.equals(String.valueOf(ControlMode.Auto._value_))) {
                maxPow = "85";
            }
        }
        demandCondition.put("max_pow", maxPow);

        return demandCondition;
    }

    /**
     * 消費電力(M/H/L)表示切り替え
     */
    void setMaxPowVisibility(int visibility) {
        // maxPowView is set only if buildView got that far, so the item should have a non-null
        // view.
        maxPowView.setVisibility(visibility);
    }

    void setDemandIconVisibility(int visibility) {
        demandIcon.setVisibility(visibility);
    }
}
