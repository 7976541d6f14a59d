/*
 * Sends a firmware-update request for a unit, animates its progress, then moves the setup flow on
 * or reports an error. onCreateView caches the unit's basic info and starts SendCheckTask, which
 * builds the request on the UI thread and hands it to the transport with a listener. An OK status
 * waits for the bar to reach 100, then either shows the next screen or, in wizard mode, restarts
 * device discovery 30 s later. Discovery results arrive through onReceive and onComplete, which
 * match the unit by MAC and version, retry for up to 120 s, and end in an error dialog or the
 * authentication prompt.
 */
package jp.co.peldarel.wwapp.view.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.convert.BaseEndpoint;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.SettingStore;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ExtendedListener;
import jp.co.peldarel.dknetlib.info.IndexedRange;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.FixedMessage;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.RequestLabel;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.helper.DialogFactory;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.setup2.ConnectionDialogHelper;
import jp.co.peldarel.wwapp.view.setup2.DeviceSearchFragment;
import jp.co.peldarel.wwapp.view.setup2.FirmwareCheckFragment;
import jp.co.peldarel.wwapp.view.setup2.WizardStepFragment;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class UpdateCheckFragment extends Fragment implements EventListener {
	@SuppressWarnings("unused")
	private final String tag = this.getClass().getName();

	MainActivity activity;
	/**
	 * Set by the creator before display: unit is the target, version the firmware to install in
	 * underscore form, and fromWizard selects the rediscovery path after success.
	 */
	DeviceNode unit;
	String version = "";
	boolean fromWizard = false;
	/**
	 * Its mac is the key onReceive compares against; it becomes an empty map when nothing is
	 * cached.
	 */
	private HashMap<String, String> basicInfo;

	private ProgressBar progressBar;

	private Dialog waitDialog;
	private long startTime;
	/**
	 * unitFound records that a node with the cached MAC appeared in this round, and versionMatches
	 * that it also reported the expected version; both are reset before each delayed rediscovery.
	 */
	private boolean unitFound = false;
	private boolean versionMatches = false;
	/**
	 * Once set, no further error dialog is built, because nothing in this class clears it, so only
	 * the first error of this fragment is shown.
	 */
	private AlertDialog.Builder errorDialogBuilder = null;

	/**
	 * Set when the update finishes while the app is in the background, so onResume shows the next
	 * screen later.
	 */
	private boolean needsRecheck = false;

	public UpdateCheckFragment() {}

	private void showNextScreen() {
		// Used on the non-wizard success path. A wireless adapter gets an ExitPromptFragment with
		// only version set, so its button ends the app. Other units get the authentication prompt
		// without the wizard flag, so it skips the authentication check.
		Fragment next;
		if (unit.config.isWirelessAdapter()) {
			ExitPromptFragment exitFrag = new ExitPromptFragment();
			exitFrag.version = version;
			next = exitFrag;
		}
		else {
			final AuthPromptFragment authFrag = new AuthPromptFragment();
			authFrag.unit = unit;
			authFrag.version = version;
			next = authFrag;
		}
		activity.showFragmentWithBack(next, false);
		needsRecheck = false;
	}

	/**
	 * Error-dialog action that abandons the update by removing this fragment and returning to the
	 * root screen.
	 */
	private class ExitListener implements DialogInterface.OnClickListener {
		final UpdateCheckFragment fragment;

		ExitListener(UpdateCheckFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			fragment.getFragmentManager().beginTransaction().remove(UpdateCheckFragment.this).commit();
			activity.popToRoot();
		}

	}

	/**
	 * Timeout-dialog action. Wireless adapters go to FirmwareCheckFragment; other units get a
	 * confirm dialog whose target is a wizard step that leads on to device search.
	 */
	private class ContinueListener implements DialogInterface.OnClickListener {
		final UpdateCheckFragment fragment;

		ContinueListener(UpdateCheckFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Fragment next;
			if (fragment.unit.config.isWirelessAdapter()) {
				final FirmwareCheckFragment firmwareCheck = new FirmwareCheckFragment();
				next = firmwareCheck;
				activity.showFragmentWithBack(next, false);
			}
			else {
				ConnectionDialogHelper dialogHelper = new ConnectionDialogHelper(activity, unit);
				final DeviceSearchFragment deviceSearch = new DeviceSearchFragment();
				deviceSearch.device = unit;
				deviceSearch.title = ControlUtils.getDisplayName(unit);
				deviceSearch.progress = 8;
				deviceSearch.showProgress = false;
				final WizardStepFragment step3 = new WizardStepFragment();
				step3.progress = 6;
				step3.showProgress = false;
				step3.nextFragment = deviceSearch;
				step3.message = ControlUtils.getDisplayName(unit);
				dialogHelper.targetFragment = step3;
				dialogHelper.showConfirmDialog();
			}
		}
	}

	private void setWaitVisible(final boolean visible){
		// Posted to the UI handler so callers on other threads can use it; hide keeps the dialog
		// for the next show.
		MainActivity.uiHandler.post(
				new Runnable() {
					@Override
					public void run() {
						if (visible) {
							waitDialog.show();
						}
						else {
							waitDialog.hide();
						}
					}
				});
	}

	@Override
	public void onReceive(InfoProvider infoProvider) {
		// Every endpoint of every reported node is checked. A MAC match marks the unit found, and
		// only a match on both MAC and version replaces unit with the fresh node.
		for (DeviceNode dn : infoProvider.getItems()) {
			for (BaseEndpoint endpoint : dn.endpoints) {
				SettingStore settings = (SettingStore)endpoint.getSettingStore();
				String macString = 	settings.getValues().get("mac");
				if (macString.equals(basicInfo.get("mac"))) {
					unitFound = true;
					if (settings.getValues().get("ver").equals(version)) {
						versionMatches = true;
						unit = dn;
					}
				}
			}
		}
	}

	@Override
	public void onComplete(InfoProvider infoProvider) {
		// A found unit ends the search either way: a wrong version shows the exit error, and a
		// matching version moves on to the authentication prompt with the wizard flag.
		if (unitFound) {
			setWaitVisible(false);
			if (!versionMatches) {
				MainActivity.uiHandler.post(new Runnable() {
					public void run() {
						try {
							if (errorDialogBuilder == null) {
								errorDialogBuilder = new AlertDialog.Builder(getActivity());
								errorDialogBuilder.setTitle(getString(2131624035));
								errorDialogBuilder.setMessage(getString(2131624151));
								errorDialogBuilder.setPositiveButton(getString(2131624063), new ExitListener(UpdateCheckFragment.this));
								errorDialogBuilder.setCancelable(false);
								errorDialogBuilder.create().show();
							}
						} catch (NullPointerException e) {
							// NOP
						}
					}
				});
			}
			else {
				final AuthPromptFragment authFrag = new AuthPromptFragment();
				authFrag.unit = unit;
				authFrag.version = version;
				Bundle args = new Bundle();
				args.putBoolean("isFromSetupWizard", true);
				authFrag.setArguments(args);
				activity.showFragmentWithBack(authFrag, false);
			}
		}
		else {
			long currTime = System.currentTimeMillis();
			// 120*1000 ms is 120 s from startTime. Within that window, discovery restarts with
			// this fragment as listener, so onReceive and onComplete run again.
			if (currTime - startTime < 120*1000) {
				// リトライする。
				DeviceSession.getDispatcher().restart(this, null);
			}
			else {
				setWaitVisible(false);
				// タイムアウトしたのでエラーダイアログを表示する。
				MainActivity.uiHandler.post(new Runnable() {
					public void run() {
						try {
							if (errorDialogBuilder == null) {
								errorDialogBuilder = new AlertDialog.Builder(getActivity());
								errorDialogBuilder.setTitle(getString(2131624035));
								errorDialogBuilder.setMessage(getString(2131624320) + "\n\n" + getString(2131624321));
								errorDialogBuilder.setPositiveButton(getString(2131624063), new ContinueListener(UpdateCheckFragment.this));
								errorDialogBuilder.setCancelable(false);
								errorDialogBuilder.create().show();
							}
						} catch (NullPointerException e) {
							// NOP
						}
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		View view = inflater.inflate(2131361858, container, false);
		waitDialog = DialogFactory.createDialog(activity);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		try {
			// A missing cached result throws here; the empty-map fallback makes request building
			// read null values instead of failing.
			final Result basicInfoResult = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKBasicInfo);
			basicInfo = basicInfoResult.getValues();
		}
		catch (NullPointerException e) {
			basicInfo = new HashMap<String, String>();
		}
		activity.setTitleAndNavMode(null, 0);
		// Started on every view creation, so recreating the view sends the request again.
		new SendCheckTask().execute();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsRecheck) {
			showNextScreen();
		}
	}

	/**
	 * Builds a FIRMWARE_UPDATE request carrying type, pv and adp_kind from basic info plus ver =
	 * `version`. It sends the request in the background, and everything after that is driven by
	 * the listener callbacks.
	 */
	public final class SendCheckTask extends AsyncTask {

		private ModeHolder request;

		/**
		 * Attaches the listener, then passes the request to the transport's retry handler. The
		 * return value is always true and onPostExecute ignores it, so every outcome arrives
		 * through the listener.
		 */
		private Boolean sendRequest() {
			request.callback = new ExtendedListener(){
				@Override
				public void onExtended(RequestInfo requestInfo, IndexedRange indexedRange) {
					// Only PROGRESS and REBOOT move the bar, and getEnd() is used as the new
					// value on a 0 to 100 scale.
					switch(indexedRange.getStart()){
					case RequestLabel.PROGRESS:
					case RequestLabel.REBOOT:
						int currentProgress = progressBar.getProgress();
						int newProgress = indexedRange.getEnd();
						animateProgress(currentProgress, newProgress);
						break;
					}
				}

				@Override
				public void onSuccess(RequestInfo requestInfo,
						ResponseEnvelope responseEnvelope) {
				}

				@Override
				public void onFailure(RequestInfo requestInfo,
						ResponseEnvelope responseEnvelope) {
					ResultCode code = responseEnvelope.getStatus();
					if (code == ResultCode.THROUGH) {
						MainActivity.uiHandler.post(new Runnable() {
							public void run() {
								DialogManager.getInstance().showLogoutDialog(2);
							}
						});
					}
					else if (code == ResultCode.OK){
						// Blocks this callback's thread in 100 ms sleeps until the animated bar
						// reports 100, so the steps below run only once the bar is full.
						while(progressBar.getProgress() < 100){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
						MainActivity mainActivity = activity;
						Result result = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKNetFixed);
						if (result != null && result instanceof FixedMessage) {
							FixedMessage fixedMessage = (FixedMessage) result;
							fixedMessage.clearChecksum();
						}
						// After the 30 s delay, both match flags and the timer are reset before
						// discovery restarts, so each round is judged only by fresh results.
						if (fromWizard) {
							// 30秒後に機器を再検索する。
							setWaitVisible(true);
							MainActivity.uiHandler.postDelayed(new Runnable() {
								public void run() {
									unitFound = false;
									versionMatches = false;
									startTime = System.currentTimeMillis();
									DeviceSession.getDispatcher().restart(UpdateCheckFragment.this, null);
								}
							}, 30000);
						}
						else {
							// Screen changes happen only in the foreground; otherwise needsRecheck
							// defers them to onResume.
							if (MainActivity.isInForeground()) {
								showNextScreen();
							}
							else {
								needsRecheck = true;
							}
						}
					}
					else{
						// Any other status shows the same message and exit action as a version
						// mismatch.
						MainActivity.uiHandler.post(new Runnable() {
							public void run() {
								try {
									if (errorDialogBuilder == null) {
										errorDialogBuilder = new AlertDialog.Builder(getActivity());
										errorDialogBuilder.setTitle(getString(2131624035));
										errorDialogBuilder.setMessage(getString(2131624151));
										errorDialogBuilder.setPositiveButton(getString(2131624063), new ExitListener(UpdateCheckFragment.this));
										errorDialogBuilder.setCancelable(false);
										errorDialogBuilder.create().show();
									}
								} catch (NullPointerException e) {
									// NOP
								}
							}
						});
					}
				}
			};

			MainActivity mainActivity = activity;
			DeviceSession.getTransport().handleRequestRetry(unit, request);
			return true;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendRequest();
		}

		@Override
		protected void onPostExecute(Object result) {
		}

		@Override
		protected void onPreExecute() {
			// Each key goes both into the value map and, through addValue, into the request; type,
			// pv and adp_kind copy basic info, while ver is the target version field.
			request = new ModeHolder();
			final Message2 message = new Message2();
			HashMap<String,String> targetMap = new HashMap<String, String>();
			targetMap.put("type", basicInfo.get("type"));
			request.addValue("type");
			targetMap.put("pv", basicInfo.get("pv"));
			request.addValue("pv");
			targetMap.put("adp_kind", basicInfo.get("adp_kind"));
			request.addValue("adp_kind");
			targetMap.put("ver", version);
			request.addValue("ver");
			message.setValues(targetMap);

			request.result = message;
			request.id = RequestMode.FIRMWARE_UPDATE;
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			Integer[] progress = (Integer[]) values;
			progressBar.setProgress(progress[0]);
		}

		/**
		 * synchronized supplies the monitor that wait needs. Each step publishes the next value
		 * and pauses up to 100 ms, and an interrupt ends the animation early.
		 */
		private synchronized void animateProgress(int currentProgress, int newProgress){
			while(currentProgress <= newProgress){
				try {
					this.publishProgress(new Integer[] { ++currentProgress });
					wait(100); // 0.1 秒ウエイト
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}
