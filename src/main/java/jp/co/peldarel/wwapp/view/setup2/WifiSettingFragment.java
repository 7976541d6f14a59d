/*
 * Lets the user pick a wireless network for a device and hands the choice to WifiPasswordFragment.
 * Creating the view sends a wifi setting request; its OK reply shows the device's current SSID and
 * starts a chain. NetworkSettingCallback comes next, then WifiScanResultCallback, which fills
 * items and redraws the list. Errors pass through handleError, which hides the progress dialog and
 * shows at most one error dialog at a time.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;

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
import jp.co.peldarel.dknetlib.network.NetworkInfo;
import jp.co.peldarel.wwapp.helper.DialogFactory;
import jp.co.peldarel.wwapp.helper.WifiSettingsFactory;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public class WifiSettingFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, DialogManager.DialogCallback {

	/**
	 * Set only by newInstance; every request in this fragment is sent for it.
	 */
	DeviceNode unit;
	private ScrollView scrollView;
	private LinearLayout listLayout;
	private Dialog progressDialog;

	private static final class ArgKeys {
		private static String needWifiScanKey = "need_wifi_scan";
	}

	final String tag = WifiSettingFragment.class.getSimpleName();
	/**
	 * Kept in the fragment rather than the view, so a recreated view can reattach the same item
	 * views.
	 */
	ArrayList<WifiNetworkItemView> items = new ArrayList<>();
	/**
	 * Cleared on each view creation and set by WifiScanResultCallback; until then, taps on the
	 * SSID row are ignored.
	 */
	boolean listReady = false;
	MainActivity activity;
	String securityType;
	LayoutInflater inflater;
	TextView ssidText;
	FrameLayout saveButton;
	/**
	 * The 1-based index, as a string, of the scanned entry matching the shown SSID. Empty until a
	 * match is found.
	 */
	String selectedIndex;
	/**
	 * Counts LOCK_NG retries of the scan result request; requestScanResult resets it.
	 */
	int retryCount = 0;
	boolean needWifiScan = false;
	/**
	 * Set while an error dialog is open and cleared by onDialogAction, so errors in the meantime
	 * show no dialog.
	 */
	private boolean busy = false;

	public static WifiSettingFragment newInstance(DeviceNode unit, boolean needWifiScan) {
		WifiSettingFragment fragment = new WifiSettingFragment();
		fragment.unit = unit;

		Bundle args = new Bundle();
		args.putBoolean(ArgKeys.needWifiScanKey, needWifiScan);
		fragment.setArguments(args);

		return fragment;
	}

	private void showScanError(ResultCode errCode) {

		if (busy) {
			return;
		}
		/** ダイアログ用のコールバックを設定する */
		final DialogManager dialogManager = DialogManager.getInstance();
		dialogManager.callback = this;
		busy = true;

		MainActivity.uiHandler.post(() -> {
			// errCode must be non-null here, because a switch on a null enum throws
			// NullPointerException. handleError passes null only with the dialog turned off.
			switch (errCode) {
				case UNKNOWN:
					if (unit != null && unit.config.readOnly) {
						dialogManager.showRetryDialog(2);

					} else {
						dialogManager.showNavigationDialog(2);
					}

					break;
				case LPW_NG:
					dialogManager.showChoiceDialog(2);

					break;
				default:
					dialogManager.showStepDialog(2);

					break;
			}
		});
	}

	void startWifiScan(boolean isReload) {
		Envelope envelope = new ModeHolder();
		envelope.id = RequestMode.WIFI_SETTING;
		// The status is handled in onFailure, and onSuccess does nothing. After an OK status the
		// callback waits 5 seconds. A reload then hides the progress and opens ConnectFragment for
		// the unit; otherwise it fetches scan results with a fresh retry count.
		envelope.callback = new ResponseCallback() {
			@Override
			public void onSuccess(RequestInfo info, ResponseEnvelope request) {
			}

			@Override
			public void onFailure(RequestInfo info, ResponseEnvelope request) {
				ResultCode rc = request.getStatus();
				if (rc == ResultCode.OK) {
					MainActivity.uiHandler.postDelayed(() -> {
						if (isReload) {
							handleError(false, null);
							ConnectFragment fragment = ConnectFragment.newInstance(ControlUtils.getDisplayName(unit), true, unit.config.moduleType);
							activity.showFragmentWithBack(fragment, true);
							return;
						}
						requestScanResult(false);
					}, 5 * 1000);
				} else {
					handleError(true, rc);
				}
			}
		};
		envelope.result = new Message2();
		DeviceSession.getTransport().handleRequestRetry(unit, envelope);
	}

	/* 指定回数まで、リクエストを繰り返す */
	void requestScanResult(boolean isReload) {
		// Starts a new round of up to three LOCK_NG retries. The callback retries through
		// sendScanResultRequest, so the count carries over between attempts.
		retryCount = 0;
		sendScanResultRequest(isReload);
	}

	// リトライ回数を保持したままスキャン結果を要求する
	void sendScanResultRequest(boolean isReload) {
		Envelope envelope = new ModeHolder();
		envelope.id = RequestMode.WIFI_SCAN_RESULT;
		envelope.callback = new WifiScanResultCallback(this, isReload);
		DeviceSession.getTransport().handleRequest(unit, envelope);
	}

	private void requestNetworkSetting() {
		Envelope envelope = new ModeHolder();
		envelope.id = RequestMode.NETWORK_SETTING;
		envelope.callback = new NetworkSettingCallback(this);
		DeviceSession.getTransport().handleRequest(unit, envelope);
	}

	void handleError(boolean isShowDialog, ResultCode errCode) {
		if (isShowDialog) {
			showScanError(errCode);
		}
		setProgressVisible(false);
	}

	final void refreshList(boolean isReload) {
		// A view can have only one parent, so both containers are emptied first, and
		// removeFromParent detaches each item from the layout it was last in.
		listLayout.removeAllViews();
		scrollView.removeAllViews();
		for (WifiNetworkItemView network : items) {
			network.removeFromParent();
			listLayout.addView(network.itemView);
		}
		scrollView.addView(listLayout);

		// During a reload the progress stays up, because a rescan follows.
		if (!isReload) {
			setProgressVisible(false);
		}
	}

	private void setProgressVisible(boolean isVisible) {
		if (isVisible) {
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}

	@Override
	public final void onDialogAction() {
		// DialogManager calls this because showScanError registers the fragment as its callback;
		// it allows the next error dialog.
		busy = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.wifi_ssid:
				// Before scan results arrive, there is no selectedIndex to pass on.
				if (!listReady) {
					return;
				}

				WifiPasswordFragment fragment = new WifiPasswordFragment();
				fragment.ssid = ssidText.getText().toString();
				fragment.mac = selectedIndex;
				fragment.device = unit;
				fragment.securityFlag = securityType;

				NetworkInfo mainOpt = (NetworkInfo) DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKNetNetworkInfo);

				fragment.settings = WifiSettingsFactory.create(selectedIndex, ssidText.getText().toString(), mainOpt.getValues());

				activity.showFragmentWithBack(fragment, true);
				return;
			case R.id.reload_wifi_button:
				// The progress stays up during the scan. On an OK reply, startWifiScan opens
				// ConnectFragment 5 seconds later.
				setProgressVisible(true);
				startWifiScan(true);
				return;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_wifi_setting, container, false);
		activity = (MainActivity) getActivity();
		this.inflater = inflater;

		ssidText = (TextView) v.findViewById(R.id.selected_ssid);
		final FrameLayout reloadButton = (FrameLayout) v.findViewById(R.id.reload_wifi_button);
		reloadButton.setOnTouchListener(this);
		reloadButton.setOnClickListener(this);
		scrollView = (ScrollView) v.findViewById(R.id.wifi_list_scrollView);

		listLayout = new LinearLayout(v.getContext());
		listLayout.setOrientation(LinearLayout.VERTICAL);
		selectedIndex = "";

		//ワイヤレスLAN接続設定へボタン
		saveButton = (FrameLayout) v.findViewById(R.id.wifi_ssid);
		saveButton.setOnTouchListener(this);
		saveButton.setOnClickListener(this);

		// Items left from a previous view are redrawn with true, so progressDialog, which is only
		// created further down, is not touched.
		if (items.size() > 0) {
			refreshList(true);
		}

		// Set after the redraw, so the old list is visible but cannot be chosen until new results
		// arrive.
		listReady = false;

		progressDialog = DialogFactory.createDialog(activity);

		final Bundle args = getArguments();
		needWifiScan = (args != null) && args.getBoolean(ArgKeys.needWifiScanKey);
		/* 一度でも引数をとれたらクリアする */
		if (args != null) {
			// After clearing, needWifiScan reads false if the view is created again from the same
			// arguments.
			args.clear();
		}

		if (needWifiScan) {
			progressDialog.show();
		}

		Envelope envelope = new ModeHolder();
		envelope.id = RequestMode.WIFI_SETTING;
		envelope.callback = new ResponseCallback() {
			@Override
			public void onSuccess(RequestInfo info, ResponseEnvelope request) {
				ResultCode rc = request.getStatus();
				if (rc == ResultCode.OK) {
					NetworkInfo mainOpt = (NetworkInfo) DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKNetNetworkInfo);

					// Without network info, SSID and security are empty strings, so the SSID row
					// is hidden and securityType becomes "0".
					final String ssid = mainOpt == null ? "" : mainOpt.wifi.ssid;
					final String security = mainOpt == null ? "" : mainOpt.wifi.security.toString();

					MainActivity.uiHandler.post(() -> {
						final boolean ssidisEmpty = ssid == null || ssid.isEmpty();

						saveButton.setVisibility(ssidisEmpty ? View.GONE : View.VISIBLE);

						securityType = (security.equals("wep") || security.equals("mixed")) ? "1" : "0";

						if (!ssidisEmpty) {
							ssidText.setText(ssid);
						}
					});

					// Sent right after posting the UI update, without waiting for that update to
					// run.
					requestNetworkSetting();
				} else {
					handleError(true, rc);
				}
			}

			@Override
			public void onFailure(RequestInfo info, ResponseEnvelope request) {
			}
		};
		DeviceSession.getTransport().handleRequest(unit, envelope);

		activity.setTitleAndNavMode(getString(R.string.wifi_setting_label), 2);
		return v;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// タッチ解除時
		if (!ControlUtils.isTouchInside(event, v)) {
			// Leaving the view resets the colour and ends handling of this event.
			v.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_1));
			return false;
		}
		switch (event.getAction()) {
			// ACTION_DOWN 画面に触れている
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_4));
				break;
			// ACTION_UP 画面から離れる
			case MotionEvent.ACTION_UP:
				v.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_1));
				break;
			// ACTION_CANCEL スクリーンがキャンセル状態
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_1));
				break;
		}
		// Returning false keeps the click listener receiving the tap.
		return false;
	}
}
