/*
 * Handles the reply to WifiSettingFragment's network setting request. An OK status moves on to
 * requesting scan results, with the fragment's needWifiScan flag as the reload argument. Any other
 * status, or a transport failure, ends in handleError with a dialog.
 */
package jp.co.peldarel.wwapp.view.setup2;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

final class NetworkSettingCallback implements ResponseCallback {

	final WifiSettingFragment fragment;

	NetworkSettingCallback(WifiSettingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onSuccess(RequestInfo info, ResponseEnvelope request) {
		ResultCode rc = request.getStatus();
		if (rc == ResultCode.OK) {
			fragment.requestScanResult(fragment.needWifiScan);
		} else {
			fragment.handleError(true, rc);
		}
	}

	@Override
	public final void onFailure(RequestInfo info, ResponseEnvelope request) {
		fragment.handleError(true, request.getStatus());
	}
}
