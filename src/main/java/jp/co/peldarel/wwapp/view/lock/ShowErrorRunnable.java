/*
 * Shows the logout dialog with argument 2; callers hand it to runOnUiThread so it runs on the UI
 * thread.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ShowErrorRunnable implements Runnable {
	private final SettingsFragment2 fragment;

	ShowErrorRunnable(SettingsFragment2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		DialogManager.getInstance().showLogoutDialog(2);
	}
}
