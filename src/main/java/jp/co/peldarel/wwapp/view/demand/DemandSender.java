/*
 * Sends a demand configuration to one unit per sendSettings call and tracks the answers for the
 * whole batch. sendSettings builds a CONFIG request from the condition map, shows progress and
 * sends it with retry. The request's success callback does nothing; its failure callback waits
 * three seconds, re-fetches the unit's configuration through PostSendCallback, counts the answer
 * and records units with failing statuses. When the answer count reaches the item count captured
 * at send time, the power switch is re-enabled and any failures are listed. responseCount and
 * failedList persist between calls until reset clears them; completed is a separate counter
 * advanced by the refresh chain.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.view.LayoutInflater;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.demand.DemandConfig;
import jp.co.peldarel.dknetlib.demand.DemandType;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.wwapp.view.common.DialogManager;

public final class DemandSender {

    UnitListFragment state;
    MainActivity activity;
    LayoutInflater inflater;
    DemandSettings detailPanel;

    /**
     * Units whose answer had a status other than OK, trust, expiry or account error;
     * FailedListRunnable reads it.
     */
    ArrayList<DeviceNode> failedList;

    /**
     * responseCount counts answers in the current batch against the item count; completed counts
     * units the refresh chain has finished, against state.pendingCount.
     */
    int responseCount = 0;
    int completed = 0;

    public DemandSender(UnitListFragment state) {
        failedList = new ArrayList<>();
        this.state = state;
        this.activity = state.activity;
        this.inflater = state.inflater;
        // Registers an AutoRefresher bound to this sender as the fragment's scheduler, replacing
        // whatever was there.
        this.state.scheduler = new AutoRefresher(this);
    }

    final void reset() {
        // リセット
        responseCount = 0;
        failedList.clear();
    }

    final void sendSettings(final DeviceNode unit, HashMap<String, String> demandCondition) {
        //送信データ設定
        final HashMap<String, UnitItemView> sortMap = new HashMap<>(state.items);
        // Integer.parseInt throws NumberFormatException when "mode" or "max_pow" is missing or not
        // a number.
        int mode = Integer.parseInt(demandCondition.get("mode"));
        int maxPow = Integer.parseInt(demandCondition.get("max_pow"));
        DemandConfig config = new DemandConfig(DemandType.Type1, true, mode, maxPow);
        config.setValues(demandCondition);
        Envelope env = new ModeHolder();
        env.result = config;
        env.id = RequestMode.CONFIG;
        env.callback = new ResponseCallback() {
            @Override
            public void onSuccess(RequestInfo req, ResponseEnvelope res) {

            }

            @Override
            public void onFailure(RequestInfo req, ResponseEnvelope res) {
                try {
                    // Blocks the callback's thread for three seconds before the configuration is
                    // read back.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                }
                // 応答後にデマンド設定を再取得する
                Envelope env = new ModeHolder();
                env.id = RequestMode.CONFIG;
                env.callback = new PostSendCallback(DemandSender.this, unit);
                if (activity != null) {
                    DeviceSession.getTransport().handleRequest(unit, env);
                }

                // Counted before the status is examined, so every status except expiry and account
                // errors reaches the completion check below.
                responseCount++;
                ResultCode code = res.getStatus();

                if (code == ResultCode.OK) {
                    String.valueOf(req.getHeaders());
                    String.valueOf(res.getStatus());
                    res.getResult().getValues();
                } else {
                    if (code == ResultCode.TRUST_NG) {
                        MainActivity.uiHandler.post(new TrustErrorRunnable(DemandSender.this));
                    } else {
                        if (code == ResultCode.EXPIRE || code == ResultCode.ACCOUNT_NG) {
                            DialogManager.getInstance().showDeferredDialog();
                            // This return skips the completion check, so this answer never
                            // re-enables the switch or lists failures.
                            return;
                        } else {
                            String.valueOf(req.getHeaders());
                            String.valueOf(res.getStatus());
                            res.getResult().getValues();
                            // 設定に失敗した場合は送信に失敗した統合デバイスのリストに追加する
                            failedList.add(unit);
                        }
                    }
                }
                new StringBuilder("mResponseCnt: ").append(String.valueOf(responseCount));
                new StringBuilder("sortMap: ").append(String.valueOf(sortMap.size()));
                new StringBuilder("mSetFailedList: ").append(String.valueOf(failedList.size()));
                // Example: with three items in the snapshot, the third counted answer re-enables
                // the switch and, if any unit failed, posts the list of their names.
                if (responseCount == sortMap.size()) {

                    MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            state.powerSwitch.setEnabled(true);
                        }
                    });
                    // 送信に失敗した統合デバイスがあれば一覧を表示する
                    if (failedList.size() > 0) {
                        MainActivity.uiHandler.post(new FailedListRunnable(DemandSender.this, sortMap));
                    }
                }
            }

        };
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.setProgressVisible(true);
            }
        });

        DeviceSession.getTransport().handleRequestRetry(unit, env);
    }
}
