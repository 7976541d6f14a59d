/*
 * Runs device discovery through a DeviceDiscoveryHandler that reports back to this session, and
 * forwards results to the caller's listener. Each run collects the nodes it receives. On
 * completion they become the known list, and the next run's nodes are matched against it to carry
 * over a stored lock password. A failed run is restarted once while the session is still running.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.ArrayList;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.info.Filter;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.discovery.DeviceDiscoveryHandler;

/**
 * ターゲットになる機器を連続して取得する場合に使用するセッション
 *
 */
public final class DeviceSyncSession implements EventListener {

	private ArrayList<DeviceNode> knownNodes = new ArrayList<DeviceNode>();
	private ArrayList<DeviceNode> collectedNodes = new ArrayList<DeviceNode>();
	public boolean running = false;
	private boolean retried = false;
	private Filter filter;
	
	private EventListener listener;
	
	/**
	 * 機器取得ハンドラ
	 */
	private DeviceDiscoveryHandler discovery;

	/**
	 * Constructor
	 * 
	 * @param filter
	 */
	public DeviceSyncSession(Filter filter) {

		this.filter = filter;
		discovery = new DeviceDiscoveryHandler(this, this.filter);
	}

	/**
	 * 機器取得キャンセル
	 */
	public final void cancel() {
		
		running = false;
		// Dropping the listener stops forwarding of any results still delivered after cancel.
		listener = null;
		if (discovery != null) {
			discovery.manager.cancel();
		}
	}

	/**
	 * 機器取得開始
	 *
	 * @param callback
	 */
	public final void start(EventListener callback) {

		running = true;
		listener = callback;

		// Each run gets a fresh list. A retry also starts empty, after onComplete has already
		// copied the failed run's nodes into knownNodes.
		collectedNodes = new ArrayList<DeviceNode>();
		discovery.start();
	}

	/**
	 * 機器取得
	 */
	@Override
	public final void onReceive(InfoProvider res) {

		for (DeviceNode node : res.getItems()) {
			
			// 前回コネクションと比較して判定
			for (DeviceNode keepConfig : knownNodes) {
				if (node.matches(keepConfig)) {

					// 待ち受け設定をコピー
					if (node.config.receiving) {
						// Only nodes with receiving on take the earlier node's lock password; a
						// null value there keeps the node's own.
						String keepLpw = keepConfig.getCredentialMap().get("lpw");
						node.applyLockState(node.config.receiving, keepLpw);
					}

					break;
				}
			}

			collectedNodes.add(node);
		}

		// Nodes are still collected after cancel; only forwarding stops.
		if (listener == null || !running) {
			return;
		}

		listener.onReceive(res);
	}

	/**
	 * 機器取得完了
	 */
	@Override
	public final void onComplete(InfoProvider res) {

		knownNodes = new ArrayList<DeviceNode>(collectedNodes);

		if (res.getStore() == ResultCode.OK) {
			retried = false;
			running = false;
			if (listener == null) {
				return;
			}
		}
		else if (!retried && running) { // 1回だけリトライする
			retried = true;
			start(listener);	
			return;
		}
		else {
			retried = false;
			running = false;
			if (listener == null) {
				return;
			}
		}
		listener.onComplete(res);
	}

}
