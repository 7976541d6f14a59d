package jp.co.peldarel.dknetlib.common.settings;

import android.content.Context;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.ExtendedListener;
import jp.co.peldarel.dknetlib.info.IndexedRange;
import jp.co.peldarel.dknetlib.info.RequestHolder;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Endpoint;
import jp.co.peldarel.dknetlib.info.impl.RequestLabel;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

/**
 * Uploads firmware to the device and reboots the device when the update does not report OK.
 */
public final class FirmwareUpdater {
	ExtendedListener listener;
	boolean running = false;
	private Context context;

	public FirmwareUpdater(Context context) {
		this.context = context;
	}

	/**
	 * Tells the device to initiate an update operation.  Called externally.
	 */
	public final void startUpdate(RequestInfo session, final RequestHolder mode) {
		try {
			// If the callback is not an ExtendedListener, or mode is not a ModeHolder, the catch
			// below ends the call and no upload starts.
			this.listener = (ExtendedListener) mode.getCallback();
			final FirmwareUpdater updater = this;
			// This wrapper replaces the caller's callback for the upload, so it sees the result
			// before the caller does.
			ExtendedListener wrapper = new ExtendedListener() {
				@Override
				public final void onExtended(RequestInfo session, IndexedRange range) {
					// Upload progress (10, 20, 30, 90) passes straight through to the caller.
					updater.listener.onExtended(session, range);
				}

				@Override
				public final void onSuccess(RequestInfo session, ResponseEnvelope result) {
					// empty
				}

				@Override
				public final void onFailure(RequestInfo session, final ResponseEnvelope result) {
					// FirmwareFetch delivers its final result through onFailure, so the update
					// outcome arrives here, not in onSuccess.
					if (result.getStatus() == ResultCode.OK) {
						// Report 100% progress to the subscriber, followed by the update result.
						if (updater.listener != null) {
							Endpoint range = new Endpoint(RequestLabel.PROGRESS, 100, mode);
							try {
								updater.listener.onExtended(session, range);
							} catch (ClassCastException e) {
								getClass().getName();
							}
							// Progress 100 is sent first, then the update result.
							updater.listener.onFailure(session, result);
						}
					} else {
						ResponseCallback cb = new ResponseCallback() {
							@Override
							public final void onSuccess(RequestInfo rebootSession, ResponseEnvelope rebootResult) {
								// Nothing
							}

							@Override
							public final void onFailure(RequestInfo rebootSession, ResponseEnvelope rebootResult) {
								// After the reboot, report to the subscriber and pass on the update result.
								if (updater.listener != null) {
									Endpoint range = new Endpoint(RequestLabel.REBOOT, 99, mode);
									try {
										updater.listener.onExtended(rebootSession, range);
									} catch (ClassCastException e) {
										// nothing
									}
									// The caller receives the update result, not the reboot reply,
									// after a REBOOT event at 99.
									updater.listener.onFailure(rebootSession, result);
								}
							}
						};
						// The same holder is reused for the reboot, so its callback and message
						// are overwritten and no longer hold the wrapper or firmware settings.
						ModeHolder holder = (ModeHolder) mode;
						holder.callback = cb;
						Message2 message = new Message2();
						message.setParams(new HashMap<String, String>());
						holder.result = message;
						// The update did not report OK: reboot the device with empty parameters.
						new RebootRequest().requestReboot(session, holder);
					}
				}
			};
			((ModeHolder) mode).callback = wrapper;
			(new FirmwareFetch(context)).start(session, (ModeHolder) mode);
		} catch (ClassCastException ex) {
			getClass().getName();
		}
	}

}
