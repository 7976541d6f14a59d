/*
 * Shows the consumption graph of a single unit. Each onResume titles the screen with the unit's
 * display name, shows progress and starts a new FetchTask. The task sends one DKPowerUseEX request
 * to the unit and waits on a latch. An error status makes release set aborted and drain the latch,
 * so the background step returns FALSE without touching the graph. Otherwise it posts UI work that
 * reads the unit's stored ScheduleConfig into consumptionData and hands it to graphMaker, falling
 * back to requestData on a NullPointerException.
 */
package jp.co.peldarel.wwapp.view.consumption;

import android.os.AsyncTask;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.schedule.ScheduleConfig;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.wwapp.helper.StateChecker;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * 消費電力(1台)画面
 */
public final class SingleUnitConsumptionView extends ConsumptionFragment {

    /** 対象となるユニット */
    DeviceNode unit;

    /**
     * 取得タスク
     */
    public final class FetchTask extends AsyncTask<Object, Object, Boolean> {
        /** 同期を取るためのカウンタ */
        private CountDownLatch latch;
        /** 送信するリクエスト */
        private ModeHolder request;
        /** エラー応答で中断したか */
        private volatile boolean aborted;

        /**
         * aborted is set before the latch is drained, so by the time await returns in fetchData
         * the flag already reads true. It is volatile because it is written on the callback's
         * thread and read on the background thread.
         */
        private void release() {
            aborted = true;
            // Counts down until zero however many counts are left, so an abort after one success
            // still frees the waiter.
            while (latch.getCount() > 0) {
                latch.countDown();
            }
        }

        @Override
        protected void onPreExecute() {
            // The background step waits until three onSuccess calls have passed the status checks
            // below. AUTH_NG, TRUST_NG, EXPIRE and ACCOUNT_NG replies release the latch at once and
            // skip the graph update; onFailure counts down all three.
            latch = new CountDownLatch(3);
            request = new ModeHolder();
            HashMap<String, String> params = new HashMap<>();
            // The request asks for "days" = "2".
            params.put("days", "2");
            Message2 msg = new Message2();
            msg.setParams(params);
            request.id = RequestMode.INFO;
            msg.setType(MessageType.DKPowerUseEX);
            request.result = msg;
        }

        @Override
        protected Boolean doInBackground(final Object... params) {
            return fetchData();
        }

        /**
         * データの取得。
         */
        private Boolean fetchData() {
            // データ取得処理
            try {
                request.callback = new ResponseCallback() {
                    @Override
                    public void onSuccess(final RequestInfo info,
                                          final ResponseEnvelope envelope) {
                        final ResultCode result = envelope.getStatus();
                        new StringBuilder("onGetFinished --- Result : ").append(result);
                        if (result == ResultCode.AUTH_NG) {
                            release();
                            MainActivity.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // For AUTH_NG, the choice between the restart dialog (argument
                                    // 2) and the back-stack dialog is made on the UI thread from
                                    // StateChecker.isFlagged(info).
                                    if (StateChecker.isFlagged(info)) {
                                        DialogManager.getInstance().showRestartDialog(2);
                                    } else {
                                        DialogManager.getInstance().showBackStackDialog();
                                    }
                                }
                            });
                        } else if (result == ResultCode.TRUST_NG) {
                            release();
                            MainActivity.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.getInstance().showLogoutDialog(2);
                                }
                            });
                        } else if (result == ResultCode.EXPIRE || result == ResultCode.ACCOUNT_NG) {
                            release();
                            // Unlike the two cases above, this dialog call is made directly on the
                            // callback's thread rather than posted.
                            DialogManager.getInstance().showDeferredDialog();
                        } else {
                            // Only statuses other than the four handled above advance the latch by
                            // a single count.
                            latch.countDown();
                        }
                    }

                    @Override
                    public void onFailure(final RequestInfo info,
                                          final ResponseEnvelope envelope) {
                        // A request that fails as a whole answers once for its three replies.
                        for (int i = 0; i < 3; i++) {
                            latch.countDown();
                        }
                    }
                };
                DeviceSession.getTransport().handleRequest(unit, request);
                latch.await();
                // An abort skips the graph update and progress hiding, and is the only path that
                // returns FALSE.
                if (aborted) {
                    return Boolean.FALSE;
                }
                MainActivity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The data shown is whatever the listener registry holds for this unit
                            // and message type when the UI runnable runs.
                            consumptionData = (ScheduleConfig) DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKPowerUseEX);
                            graphMaker.setDatas(consumptionData);
                            activity.setProgressVisible(false);
                        } catch (NullPointerException e) {
                            requestData();
                        }
                    }
                });
            } catch (InterruptedException ignored) {

            }
            // Reached both after posting the UI work and after an interrupted await.
            return Boolean.TRUE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the unit field, which is the same unit the fetch request is later sent to.
        activity.setTitleAndNavMode(ControlUtils.getDisplayName(unit), 2);
        activity.setProgressVisible(true);
        new FetchTask().execute();
    }
}
