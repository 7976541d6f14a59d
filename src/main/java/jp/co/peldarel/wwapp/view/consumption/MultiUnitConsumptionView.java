/*
 * Shows one consumption graph that adds up the readings of several units. Each onResume shows
 * progress and starts a new MultiUnitFetchTask. Its onPreExecute builds one DKPowerUseEX info
 * request and a latch that needs three counts per unit. The background step sends that request to
 * every unit and waits on the latch. It then posts UI work that starts from zero-filled totals,
 * adds each unit's stored ScheduleConfig to them element by element, and hands the totals to
 * graphMaker. A NullPointerException during that summing falls back to requestData.
 */
package jp.co.peldarel.wwapp.view.consumption;

import android.os.AsyncTask;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.schedule.MinuteSum;
import jp.co.peldarel.dknetlib.schedule.ScheduleConfig;
import jp.co.peldarel.dknetlib.schedule.ScheduleLevel;
import jp.co.peldarel.dknetlib.schedule.ScheduleSlot;
import jp.co.peldarel.wwapp.view.common.DialogManager;

/**
 * 消費電力(複数台)画面
 */
public final class MultiUnitConsumptionView extends ConsumptionFragment {

    /** 対象となるユニットのリスト */
    ArrayList<DeviceNode> units;

    /**
     * total の各要素に values の同じ位置の値を加算する。
     */
    static void addValues(ArrayList<Integer> total, ArrayList<Integer> values) {
        // The loop is bounded by total's size, so values must have at least as many elements or
        // get throws IndexOutOfBoundsException; extra trailing values are ignored. Example: total
        // [1, 2] and values [3, 4, 5] become total [4, 6].
        for (int i = 0; i < total.size(); i++) {
            total.set(i, total.get(i) + values.get(i));
        }
    }

