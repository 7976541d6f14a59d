/*
 * Receives close-system-dialogs and screen-off broadcasts and raises a reload flag on one fragment
 * reached through MainActivity, chosen by the mode passed to forMode. Modes 1 to 5 use the home,
 * schedule, consumption, secondary and info fragments; for any other mode no case matches and the
 * broadcast is ignored. Other actions have no effect in any mode, and this class only ever sets
 * the flags to true.
 */
package jp.co.peldarel.wwapp.view.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ao.peldarel.remoapp.MainActivity;

public final class ScreenStateReceiver extends BroadcastReceiver {

	/**
	 * Chooses the case in onReceive and stays fixed for the receiver's lifetime.
	 */
	private int mode = 0;

	/**
	 * Holds the receiver built most recently; every forMode call builds a new one and replaces it.
	 */
	private static ScreenStateReceiver instance;

	private ScreenStateReceiver(int mode) {
		this.mode = mode;
	}

	/**
	 * Synchronized so that concurrent calls set the static field one at a time.
	 */
	public static synchronized ScreenStateReceiver forMode(int mode) {
		instance = new ScreenStateReceiver(mode);
		return instance;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Both actions set the same flag in each mode; checking first only skips writing a flag
		// that is already true.
		switch (mode) {
			case 1:
				if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					if (!MainActivity.getHomeFragment().needsRefresh) {
						MainActivity.getHomeFragment().needsRefresh = true;
					}
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					if (!MainActivity.getHomeFragment().needsRefresh) {
						MainActivity.getHomeFragment().needsRefresh = true;
					}
				}
				break;
			case 2:
				if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					if (!MainActivity.getScheduleFragment().needsReload) {
						MainActivity.getScheduleFragment().needsReload = true;
					}
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					if (!MainActivity.getScheduleFragment().needsReload) {
						MainActivity.getScheduleFragment().needsReload = true;
					}
				}
				break;
			case 3:
				if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					if (!MainActivity.getConsumptionFragment().requiresReload) {
						MainActivity.getConsumptionFragment().requiresReload = true;
					}
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					if (!MainActivity.getConsumptionFragment().requiresReload) {
						MainActivity.getConsumptionFragment().requiresReload = true;
					}
				}
				break;
			case 4:
				if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					if (!MainActivity.getSecondaryFragment().refreshOnResume) {
						MainActivity.getSecondaryFragment().refreshOnResume = true;
					}
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					if (!MainActivity.getSecondaryFragment().refreshOnResume) {
						MainActivity.getSecondaryFragment().refreshOnResume = true;
					}
				}
				break;
			case 5:
				if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					if (!MainActivity.getInfoFragment().reloadOnResume) {
						MainActivity.getInfoFragment().reloadOnResume = true;
					}
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					if (!MainActivity.getInfoFragment().reloadOnResume) {
						MainActivity.getInfoFragment().reloadOnResume = true;
					}
				}
				break;
		}
	}

}
