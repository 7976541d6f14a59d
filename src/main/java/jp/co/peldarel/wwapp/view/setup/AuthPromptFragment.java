/*
 * Shows a firmware-version message with one OK button and, on press, moves the setup flow to the
 * next screen. The creator fills unit and version before the view is built. The optional
 * isFromSetupWizard argument decides whether an unauthenticated unit goes to account-password
 * entry first. Otherwise wireless adapters go to one of two Wi-Fi setting screens chosen by module
 * type, and any other unit ends the flow by removing this fragment and returning to the root.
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
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.lock.AccountPasswordFragment;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment2;

public final class AuthPromptFragment extends Fragment {

	private MainActivity activity;
	DeviceNode unit;
	String version = "";

	public AuthPromptFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(2131361860, container, false);

		activity = (MainActivity) getActivity();

		final TextView versionLabel = (TextView) view.findViewById(R.id.firmwareVersionLabel);
		// Underscores become dots for display, so "1_13_7" reads "1.13.7"; the escaped replacement
		// inserts a literal dot rather than a regex wildcard.
		String labelText = version.replaceAll("_", "\\.");
		versionLabel.setText(String.format(getString(2131624158), labelText));

		final Button okButton = (Button) view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Bundle bundle = getArguments();
				// Without arguments, or with the flag false, the authentication check is skipped
				// and control falls through to the Wi-Fi or exit branch below.
				if (bundle != null && bundle.getBoolean("isFromSetupWizard")) {
					if (UnitState.UNIT_UNAUTHENTICATED == UnitState.resolveWithDemand(unit, unit.config.readOnly)) {
						// 認証前の機器だったらそのまま認証の画面に進む。
						final AccountPasswordFragment accountPassword = new AccountPasswordFragment();
						accountPassword.device = unit;
						Bundle args = new Bundle();
						args.putBoolean("isFromSetupWizard", true);
						accountPassword.setArguments(args);
						activity.showFragmentWithBack(accountPassword, false);
						return;
					}
				}

				if (unit.config.isWirelessAdapter()) {
					if (unit.config.moduleType == WirelessType.MarvellWireless) {
						WifiSettingFragment wifiSetting = WifiSettingFragment.newInstance(unit, true);
						activity.showFragmentWithBack(wifiSetting, false);
					}
					else {
						WifiSettingFragment2 wifiSetting = new WifiSettingFragment2();
						wifiSetting.unit = unit;
						activity.showFragmentWithBack(wifiSetting, false);
					}
				}
				else {
					getFragmentManager().beginTransaction().remove(AuthPromptFragment.this).commit();
					activity.popToRoot();
				}
			}
		});

		return view;
	}
}