    /**
     * 全て0で初期化した合計用のデータを作成する。
     */
    static ScheduleConfig createEmptyData() {
        // Builds three levels (DAY, WEEK, YEAR), each with two slots holding a start list and an
        // end list, so twelve zero lists in all. They give addValues a base whose sizes fix how
        // many elements of each unit's data are summed.
        ScheduleConfig sums = new ScheduleConfig();
        /* DAY */
        ArrayList<Integer> sumDayS1 = new ArrayList<>(GraphMaker.ConsumptionUnit.DAY.unitCount * 2);
        ArrayList<Integer> sumDayE1 = new ArrayList<>(GraphMaker.ConsumptionUnit.DAY.unitCount * 2);
        ArrayList<Integer> sumDayS2 = new ArrayList<>(GraphMaker.ConsumptionUnit.DAY.unitCount * 2);
        ArrayList<Integer> sumDayE2 = new ArrayList<>(GraphMaker.ConsumptionUnit.DAY.unitCount * 2);
        // DAY lists hold unitCount * 2 elements, while WEEK and YEAR lists below hold unitCount;
        // add(i, 0) at the current end simply appends.
        for (int i = 0; i < GraphMaker.ConsumptionUnit.DAY.unitCount * 2; i++) {
            sumDayS1.add(i, 0);
            sumDayE1.add(i, 0);
            sumDayS2.add(i, 0);
            sumDayE2.add(i, 0);
        }
        /* WEEK */
        ArrayList<Integer> sumWeekS1 = new ArrayList<>(GraphMaker.ConsumptionUnit.WEEK.unitCount);
        ArrayList<Integer> sumWeekE1 = new ArrayList<>(GraphMaker.ConsumptionUnit.WEEK.unitCount);
        ArrayList<Integer> sumWeekS2 = new ArrayList<>(GraphMaker.ConsumptionUnit.WEEK.unitCount);
        ArrayList<Integer> sumWeekE2 = new ArrayList<>(GraphMaker.ConsumptionUnit.WEEK.unitCount);
        for (int i = 0; i < GraphMaker.ConsumptionUnit.WEEK.unitCount; i++) {
            sumWeekS1.add(i, 0);
            sumWeekE1.add(i, 0);
            sumWeekS2.add(i, 0);
            sumWeekE2.add(i, 0);
        }
        /* YEAR */
        ArrayList<Integer> sumYearS1 = new ArrayList<>(GraphMaker.ConsumptionUnit.YEAR.unitCount);
        ArrayList<Integer> sumYearE1 = new ArrayList<>(GraphMaker.ConsumptionUnit.YEAR.unitCount);
        ArrayList<Integer> sumYearS2 = new ArrayList<>(GraphMaker.ConsumptionUnit.YEAR.unitCount);
        ArrayList<Integer> sumYearE2 = new ArrayList<>(GraphMaker.ConsumptionUnit.YEAR.unitCount);
        for (int i = 0; i < GraphMaker.ConsumptionUnit.YEAR.unitCount; i++) {
            sumYearS1.add(i, 0);
            sumYearE1.add(i, 0);
            sumYearS2.add(i, 0);
            sumYearE2.add(i, 0);
        }
        DaySchedule dsum = new DaySchedule(ScheduleLevel.DAY);
        // Slot indexes 0 and 1 are filled at every level, which the summing step later reads
        // through getFirst and getSecond.
        dsum.setAt(0, new ScheduleSlot(ScheduleLevel.DAY, new MinuteSum(sumDayS1), new MinuteSum(sumDayE1)));
        dsum.setAt(1, new ScheduleSlot(ScheduleLevel.DAY, new MinuteSum(sumDayS2), new MinuteSum(sumDayE2)));
        sums.setSchedule(ScheduleLevel.DAY, dsum);
        DaySchedule wsum = new DaySchedule(ScheduleLevel.WEEK);
        wsum.setAt(0, new ScheduleSlot(ScheduleLevel.WEEK, new MinuteSum(sumWeekS1), new MinuteSum(sumWeekE1)));
        wsum.setAt(1, new ScheduleSlot(ScheduleLevel.WEEK, new MinuteSum(sumWeekS2), new MinuteSum(sumWeekE2)));
        sums.setSchedule(ScheduleLevel.WEEK, wsum);
        DaySchedule ysum = new DaySchedule(ScheduleLevel.YEAR);
        ysum.setAt(0, new ScheduleSlot(ScheduleLevel.YEAR, new MinuteSum(sumYearS1), new MinuteSum(sumYearE1)));
        ysum.setAt(1, new ScheduleSlot(ScheduleLevel.YEAR, new MinuteSum(sumYearS2), new MinuteSum(sumYearE2)));
        sums.setSchedule(ScheduleLevel.YEAR, ysum);
        return sums;
    }

    /**
     * 取得タスク
     */
    public final class MultiUnitFetchTask extends AsyncTask<Object, Object, Boolean> {
        /** 同期を取るためのカウンタ */
        private CountDownLatch latch;
        /** 送信するリクエスト */
        private ModeHolder request;

