/*
 * Turns the reply to the MODE request sent for a locked row into the next step. OK opens
 * SettingsFragment2 and LPW_NG opens LockCodeFragment2 to enter the code, both with back
 * navigation. AUTH_NG and TRUST_NG post the back-stack and logout dialogs. Any other status posts
 * a retry or navigation dialog with the list fragment as its callback. All dialogs go through
 * MainActivity.uiHandler, because this callback may run off the UI thread.
 */
package jp.co.peldarel.wwapp.view.lock;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

/**
 * Holds the list fragment, the clicked unit and the row's lock flag for use when the reply
 * arrives.
 */
final class ConnectCallback implements ResponseCallback {
	final UnitListFragment fragment;
	final DeviceNode unit;
	final boolean locked;

	ConnectCallback(UnitListFragment fragment, DeviceNode unit, boolean locked) {
		this.fragment = fragment;
		this.unit = unit;
		this.locked = locked;
	}

	@Override
	public void onSuccess(RequestInfo reqinfo, ResponseEnvelope rspinfo) {
		ResultCode status = rspinfo.getStatus();
		
		if (status == ResultCode.OK) {
			SettingsFragment2 f = new SettingsFragment2();
			f.unit = unit;
			fragment.activity.showFragmentWithBack(f, true);
		} else if (status == ResultCode.LPW_NG) {
			LockCodeFragment2 f = new LockCodeFragment2();
			f.device = unit;
			// RowClickListener builds this callback only in its locked branch, so controlMode is
			// true here.
			f.controlMode = locked;
			fragment.activity.showFragmentWithBack(f, true);
		} else if (status == ResultCode.AUTH_NG) {
			MainActivity.uiHandler.post(new Runnable() {
				public void run() {
					DialogManager.getInstance().showBackStackDialog();
				}
			});
		} else if (status == ResultCode.TRUST_NG) {
			MainActivity.uiHandler.post(new Runnable() {
				public void run() {
					DialogManager.getInstance().showLogoutDialog(2);
				}
			});
		} else {
			MainActivity.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					DialogManager dm = DialogManager.getInstance();
					// Registering the list as the callback lets its onDialogAction clear the busy
					// token, so rows can be clicked again after the dialog.
					dm.callback = fragment;
					// Remote (read-only) units get the retry dialog and others the navigation dialog, as in
					// SettingsFragment2.
					if (unit.config.readOnly) {
						dm.showRetryDialog(0);
					} else {
						dm.showNavigationDialog(0);
					}
				}
			});
		}
	}

	@Override
	public void onFailure(RequestInfo reqinfo, ResponseEnvelope rspinfo) {
	}
}
