/*
 * Refreshes a unit's status on the detail screen as a chain of device requests sent through
 * DeviceSession's transport, each sent from the previous one's success callback. startSync asks
 * for SENSOR_INFO, then DATE_TIME_INFO, then HUMIDITY, then POWER with a schedule-timer message,
 * and ends by calling requestControlInfo, which asks for CONTROL_INFO and then BASIC_INFO. Each
 * success callback checks the shared stopped flag first. TRUST_NG, AUTH_NG, EXPIRE and ACCOUNT_NG
 * end the chain at that step with a dialog. The callbacks read and write state copied from the
 * fragment at construction, and PollingTimers shares the ready flag that sets the progress bar.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.view.View;
import android.widget.ProgressBar;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ListenerRegistry;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.convert.BaseEndpoint;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer;
import jp.co.peldarel.wwapp.helper.StateChecker;
import jp.co.peldarel.wwapp.view.common.DialogManager;

public final class ControlStatusUpdater {
    private MainActivity activity;
    /**
     * Fragment that supplied the shared state; the callbacks call into it to reload, show dialogs
     * and report errors.
     */
    UnitDetailFragment view;
    ProgressBar progressBar;
    /**
     * Same map object as the fragment's controlParams; the BASIC_INFO OK branch reads its "err"
     * and "en_hol" keys from it.
     */
    HashMap<String, String> responseParams;
    /**
     * Checked at the start of every success callback in this class, so replies that arrive while
     * it is true are dropped. startSync resets it to false, and nothing in this class sets it to
     * true.
     */
    boolean stopped = false;

    DeviceNode unit;
    /**
     * Built in the constructor with a back-reference to this updater and given to the fragment as
     * its callback. Its ready flag chooses the progress bar state in startSync and is cleared
     * after an OK BASIC_INFO reply.
     */
    PollingTimers timer;
    /**
     * Receives the chosen schedule entry and the next enabled entry after the POWER reply.
     */
    ScheduleSelector schedule;

    /**
     * Copies references out of the fragment, so the fragment's scheduleSelector, unit, progressBar
     * and controlParams must already be set when this runs.
     */
    public ControlStatusUpdater(UnitDetailFragment view) {
        this.view = view;
        this.schedule = view.scheduleSelector;
        this.activity = view.activity;
        this.unit = view.unit;
        this.progressBar = view.progressBar;
        this.responseParams = view.controlParams;
        this.timer = new PollingTimers(this);
        // The fragment is given the timer as its callback, not this updater.
        this.view.setCallback(this.timer);
    }

    /**
     * Sends GET_CONTROL and handles its status on the UI thread, then sends SET_CONTROL. Only
     * TRUST_NG, AUTH_NG, EXPIRE and ACCOUNT_NG return before SET_CONTROL; OK, LPW_NG, UNKNOWN and
     * any other status still go on to send it.
     */
    final void requestControlInfo() {
        // Captured so the nested anonymous callbacks and runnables can reach this instance's
        // fields.
        final ControlStatusUpdater controller = this;

        //get aircon control
        Envelope start2 = new ModeHolder();
        // First request of the pair. BASIC_INFO is sent only from this reply's UI runnable, so the
        // two never run in parallel.
        start2.id = RequestMode.CONTROL_INFO;
        start2.callback = new ResponseCallback() {
            @Override
            public void onSuccess(final RequestInfo request, ResponseEnvelope response) {
                // Stale reply after a stop: no UI work is posted and BASIC_INFO is not sent.
                if (controller.stopped) return;

                // Read on the callback thread and captured as final so the UI runnable can use it.
                final ResultCode status = response.getStatus();
                String.valueOf(request.getHeaders());
                String.valueOf(status);
                response.getResult().getValues();
                MainActivity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // OK reloads every view; UNKNOWN shows the network error dialog; statuses
                        // not listed go to handleError. Each of these then goes on to the
                        // BASIC_INFO request below.
                        if (status == ResultCode.OK) {
                            controller.view.loadAll();
                        } else if (status == ResultCode.LPW_NG) {
                            // Marks the unit locked with an empty string and then blanks its
                            // DKNetStatus text. If no listener is found, the NullPointerException
                            // is caught, so the lock dialog still shows.
                            controller.unit.applyLockState(true, "");
                            try {
                                ((StatusMessage) DeviceSession.getListenerRegistry().findListener(controller.unit, MessageType.DKNetStatus)).text = "";
                            } catch (NullPointerException e) {
                                // Text not available
                            }
                            controller.view.showUnitLockedDialog();
                        } else if (status == ResultCode.UNKNOWN) {
                            controller.view.showNetworkErrorDialog();
                        } else if (status == ResultCode.AUTH_NG) {
                            if (StateChecker.isFlagged(request)) {
                                DialogManager.getInstance().showRestartDialog(2);
                            } else {
                                DialogManager.getInstance().showBackStackDialog();
                            }
                            return;
                        } else if (status == ResultCode.TRUST_NG) {
                            // Already running on the UI handler, yet posts again, so the logout
                            // dialog is queued behind work that is already pending.
                            MainActivity.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.getInstance().showLogoutDialog(2);
                                }
                            });
                            return;
                        } else if (status == ResultCode.EXPIRE || status == ResultCode.ACCOUNT_NG) {
                            DialogManager.getInstance().showDeferredDialog();
                            return;
                        } else {
                            controller.view.handleError();
                        }

                        //set aircon control
                        Envelope start3 = new ModeHolder();
                        // Built only inside the UI runnable, after the first reply has been
                        // handled.
                        start3.id = RequestMode.BASIC_INFO;
                        start3.callback = new ResponseCallback() {
                            @Override
                            public void onSuccess(final RequestInfo request, final ResponseEnvelope response) {
                                // Same stale-reply guard as the first callback.
                                if (controller.stopped) return;

                                final ResultCode status = response.getStatus();
                                MainActivity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (status == ResultCode.OK) {
                                            int result = 0;
                                            try {
                                                // parseInt throws NumberFormatException for a
                                                // missing (null) or non-numeric "err", and result
                                                // stays 0. For example, "3" stores 3 and "x" stores
                                                // 0.
                                                result = Integer.parseInt(controller.responseParams.get("err"));
                                            } catch (NumberFormatException e) {
                                                // will remain zero
                                            }
                                            // Stores the error index on the first endpoint's node;
                                            // this assumes the unit has at least one endpoint.
                                            controller.unit.endpoints.get(0).node.setIndex(result);
                                            // Only the exact string "1" sets secured to true, and
                                            // any other value sets it to false. When the key is
                                            // absent, the previous setting is kept.
                                            if (controller.responseParams.containsKey("en_hol")) {
                                                boolean en_hol = controller.responseParams.get("en_hol").equals("1");
                                                controller.unit.config.secured = en_hol;
                                            }
                                            // Cleared so that the next startSync hides the
                                            // progress bar instead of showing it.
                                            controller.timer.ready = false;
                                        } else {
                                            // AUTH_NG, TRUST_NG, EXPIRE and ACCOUNT_NG return
                                            // before the progress bar is hidden. Any other non-OK
                                            // status falls through and finishes loading like OK,
                                            // but without the updates above.
                                            if (status == ResultCode.AUTH_NG) {
                                                if (StateChecker.isFlagged(request)) {
                                                    DialogManager.getInstance().showRestartDialog(2);
                                                } else {
                                                    DialogManager.getInstance().showBackStackDialog();
                                                }
                                                return;
                                            }
                                            if (status == ResultCode.TRUST_NG) {
                                                MainActivity.uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DialogManager.getInstance().showLogoutDialog(2);
                                                    }
                                                });
                                                return;
                                            }
                                            if (response.getStatus() == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG) {
                                                DialogManager.getInstance().showDeferredDialog();
                                                return;
                                            }
                                        }
                                        // Reached on OK and on failure statuses not listed above;
                                        // hides the spinner and tells the fragment that loading is
                                        // done.
                                        controller.progressBar.setVisibility(View.GONE);
                                        controller.view.onLoadFinished();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(RequestInfo request, ResponseEnvelope response) {
                            }
                        };
                        // Sent from the UI thread, inside the runnable that handled the
                        // CONTROL_INFO reply.
                        DeviceSession.getTransport().handleRequest(controller.unit, start3);
                    }
                });
            }

            @Override
            public void onFailure(RequestInfo request, ResponseEnvelope response) {
            }
        };
        // Only this first request is sent directly; the rest of the sequence runs from callbacks.
        DeviceSession.getTransport().handleRequest(controller.unit, start2);
    }

    /**
     * Starts one refresh pass. It clears stopped, posts the progress bar state, and sends
     * SENSOR_INFO. Each reply that is not an error status sends the next request, until POWER's
     * reply calls requestControlInfo. Failures delivered to onFailure do nothing, so the chain
     * also stops there.
     */
    final void startSync() {
        final ControlStatusUpdater controller = this;
        // Reset before sending so that this pass's callbacks are not dropped because of an earlier
        // stop.
        stopped = false;

        Envelope req = new ModeHolder();
        req.id = RequestMode.SENSOR_INFO;
        req.callback = new ResponseCallback() {
            @Override
            public void onSuccess(RequestInfo request, ResponseEnvelope response) {
                if (controller.stopped) return;

                final ResultCode status = response.getStatus();
                // Every step handles status the same way. TRUST_NG posts the logout dialog, and
                // AUTH_NG posts restart or back-stack depending on the flagged check. EXPIRE and
                // ACCOUNT_NG show the deferred dialog directly, and only other statuses move on.
                if (status == ResultCode.TRUST_NG) {
                    MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.getInstance().showLogoutDialog(2);
                        }
                    });

                } else if (status == ResultCode.AUTH_NG) {
                    MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (StateChecker.isFlagged(request)) {
                                DialogManager.getInstance().showRestartDialog(2);
                            } else {
                                DialogManager.getInstance().showBackStackDialog();
                            }
                        }
                    });

                } else if (status == ResultCode.EXPIRE || status == ResultCode.ACCOUNT_NG) {
                    // Called straight from the callback, unlike the posted dialogs in the branches
                    // above.
                    DialogManager.getInstance().showDeferredDialog();

                } else {

                    MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The refresh is only queued for the UI, while the next request is
                            // sent right away from this callback, so neither waits for the other.
                            controller.view.refreshStatus();
                        }
                    });

                    // Shadows the outer req; an empty DKDateTimeInfo message is attached as its
                    // result before it is sent.
                    Envelope req = new ModeHolder();
                    req.id = RequestMode.DATE_TIME_INFO;

                    req.callback = new ResponseCallback() {
                        @Override
                        public void onSuccess(final RequestInfo request, ResponseEnvelope response) {
                            // Same stale-reply guard at every step of the chain.
                            if (controller.stopped) return;

                            final ResultCode status = response.getStatus();
                            if (status == ResultCode.TRUST_NG) {
                                MainActivity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().showLogoutDialog(2);
                                    }
                                });

                            } else if (status == ResultCode.AUTH_NG) {
                                MainActivity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (StateChecker.isFlagged(request)) {
                                            DialogManager.getInstance().showRestartDialog(2);
                                        } else {
                                            DialogManager.getInstance().showBackStackDialog();
                                        }
                                    }
                                });

                            } else if (status == ResultCode.EXPIRE || status == ResultCode.ACCOUNT_NG) {
                                DialogManager.getInstance().showDeferredDialog();

                            } else {

                                Envelope req = new ModeHolder();
                                // This reply's result is read as a ScheduleTimer to get the active
                                // schedule number for the POWER request.
                                req.id = RequestMode.HUMIDITY;

                                req.callback = new ResponseCallback() {
                                    @Override
                                    public void onSuccess(final RequestInfo request, ResponseEnvelope response) {
                                        if (controller.stopped) return;

                                        final ResultCode status = response.getStatus();

                                        getClass().getSimpleName();
                                        new StringBuilder("debug --- Schedule Timer onGetFinished --- ").append(status);

                                        if (status == ResultCode.TRUST_NG) {
                                            MainActivity.uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogManager.getInstance().showLogoutDialog(2);
                                                }
                                            });

                                        } else if (status == ResultCode.AUTH_NG) {
                                            MainActivity.uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (StateChecker.isFlagged(request)) {
                                                        DialogManager.getInstance().showRestartDialog(2);
                                                    } else {
                                                        DialogManager.getInstance().showBackStackDialog();
                                                    }
                                                }
                                            });

                                        } else if (status == ResultCode.EXPIRE || status == ResultCode.ACCOUNT_NG) {
                                            DialogManager.getInstance().showDeferredDialog();

                                        } else {
                                            // Stays "1" when reading activeNo throws
                                            // NullPointerException, for example when the result is
                                            // null. Otherwise it holds the active number as text,
                                            // such as "2".
                                            String target = "1";
                                            try {
                                                target = String.valueOf(((ScheduleTimer) response.getResult()).activeNo);
                                            } catch (NullPointerException e) {
                                                getClass().getSimpleName();
                                            }

                                            // Parameter map for the POWER request; its "target"
                                            // entry is put in below, after the callback is built.
                                            HashMap<String, String> param = new HashMap<>();
                                            ModeHolder req = new ModeHolder();
                                            req.id = RequestMode.POWER;
                                            req.addValue("target");
                                            req.callback = new ResponseCallback() {
                                                @Override
                                                public void onSuccess(final RequestInfo request, ResponseEnvelope response) {
                                                    // Stale replies skip the schedule selection and the
                                                    // handover to requestControlInfo.
                                                    if (controller.stopped) return;

                                                    final ResultCode status = response.getStatus();
                                                    if (status == ResultCode.TRUST_NG) {
                                                        MainActivity.uiHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DialogManager.getInstance().showLogoutDialog(2);
                                                            }
                                                        });

                                                    } else if (status == ResultCode.AUTH_NG) {
                                                        MainActivity.uiHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (StateChecker.isFlagged(request)) {
                                                                    DialogManager.getInstance().showRestartDialog(2);
                                                                } else {
                                                                    DialogManager.getInstance().showBackStackDialog();
                                                                }
                                                            }
                                                        });

                                                    } else if (status == ResultCode.EXPIRE || status == ResultCode.ACCOUNT_NG) {
                                                        DialogManager.getInstance().showDeferredDialog();

                                                    } else {
                                                        // The schedule settings come from the listener
                                                        // registry entry for the first endpoint, not from
                                                        // this reply.
                                                        ArrayList<BaseEndpoint> eps = controller.unit.endpoints;
                                                        ListenerRegistry registry = DeviceSession.getListenerRegistry();
                                                        ScheduleTimer entries = (ScheduleTimer) registry.findListener(eps.get(0), MessageType.DKScheduleTimerSetting);
                                                        // When schedules are disabled, the selector is left
                                                        // untouched and control goes straight to
                                                        // requestControlInfo.
                                                        if (entries.enabled) {
                                                            int target;
                                                            try {
                                                                // Maps activeNo 1–3 to entry index 0–2, and any
                                                                // other value to 0. For example, activeNo 3 gives
                                                                // index 2, while 0 or 4 gives 0.
                                                                if((entries.activeNo <= 0) || (entries.activeNo > 3)) {
                                                                    target = 0;
                                                                } else {
                                                                    target = entries.activeNo - 1;
                                                                }
                                                            } catch (NullPointerException e) {
                                                                getClass().getSimpleName();
                                                                target = 0;
                                                            }
                                                            // Stores the chosen entry on the shared selector for
                                                            // the fragment to use.
                                                            controller.schedule.scheduleStore = entries.getEntry(target);

                                                            // look for the next enabled entry from today to the end of the week,
                                                            // then from the start of the week up to today
                                                            ScheduleSelector selector = controller.schedule;
                                                            // Refreshes dayOfWeek before the search.
                                                            // selectedEntry is cleared so that each loop can
                                                            // tell whether selectEnabledEntry found anything.
                                                            selector.updateTime();
                                                            selector.selectedEntry = null;
                                                            // The first pass tries days dayOfWeek through 6 with
                                                            // the "first" mode and stops at the first day that
                                                            // yields an entry. For example, dayOfWeek 4 tries 4,
                                                            // 5, then 6.
                                                            for (int i = selector.dayOfWeek; i < 7; ++i) {
                                                                selector.selectEnabledEntry(i, "first");
                                                                if (selector.selectedEntry != null) {
                                                                    boolean res = selector.selectedEntry.enabled;
                                                                    String.valueOf(selector.selectedEntry.time.hour);
                                                                    String.valueOf(selector.selectedEntry.time.minute);
                                                                    String.valueOf(res);
                                                                    break;
                                                                }
                                                            }

                                                            if (selector.selectedEntry == null) {
                                                                // The wrap-around pass tries days 0 through
                                                                // dayOfWeek inclusive with the "second" mode, so
                                                                // today is checked again. For example, dayOfWeek 4
                                                                // tries 0 through 4.
                                                                for (int i = 0; i <= selector.dayOfWeek; ++i) {
                                                                    selector.selectEnabledEntry(i, "second");
                                                                    if (selector.selectedEntry != null) {
                                                                        boolean res = selector.selectedEntry.enabled;
                                                                        String.valueOf(selector.selectedEntry.time.hour);
                                                                        String.valueOf(selector.selectedEntry.time.minute);
                                                                        String.valueOf(res);
                                                                        break;
                                                                    }
                                                                }
                                                                // When no day in the week yields an entry,
                                                                // selectedEntry stays null.
                                                                if (selector.selectedEntry == null) {
                                                                    selector.getClass().getSimpleName();
                                                                }
                                                            }
                                                        }

                                                        // Runs whether or not schedules are enabled, and
                                                        // hands over to the CONTROL_INFO and BASIC_INFO
                                                        // pair.
                                                        controller.requestControlInfo();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(RequestInfo request, ResponseEnvelope response) {
                                                }
                                            };
                                            // Attaches a DKScheduleTimerSetting message whose
                                            // "target" parameter is the active number read from
                                            // the HUMIDITY reply.
                                            Message2 message2 = new Message2();
                                            message2.setType(MessageType.DKScheduleTimerSetting);
                                            param.put("target", target);
                                            message2.setParams(param);
                                            req.result = message2;
                                            // Sent from the HUMIDITY callback; its reply drives
                                            // the schedule selection above.
                                            DeviceSession.getTransport().handleRequest(controller.unit, req);

                                        }
                                    }

                                    @Override
                                    public void onFailure(RequestInfo request, ResponseEnvelope response) {
                                    }
                                };
                                // Sent straight from the DATE_TIME_INFO callback once its status
                                // passed the checks.
                                DeviceSession.getTransport().handleRequest(controller.unit, req);
                            }
                        }

                        @Override
                        public void onFailure(RequestInfo request, ResponseEnvelope response) {

                        }
                    };
                    // The DATE_TIME_INFO request is given its message only after its callback is
                    // assigned, and just before it is sent.
                    Message2 message2 = new Message2();
                    message2.setType(MessageType.DKDateTimeInfo);
                    req.result = message2;
                    DeviceSession.getTransport().handleRequest(controller.unit, req);
                }
            }

            @Override
            public void onFailure(RequestInfo request, ResponseEnvelope response) {
            }
        };

        // Posted before the first request goes out: the bar is visible when timer.ready is true
        // and gone otherwise.
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                controller.progressBar.setVisibility(controller.timer.ready ? View.VISIBLE : View.GONE);
            }
        });

        // Starts the chain; every later request is sent from a success callback.
        DeviceSession.getTransport().handleRequest(unit, req);
    }
}