        @Override
        protected void onPreExecute() {
            // One onSuccess counts down once and one onFailure counts down three times. With two
            // units the latch starts at 6. With zero units it starts at 0, so await returns at
            // once and the graph gets all-zero totals.
            latch = new CountDownLatch(units.size() * 3);
            request = new ModeHolder();
            HashMap<String, String> params = new HashMap<>();
            // The same ModeHolder and message, asking for "days" = "2", is sent to every unit;
            // only its callback is replaced per unit in the loop.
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
         * データフェッチ処理。
         */
        private Boolean fetchData() {
            try {
                for (DeviceNode unit : units) {
                    // Each callback shares the task's latch, so replies from all units count
                    // against the one total set in onPreExecute.
                    request.callback = new ResponseCallback() {
                        @Override
                        public void onSuccess(final RequestInfo info, final ResponseEnvelope envelope) {
                            final ResultCode result = envelope.getStatus();
                            new StringBuilder("onGetFinished --- Result : ").append(result);
                            // AUTH_NG and TRUST_NG dialogs are posted to the UI handler, while
                            // EXPIRE and ACCOUNT_NG call showDeferredDialog on the callback's own
                            // thread. Whatever the status, this method still counts down once and
                            // summing later proceeds.
                            if (result == ResultCode.AUTH_NG) {
                                MainActivity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().showBackStackDialog();
                                    }
                                });
                            } else if (result == ResultCode.TRUST_NG) {
                                MainActivity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().showLogoutDialog(2);
                                    }
                                });
                            } else if (result == ResultCode.EXPIRE || result == ResultCode.ACCOUNT_NG) {
                                DialogManager.getInstance().showDeferredDialog();
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onFailure(RequestInfo info, ResponseEnvelope envelope) {
                            // A request that fails as a whole answers once for its three replies.
                            for (int i = 0; i < 3; i++) {
                                latch.countDown();
                            }
                        }
                    };
                    /* データ取得処理 */
                    DeviceSession.getTransport().handleRequest(unit, request);
                }
                // Blocks the background thread until every expected count has arrived; if
                // interrupted, the catch below skips the UI post entirely.
                latch.await();
                MainActivity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A fresh zeroed base each run keeps totals from a previous resume
                            // from adding up again.
                            ScheduleConfig sums = createEmptyData();

                            /* ユニット毎の情報を取得し合計する */
                            for (DeviceNode unit : units) {
                                // Reads the unit's last stored DKPowerUseEX result from the
                                // listener registry by unit and message type. If none is stored,
                                // the field access on sche throws a NullPointerException, which
                                // the catch turns into a requestData call.
                                ScheduleConfig sche = (ScheduleConfig) DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKPowerUseEX);
                                // 重ねる
                                addValues(sums.primary.getFirst().start.values, sche.primary.getFirst().start.values);
                                addValues(sums.primary.getFirst().end.values, sche.primary.getFirst().end.values);
                                addValues(sums.primary.getSecond().start.values, sche.primary.getSecond().start.values);
                                addValues(sums.primary.getSecond().end.values, sche.primary.getSecond().end.values);
                                addValues(sums.secondary.getFirst().start.values, sche.secondary.getFirst().start.values);
                                addValues(sums.secondary.getFirst().end.values, sche.secondary.getFirst().end.values);
                                addValues(sums.secondary.getSecond().start.values, sche.secondary.getSecond().start.values);
                                addValues(sums.secondary.getSecond().end.values, sche.secondary.getSecond().end.values);
                                addValues(sums.tertiary.getFirst().start.values, sche.tertiary.getFirst().start.values);
                                addValues(sums.tertiary.getFirst().end.values, sche.tertiary.getFirst().end.values);
                                addValues(sums.tertiary.getSecond().start.values, sche.tertiary.getSecond().start.values);
                                addValues(sums.tertiary.getSecond().end.values, sche.tertiary.getSecond().end.values);
                            }
                            // The totals replace the inherited consumptionData before graphMaker
                            // receives them, and progress is hidden only after that succeeds.
                            consumptionData = sums;
                            graphMaker.setDatas(consumptionData);
                            activity.setProgressVisible(false);
                        } catch (NullPointerException e) {
                            requestData();
                        }
                    }
                });
            } catch (InterruptedException e) {

            }
            // TRUE is returned after the UI work is posted or after an interruption, so the result
            // does not report whether the graph was updated.
            return Boolean.TRUE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title comes from a string resource and the navigation mode is 2.
        activity.setTitleAndNavMode(getString(R.string.MAIN_CONSUMPTION_TITLE), 2);
        activity.setProgressVisible(true);
        // A new task is created on each resume, since an AsyncTask instance can be executed only
        // once.
        new MultiUnitFetchTask().execute();
    }
}
