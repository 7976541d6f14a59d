/*
 * Shows a firmware-version message whose OK button either leaves the app or continues to Wi-Fi
 * setup. The creator sets version before the view is built, and the label shows it with
 * underscores turned into dots. When fromWizard is false, the task is moved to the back and the
 * activity finished. When it is true, the unit's module type picks one of two Wi-Fi setting
 * screens, and any other type also finishes.
 */
package jp.co.peldarel.wwapp.view.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment2;

public final class ExitPromptFragment extends Fragment {

	private MainActivity activity;
	private DeviceNode unit;
	/**
	 * Private and not assigned in this class, so it stays false and the button takes the finishing
	 * path.
	 */
	private boolean fromWizard;
	String version = "";

	public ExitPromptFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(2131361859, container, false);

		activity = (MainActivity) getActivity();

		final TextView versionLabel = (TextView) view.findViewById(R.id.firmwareVersionLabel);
		String labelText = version.replaceAll("_", "\\.");
		versionLabel.setText(String.format(getString(2131624159), labelText));

		final Button okButton = (Button) view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (!fromWizard) {
					activity.moveTaskToBack(true);
					activity.finish();
				}
				else {
					// WMAの設定へ
					switch (unit.config.moduleType) {
					case MarvellWireless: {
						WifiSettingFragment wifiSetting = WifiSettingFragment.newInstance(unit, true);
						activity.showFragmentWithBack(wifiSetting, false);
						break;
					}
					case STMicroWirelss: {
						WifiSettingFragment2 wifiSetting = new WifiSettingFragment2();
						wifiSetting.unit = unit;
						activity.showFragmentWithBack(wifiSetting, false);
						break;
					}
					default: {
						activity.moveTaskToBack(true);
						activity.finish();
						break;
					}
					}
				}
			}
		});

		return view;
	}

}
