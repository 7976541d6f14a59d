/*
 * Handles the reply to a scan result request and rebuilds the fragment's network list from it. On
 * OK it clears the items and reads the device's network info. On the UI thread it then creates one
 * item view per reported network, marks the list ready and redraws it. A locked status is retried
 * after 5 seconds; other statuses end in an error dialog.
 */
package jp.co.peldarel.wwapp.view.setup2;

import ao.peldarel.remoapp.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.network.NetworkInfo;
import jp.co.peldarel.wwapp.helper.IntParser;

final class WifiScanResultCallback implements ResponseCallback {

	final WifiSettingFragment fragment;
	/**
	 * When true, the list is drawn without hiding the progress dialog and a new scan is started.
	 */
	final boolean reload;

	WifiScanResultCallback(WifiSettingFragment fragment, boolean reload) {
		this.fragment = fragment;
		this.reload = reload;
	}

	@Override
	public final void onSuccess(RequestInfo info, ResponseEnvelope request) {
		ResultCode rc = request.getStatus();
		if (rc == ResultCode.OK) {
			// Clearing of items is queued on the UI thread before the info lookup. Without network
			// info the method returns with the list empty and not rebuilt.
			MainActivity.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					fragment.items.clear();
				}
			});

			NetworkInfo mainOpt = (NetworkInfo) DeviceSession.getListenerRegistry().findListener(fragment.unit, MessageType.DKNetNetworkInfo);
			if (mainOpt == null) {
				return;
			}
			// Posted after the clear on the same handler, so the list is emptied before it is
			// refilled.
			MainActivity.uiHandler.post(new Runnable() {
				@Override
				public final void run() {

					HashMap<String, String> map = mainOpt.getValues();

					// A missing or unparsable count yields 0, leaving the list empty. Keys are
					// numbered from 1: cnt 2 reads ssid1, sec1, radio1, then ssid2, sec2, radio2.
					final int networkCount = IntParser.parseIntOrDefault(map.get("cnt"), 0);

					for (int i = 1; i <= networkCount; i++) {
						String ssid;
						try {
							ssid = URLDecoder.decode(map.get("ssid" + String.valueOf(i)), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							ssid = "";
						}
						final String state = map.get("sec" + String.valueOf(i));
						final String signalStrength = map.get("radio" + String.valueOf(i));
						// The level falls back to -100 when the radio value is missing or not a
						// number.
						final int level = IntParser.parseIntOrDefault(signalStrength, -100);
						// If several entries match the shown SSID, the last one's index is kept.
						if (fragment.ssidText.getText().toString().equals(ssid)) {
							fragment.selectedIndex = String.valueOf(i);
						}

						WifiNetworkItemView network = new WifiNetworkItemView(fragment.inflater, ssid, state, level, String.valueOf(i), fragment.unit, fragment.activity);
						fragment.items.add(network);
					}
					fragment.listReady = true;
					fragment.refreshList(reload);
				}
			});

			// Runs on the callback thread right after posting, without waiting for the list
			// rebuild.
			if (reload) {
				fragment.startWifiScan(false);
			}
		} else if (rc == ResultCode.LOCK_NG) {
			// sendScanResultRequest keeps retryCount, so values 0, 1 and 2 each schedule a retry.
			// At most three retries follow the first request before the error is shown.
			if (fragment.retryCount >= 3) {
				fragment.handleError(true, rc);
				return;
			}
			fragment.retryCount++;
			MainActivity.uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fragment.sendScanResultRequest(reload);
				}
			}, 5000);
		} else {
			fragment.handleError(true, rc);
		}
	}

	@Override
	public final void onFailure(RequestInfo info, ResponseEnvelope request) {
	}
}
