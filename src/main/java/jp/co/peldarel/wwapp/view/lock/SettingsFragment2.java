/*
 * Shows the lock settings for one unit, with a button to clear its lock password and a button to
 * set a lock code. Clearing asks for confirmation, then sends a DKLockPasswordSetting request with
 * an empty new_lpw. On OK it resets the local lock state and status text, then calls
 * requestBasicInfo, whose BasicInfoCallback leaves the screen. The set-code button opens
 * LockCodeFragment2. The creator must assign unit before the view is built.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class SettingsFragment2 extends Fragment implements View.OnClickListener {
	/**
	 * Set by the creator before the fragment is shown; the title and every request use it.
	 */
	DeviceNode unit;
	/**
	 * Assigned in onCreateView and read by BasicInfoCallback, so it is null until the view exists.
	 */
	FragmentManager fragmentManager;
	/**
	 * Used for UI-thread posting and navigation here and by BasicInfoCallback; null until
	 * onCreateView runs.
	 */
	MainActivity activity;
	private LinearLayout unitControlButton;
	private LinearLayout lockPasswordButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_lock_settings, container, false);

		activity = (MainActivity) getActivity();
		fragmentManager = getFragmentManager();

		lockPasswordButton = (LinearLayout) v.findViewById(R.id.lockPasswordSettings);
		lockPasswordButton.setOnClickListener(this);
		unitControlButton = (LinearLayout) v.findViewById(R.id.unitControlSet);
		unitControlButton.setOnClickListener(this);
		((MainActivity) getActivity()).setTitleAndNavMode(ControlUtils.getDisplayName(unit), 2);

		return v;
	}

	@Override
	public final void onClick(View v) {
		switch(v.getId()) {
			case R.id.lockPasswordSettings:
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				String message = getString(R.string.confirmStatus);
				dialogBuilder.setMessage(message);

				dialogBuilder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Envelope e = new ModeHolder();
						e.id = RequestMode.LOGIN_PASSWORD;

						// onSuccess forwards to onFailure, so both outcomes share one status
						// switch.
						ResponseCallback callback = new ResponseCallback() {
							@Override
							public void onSuccess(RequestInfo reqinfo, ResponseEnvelope rspinfo) {
								onFailure(reqinfo, rspinfo);
							}

							@Override
							public void onFailure(RequestInfo reqinfo, ResponseEnvelope rspinfo) {
								ResultCode status = rspinfo.getStatus();
								if (status == ResultCode.OK) {
									// Marks the unit unlocked with an empty password right away,
									// so the list does not wait for a refresh.
									unit.applyLockState(false, "");

									try {
										StatusMessage m = (StatusMessage) DeviceSession.getListenerRegistry().findListener(unit,
												MessageType.DKNetStatus);
										// Emptying the status text keeps UnitListFragment from
										// seeing it as an external lock; the catch skips units
										// that have no status entry.
										m.text = "";
									} catch (NullPointerException ne) {
									}

									// Refreshes basic info, and its callback then pops this
									// screen.
									requestBasicInfo(SettingsFragment2.this);
								} else if (status == ResultCode.UNKNOWN) {
									// Remote (read-only) units get the retry dialog and other units get the
									// navigation dialog.
									if (unit.config.readOnly) {
										MainActivity.uiHandler.post(new Runnable() {
											@Override
											public void run() {
												DialogManager.getInstance().showRetryDialog(1);
											}
										});
									} else {
										MainActivity.uiHandler.post(new Runnable() {
											@Override
											public void run() {
												DialogManager.getInstance().showNavigationDialog(1);
											}
										});
									}
								} else if (status == ResultCode.AUTH_NG) {
									MainActivity.uiHandler.post(new Runnable() {
										@Override
										public void run() {
											DialogManager.getInstance().showBackStackDialog();
										}
									});
								} else if (status == ResultCode.TRUST_NG) {
									// TRUST_NG shows the logout dialog via ShowErrorRunnable on
									// the activity's UI thread instead of uiHandler.
									activity.runOnUiThread(new ShowErrorRunnable(SettingsFragment2.this));
								} else {
									MainActivity.uiHandler.post(new Runnable() {
										@Override
										public void run() {
											DialogManager.getInstance().showStepDialog(1);
										}
									});
								}
							}
						};
						e.callback = callback;

						HashMap<String, String> params = new HashMap<String, String>();
						// The empty new_lpw matches the empty password applied locally on OK.
						params.put("new_lpw", "");

						Message2 m = new Message2();
						m.setParams(params);
						m.setType(MessageType.DKLockPasswordSetting);
						e.result = m;

						DeviceSession.getTransport().handleRequestRetry(unit, e);
					}
				});
				// No only dismisses the dialog; nothing is sent.
				dialogBuilder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				dialogBuilder.setCancelable(true);
				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();
				break;
			case R.id.unitControlSet:
				LockCodeFragment2 f = new LockCodeFragment2();
				f.device = unit;
				f.controlMode = false;
				f.popExtra = true;
				activity.showFragmentWithBack(f, true);
				break;
		}
	}

	// Refreshes the unit's basic info; the callback then leaves this screen.
	static void requestBasicInfo(SettingsFragment2 fragment) {
		Envelope e = new ModeHolder();
		// The request carries an empty parameter map, so only the type DKBasicInfo tells the
		// transport what to fetch.
		e.id = RequestMode.BASIC_INFO;
		e.callback = new BasicInfoCallback(fragment);

		HashMap<String, String> params = new HashMap<String, String>();
		Message2 m = new Message2();
		m.setParams(params);
		m.setType(MessageType.DKBasicInfo);
		e.result = m;

		DeviceSession.getTransport().handleRequest(fragment.unit, e);
	}
}
