/*
 * Handles the reply to the basic-info request that SettingsFragment2 sends after a lock password
 * is cleared, and then takes the user back off the settings screen. A TRUST_NG status shows the
 * logout dialog and stops there. Any other status, AUTH_NG included, pops the back stack. AUTH_NG
 * also queues the back-stack dialog first.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.FragmentTransaction;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

final class BasicInfoCallback implements ResponseCallback {
	private final SettingsFragment2 fragment;

	BasicInfoCallback(SettingsFragment2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(final RequestInfo reqinfo, ResponseEnvelope rspinfo) {
		// AUTH_NG does not return, so after posting the dialog the code still falls through to the
		// back-stack pop below.
		if (rspinfo.getStatus() == ResultCode.AUTH_NG) {
			MainActivity.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					DialogManager.getInstance().showBackStackDialog();
				}
			});
		} else if (rspinfo.getStatus() == ResultCode.TRUST_NG) {
			fragment.activity.runOnUiThread(new ShowErrorRunnable(fragment));
			return;
		}

		// With an empty back stack there is nothing to leave, so nothing happens; otherwise the
		// fragment in latest_unit_list is removed before the pop.
		if (fragment.fragmentManager.getBackStackEntryCount() > 0) {
				FragmentTransaction t = fragment.fragmentManager.beginTransaction();
				new StringBuilder("Current fragment : ").append(fragment.fragmentManager.findFragmentById(R.id.latest_unit_list));
				t.remove(fragment.fragmentManager.findFragmentById(R.id.latest_unit_list));
				t.commit();
				fragment.fragmentManager.popBackStack();
		}
	}

	/**
	 * Transport failures are ignored, so the user stays on the settings screen.
	 */
	@Override
	public void onFailure(RequestInfo reqinfo, ResponseEnvelope rspinfo) {
	}
}
