/*
 * Handles a tap on a unit row in the lock list. UnitListFragment.tryLock lets only one tap through
 * at a time. A locked unit first gets a MODE request, and ConnectCallback decides the next screen.
 * An unlocked unit goes straight to LockCodeFragment2 with controlMode false.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.View;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;

final class RowClickListener implements View.OnClickListener {
	final UnitListFragment fragment;
	final boolean locked;
	final DeviceNode unit;

	RowClickListener(UnitListFragment fragment, boolean locked, DeviceNode unit) {
		this.fragment = fragment;
		this.locked = locked;
		this.unit = unit;
	}

	@Override
	public void onClick(View v) {
		// A tap while another one is still pending is dropped without feedback.
		if(fragment.tryLock()) {
			if (locked) {
				Envelope e = new ModeHolder();
				e.id = RequestMode.MODE;

				ResponseCallback callback = new ConnectCallback(fragment, unit, locked);
				e.callback = callback;

				// The reply arrives later in ConnectCallback, so this method returns at once.
				DeviceSession.getTransport().handleRequest(unit, e);
			} else {
				LockCodeFragment2 f = new LockCodeFragment2();
				f.device = unit;
				f.controlMode = locked;
				fragment.activity.showFragmentWithBack(f, true);
			}		
		}
	}
}
