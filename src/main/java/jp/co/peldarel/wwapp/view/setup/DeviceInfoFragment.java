/*
 * Shows a unit's current firmware version and a target version it could be updated to, and opens
 * the update check screen with that target. Values come from the unit's cached basic-info result:
 * ver is displayed, while adp_kind, pv and cpv pick the target version string. The creator must
 * set unit, and fromWizard if needed, before the view is created. On button press, both of these
 * and the target are handed to UpdateCheckFragment.
 */
package jp.co.peldarel.wwapp.view.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class DeviceInfoFragment extends Fragment implements View.OnClickListener {
	private MainActivity activity;
	/**
	 * Target version in underscore form; it stays empty when no rule matches and is passed on as
	 * the version to install.
	 */
	private String pendingVersion = "";
	public boolean fromWizard = false;

	public DeviceNode unit;

	public DeviceInfoFragment() {}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.firmwareUpdateButton:
			UpdateCheckFragment updateFragment = new UpdateCheckFragment();
			updateFragment.unit = unit;
			updateFragment.version = pendingVersion;
			updateFragment.fromWizard = fromWizard;
			activity.showFragmentWithBack(updateFragment, false);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = (MainActivity) getActivity();
		View view = inflater.inflate(2131361935, container, false);

		String version = "";
		String infoAdpKind = "";
		String us = "";
		String wc = "";
		try {
			// A missing cached result surfaces as a NullPointerException on getValues, which is
			// caught so the local strings keep whatever they held.
			final Result basicInfoResult = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKBasicInfo);
			HashMap<String, String> basicInfo = basicInfoResult.getValues();
			version = basicInfo.get("ver");
			infoAdpKind = basicInfo.get("adp_kind"); //アダプタ種類
			us = basicInfo.get("pv");
			wc = basicInfo.get("cpv");
		} catch (NullPointerException e) {
			// NOP
		}

		((TextView) view.findViewById(2131230874)).setText("Ver." + version.replaceAll("_", "\\."));

		// Any adapter kind outside "0" to "4" becomes "-1", which no case of the next switch
		// handles, so the target stays empty.
		switch (infoAdpKind) {
		case "0":
			infoAdpKind = "0";
			break;
		case "1":
			infoAdpKind = "1";
			break;
		case "2":
			infoAdpKind = "2";
			break;
		case "3":
			infoAdpKind = "3";
			break;
		case "4":
			infoAdpKind = "4";
			break;
		default:
			infoAdpKind = "-1";
			break;
		}

			switch (infoAdpKind) {
			case "0":
				// Java binds && tighter than ||, so each line is one pv/cpv pair. For example, pv
				// "2" with cpv "0" matches, while pv "1" with cpv "2" matches none and leaves the
				// target empty, shown as "Ver.".
				if (us.equals("0") && wc.equals("0") ||
						us.equals("1") && wc.equals("1") ||
						(us.equals("1") && wc.equals("0")) ||
						(us.equals("2") || us.equals("3")) && wc.equals("0") ||
						us.equals("2") && wc.equals("2") ||
						us.equals("3") && wc.equals("3")) {
					// 適用可能ユニットの条件
					pendingVersion = "0_0_1";
				}
				break;
			case "1":
			case "2":
				// Adapter kinds 1 and 2 share one target, displayed as "Ver.3.4.3".
				pendingVersion = "3_4_3";
				break;
			case "3":
				pendingVersion = "1_13_7";
				break;
			case "4":
				pendingVersion = "1_8_13";
				break;
			}
		final TextView version_Wma = (TextView)view.findViewById(R.id.firmwareVersion);
		version_Wma.setText("Ver." + pendingVersion.replaceAll("_", "\\."));
		final Button update = (Button) view.findViewById(R.id.firmwareUpdateButton);
		update.setOnClickListener(this);

		// For remote (read-only) units the product name label is replaced and updateProgressLayout is
		// hidden.
		if (unit.config.readOnly) {
			TextView modelName = (TextView) view.findViewById(R.id.productNameLabel);
			modelName.setText(getString(2131624153));
			LinearLayout macLayout = (LinearLayout) view.findViewById(R.id.updateProgressLayout);
			macLayout.setVisibility(View.GONE);
		}

		activity.setTitleAndNavMode(ControlUtils.getDisplayName(unit),  2);

		return view;
	}
}
