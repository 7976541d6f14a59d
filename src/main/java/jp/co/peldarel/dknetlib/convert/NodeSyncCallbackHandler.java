/*
 * Listener for re-fetching a server's device list. It collects received nodes and matches each
 * against the nodes of the previous completed fetch to carry over pairing state and label. It then
 * forwards events to callback. onReceive is forwarded only while busy is true, which the caller
 * sets; onComplete clears it.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.ArrayList;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.info.Filter;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.b.b.device.DeviceListLoader;

/**
 * サーバとコントローラ（アダプタ）の再取得時のコールバック関数用クラス
 * 
 */
public final class NodeSyncCallbackHandler implements EventListener {

    public EventListener callback;
    public ArrayList<DeviceNode> nodes;
    public ServerNode root;

	public DeviceListLoader connector;

    private Filter client;

    private ArrayList<DeviceNode> previousNodes;
    public boolean busy;

    /**
     * Constructor
     * 
     * @param root 属するサーバ
     * @param client
     */
    public NodeSyncCallbackHandler(final ServerNode root, final Filter client) {

        nodes = new ArrayList<>();
        busy = false;
        previousNodes = new ArrayList<>();

        this.root = root;
        this.client = client;
    }

    @Override
    public final void onReceive(final InfoProvider res) {

		for (DeviceNode node : res.getItems()) {
				
			// 前回コネクションと比較して判定
			for(DeviceNode p1 : previousNodes){
				if (node.matches(p1)) {
					// 前回のペアリング状態とラベルを引き継ぐ
					String label = p1.endpoints.get(0).node.getName();
					node.applyOnline(p1.config.paired, label);
					break;
				}
			}

			nodes.add(node);
		}

        if (callback == null || !busy) {
            return;
        }

        callback.onReceive(res);
    }

    @Override
    public final void onComplete(final InfoProvider res) {

		// The snapshot copies nodes as it stands at this point.
		previousNodes = new ArrayList<DeviceNode>(nodes);
        
        //インターバル処理を入れる
        try {
            // Blocks the calling thread for one second before clearing busy; an interrupt just
            // ends the wait early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        
        busy = false;

        if (callback != null) {
            callback.onComplete(res);
        }
    }
}
