/*
 * Routes each device request to the builder or request class that carries it out, after first
 * checking that the login token is fresh. Queries enter through handleRequest and go on to
 * dispatchRequest. Settings and commands enter through handleRequestRetry and go on to
 * dispatchAction, or to dispatchSpecial for login and token revocation. Only the Peldarel brand is
 * dispatched. When needsRefresh reports the token is expiring, the request is parked in pending
 * and one refresh is started; its answer then either replays every parked request or fails them
 * all with the refresh envelope. The refreshing flag and pending list are guarded by one static
 * lock, and the registry and firmware updater are static and shared by every instance.
 */
package jp.co.peldarel.dknetlib.info;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageConverter;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.aircon.power.ConfigRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.EnergyRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.FanRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.HumidRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.InfoRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.ModeRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.PowerRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.ResetRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.SettingRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.StatusRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.SwingRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.TempRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.TimerRequestBuilder;
import jp.co.peldarel.dknetlib.aircon.power.WeekPowerExRequest;
import jp.co.peldarel.dknetlib.aircon.power.WeekPowerRequest;
import jp.co.peldarel.dknetlib.aircon.power.YearPowerExRequest;
import jp.co.peldarel.dknetlib.aircon.power.YearPowerRequest;
import jp.co.peldarel.dknetlib.common.settings.AuthClient;
import jp.co.peldarel.dknetlib.common.settings.BasicInfo;
import jp.co.peldarel.dknetlib.common.settings.ConnectionFlow;
import jp.co.peldarel.dknetlib.common.settings.ConnectionSetup;
import jp.co.peldarel.dknetlib.common.settings.DeviceListRequest;
import jp.co.peldarel.dknetlib.common.settings.FirmwareUpdater;
import jp.co.peldarel.dknetlib.common.settings.GetDateTime;
import jp.co.peldarel.dknetlib.common.settings.GetGroup;
import jp.co.peldarel.dknetlib.common.settings.GetProgSum;
import jp.co.peldarel.dknetlib.common.settings.GetWifiSettingRequest;
import jp.co.peldarel.dknetlib.common.settings.HolidayRequest;
import jp.co.peldarel.dknetlib.common.settings.LocationRequest;
import jp.co.peldarel.dknetlib.common.settings.LoginPasswordRequest;
import jp.co.peldarel.dknetlib.common.settings.LookAdapterRequest;
import jp.co.peldarel.dknetlib.common.settings.MessageExistRequest;
import jp.co.peldarel.dknetlib.common.settings.MessageReadRequest;
import jp.co.peldarel.dknetlib.common.settings.MessageRequest;
import jp.co.peldarel.dknetlib.common.settings.NetworkSettingRequest;
import jp.co.peldarel.dknetlib.common.settings.NotifyDateTimeRequest;
import jp.co.peldarel.dknetlib.common.settings.NotifyRequest;
import jp.co.peldarel.dknetlib.common.settings.PushNoticeRequest;
import jp.co.peldarel.dknetlib.common.settings.RebootRequest;
import jp.co.peldarel.dknetlib.common.settings.SetIcon;
import jp.co.peldarel.dknetlib.common.settings.SetLed;
import jp.co.peldarel.dknetlib.common.settings.SetName;
import jp.co.peldarel.dknetlib.common.settings.SetTimezoneRequest;
import jp.co.peldarel.dknetlib.common.settings.TerminalRegistrationRequest;
import jp.co.peldarel.dknetlib.common.settings.WifiScanRequest;
import jp.co.peldarel.dknetlib.convert.Connection;
import jp.co.peldarel.dknetlib.convert.DeviceDataConverter;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ServerNode;
import jp.co.peldarel.dknetlib.convert.SettingStore;
import jp.co.peldarel.dknetlib.convert.TokenParser;

public final class RequestDispatcher {
    /**
     * True from the moment a token refresh is started until its answer is handled. While it is
     * set, further requests that need a fresh token are only queued. It is read and written under
     * lock.
     */
    private boolean refreshing = false;
    /**
     * Server settings given at construction and used for the device list and for ConnectionSetup.
     * Inside refreshToken, a local variable of the same name hides this field.
     */
    private ServerNode settings;
    /**
     * Requests held back while a refresh runs. Each one is tagged TYPE_SINGLE or TYPE_MULTI on its
     * message, so the refresh answer knows which entry point replays it.
     */
    private List<PendingRequest> pending = new ArrayList<>();
    /**
     * Static registry set through setCallback and shared by every instance. It is read each time a
     * callback is wrapped, so it has to be set before dispatching for those requests to carry it.
     */
    private static ListenerRegistry callback;
    /**
     * Static, so the updater created by the most recently constructed dispatcher serves
     * FIRMWARE_UPDATE for all instances.
     */
    private static FirmwareUpdater tokenHandler;
    /**
     * A single static monitor for all instances. It guards each instance's pending list and
     * refreshing flag as well as the shared updater assignment in the constructor.
     */
    private static final Object lock = new Object();

    public RequestDispatcher(Context context, ServerNode settings) {
        synchronized (lock) {
            tokenHandler = new FirmwareUpdater(context);
            this.settings = settings;
        }
    }

    /**
     * Peldarel gets a DeviceDataConverter and any other brand a plain MessageConverter. The extras
     * must hold "protocol_type", or toString throws on null.
     */
    private static ResultConverter selectProtocol(RequestInfo request) {
        MessageConverter protocol;
        protocol = new MessageConverter();
        switch (Brand.fromString(request.getExtras().get("protocol_type").toString())) {
            case Peldarel:
                protocol = new DeviceDataConverter();
                break;
        }
        // Callers cast this back to MessageConverter, which holds because both possible choices
        // are MessageConverter instances.
        return protocol;
    }

    /**
     * Wraps the caller's callback so results pass through the chosen converter before reaching it.
     * The registry attached is whatever setCallback stored at this moment, which is null if it was
     * never called.
     */
    private static ResponseCallback wrapCallback(ResponseCallback callback, ResultConverter protocol) {
        ForwardingCallback forwardingCb = new ForwardingCallback(callback, protocol);
        forwardingCb.setRegistry(RequestDispatcher.callback);
        return forwardingCb;
    }

    /**
     * Not synchronized. Only callbacks wrapped after it returns see the new registry; requests
     * already dispatched keep the one they were given.
     */
    public static void setCallback(ListenerRegistry registry) {
        callback =  registry;
    }

    /**
     * The mode kind is written onto the message itself, so the message has to be a ModeHolder or
     * the cast throws.
     */
    private void queue(RequestInfo info, RequestHolder message, int modeType) {
        synchronized (RequestDispatcher.lock) {
            ((ModeHolder) message).mode = modeType;
            this.pending.add(new PendingRequest(info, message));
        }
    }

    /**
     * Check if auth token needs to be refreshed
     *
     * @param request RequestInfo
     * @param mode Request mode
     * @return True if obsolete
     */
    private static boolean needsRefresh(RequestInfo request, int mode) {
        // Example: a DeviceNode whose config is not read-only, or any LOGIN or REVOKE_TOKEN
        // request, returns false right here, so it is dispatched at once and never waits behind a
        // refresh.
        final boolean devConfig = request instanceof DeviceNode && !((DeviceNode) request).config.readOnly,
                      isDevList = (mode == RequestMode.LOGIN || mode == RequestMode.REVOKE_TOKEN);
        if (devConfig || isDevList) return false;

        DeviceSession session = DeviceSession.getInstance();
        // Without an active session there is no token to renew, so the request goes straight to
        // dispatch.
        if (session == null || !session.isSessionActive()) return false;

        // Only a live session whose connection reports it is expiring soon makes the caller queue
        // the request.
        return session.getLoginInfo().connection.isExpiringSoon();
    }

    /**
     * Sends one refresh request built from the current connection's refresh token. The callback
     * made here is the only place in this class that clears refreshing and drains pending, so
     * queued requests stay held until an answer reaches its onFailure.
     */
    private void refreshToken(RequestInfo request) {
        // This local ModeHolder shadows the settings field for the rest of the method; every later
        // use of settings here means this holder.
        final ModeHolder settings = new ModeHolder();
        settings.id = RequestMode.REFRESH_TOKEN;
        settings.callback = new ResponseCallback() {
            @Override
            public final void onSuccess(RequestInfo info, ResponseEnvelope envelope) {}

            @Override
            public final void onFailure(RequestInfo info, ResponseEnvelope envelope) {
                ResultCode n = envelope.getStatus();

                Log.d(this.getClass().getSimpleName(), "--- Request Token Refresh Result : " + n);

                // The connection is replaced only on OK. On any other status the held requests are
                // not replayed; each one fails with this envelope.
                if (n == ResultCode.OK) {
                    HashMap<String, String> map = envelope.getResult().getValues();
                    final DeviceSession session = DeviceSession.getInstance();
                    // Later needsRefresh calls read this new connection, so replayed requests are
                    // checked for expiry against the renewed token.
                    session.getLoginInfo().connection = TokenParser.parseToken(map);
                }

                final List<PendingRequest> requests;
                synchronized (RequestDispatcher.lock) {
                    // Cleared before the queue is drained, so a request that arrives during the
                    // replay can start a fresh refresh of its own.
                    refreshing = false;

                    // With nothing queued, handling ends here; on OK the connection has already
                    // been replaced above.
                    if (pending == null || pending.size() == 0) return;

                    // Copying and clearing under the lock lets the replay run outside it. Requests
                    // queued during the replay land in the emptied list, not in this copy.
                    requests = new ArrayList<>(pending);
                    pending.clear();
                }
                // Replay the requests that were held back while the token was being refreshed
                for (PendingRequest request : requests) {
                    if (n != ResultCode.OK) {
                        // Reads answer through onSuccess, writes through onFailure.
                        if (((ModeHolder) request.message).mode == ModeHolder.ModeKind.TYPE_SINGLE) {
                            request.message.getCallback().onSuccess(request.request, envelope);
                        } else {
                            request.message.getCallback().onFailure(request.request, envelope);
                        }
                        continue;
                    }
                    // On OK, each request goes back through the entry point it came from, so
                    // needsRefresh is checked again; if that is still true, the request is queued
                    // once more and a new refresh starts. A mode kind other than these two is
                    // neither replayed nor failed.
                    if (((ModeHolder) request.message).mode == ModeHolder.ModeKind.TYPE_SINGLE) {
                        handleRequest(request.request, request.message);
                    } else if (((ModeHolder) request.message).mode == ModeHolder.ModeKind.TYPE_MULTI) {
                        handleRequestRetry(request.request, request.message);
                    }
                }
            }
        };

        // needsRefresh returned true only after finding an active session, and this line reads
        // that session again.
        Connection loginInfo = DeviceSession.getInstance().getLoginInfo().connection;
        // Double-brace initialisation creates an anonymous HashMap subclass holding one entry, the
        // refresh token, which reaches AuthClient through the holder's result.
        HashMap<String, String> params =  new HashMap<String, String>() {
            {
                put("refresh_token", loginInfo.token.value);
            }
        };
        final SettingStore settingStore = new SettingStore();
        settingStore.setValues(params);
        settings.result = settingStore;
        // The triggering request only gives AuthClient its context here. It already sits in
        // pending and is replayed from the refresh callback, not sent from this method.
        new AuthClient(request, settings).refreshToken();
        Log.d(this.getClass().getSimpleName(), "Requesting Token Refresh");

    }

    /**
     * Query path: it picks a converter, wraps the callback, and starts the one builder or request
     * class that matches the mode id. The message is changed in place, because its callback field
     * is replaced with the wrapper.
     */
    private void dispatchRequest(RequestInfo request, RequestHolder message) {
        int mode = message.getId();

        MessageConverter protocol = (MessageConverter) selectProtocol(request);
        // The unwrapped callback is kept for DEVICE_LIST, which reports without conversion.
        ResponseCallback registryCb = message.getCallback();
        ResponseCallback outerCb = wrapCallback(message.getCallback(), protocol);

        ModeHolder organization = (ModeHolder) message;
        organization.callback = outerCb;

        switch (mode) {
            case RequestMode.BASIC_INFO:
                new BasicInfo().start(request, organization);
                return;
            case RequestMode.MODE:
                (new ModeRequestBuilder()).get(request, organization);
                return;
            case RequestMode.STATUS:
                (new StatusRequestBuilder()).get(request, organization);
                return;
            case RequestMode.ENERGY:
                (new EnergyRequestBuilder()).get(request, organization);
                return;
            case RequestMode.NOTIFY:
                new NotifyRequest().getNotify(request, organization);
                return;
            case RequestMode.GROUP:
                (new GetGroup()).start(request, organization);
                return;
            case RequestMode.FAN:
                (new FanRequestBuilder()).get(request, organization);
                return;
            case RequestMode.TEMPERATURE:
                (new TempRequestBuilder()).get(request, organization);
                return;
            case RequestMode.HUMIDITY:
                (new HumidRequestBuilder()).get(request, organization);
                return;
            case RequestMode.SWING:
                (new SwingRequestBuilder()).get(request, organization);
                return;
            case RequestMode.POWER:
                (new PowerRequestBuilder()).get(request, organization);
                return;
            case RequestMode.MESSAGE:
                new MessageRequest().getMessage(request, organization);
                return;
            case RequestMode.PUSH_NOTICE:
                new PushNoticeRequest().getPushNotice(request, organization);
                return;
            case RequestMode.MESSAGE_EXIST:
                new MessageExistRequest().getMessageExist(request, organization);
                return;
            case RequestMode.TIMER:
                (new TimerRequestBuilder()).get(request, organization);
                return;
            case RequestMode.SETTING:
                (new SettingRequestBuilder()).get(request, organization);
                return;
            // Both requests get the same holder, so the same wrapped callback is handed to each of
            // them.
            case RequestMode.POWER_HISTORY:
                new WeekPowerRequest().request(request, organization);
                new YearPowerRequest().request(request, organization);
                return;
            case RequestMode.INFO:
                (new InfoRequestBuilder()).get(request, organization);
                // The extended week and year requests share a fresh holder that carries only the
                // wrapped callback; no id or result is copied into it.
                ModeHolder extraOrganization = new ModeHolder();
                extraOrganization.callback = outerCb;
                new WeekPowerExRequest().request(request, extraOrganization);
                new YearPowerExRequest().request(request, extraOrganization);
                return;
            case RequestMode.NETWORK_SETTING:
                new NetworkSettingRequest().getNetworkSetting(request, organization);
                return;
            case RequestMode.WIFI_SETTING:
                new GetWifiSettingRequest().getWifiSetting(request, organization);
                return;
            case RequestMode.WIFI_SCAN_RESULT:
                new WifiScanRequest().getWifiScanResult(request, organization);
                return;
            case RequestMode.DATE_TIME:
                //Get system date and time
                (new GetDateTime()).start(request, organization);
                return;
            case RequestMode.PROG_SUM:
                (new GetProgSum()).start(request, organization);
                return;
            case RequestMode.ACCOUNT_INFO:
                // The constructed ConnectionSetup is not kept; sendAccountInfo is reached through
                // the class and receives only the request and message.
                new ConnectionSetup(settings);
                ConnectionSetup.sendAccountInfo(request, (RequestHolder) message);
                return;
            case RequestMode.DEVICE_LIST:
                final DeviceListRequest deviceList = new DeviceListRequest();
                // The device list reports through the caller's own callback
                organization.callback = registryCb;
                // Unlike the other branches, this one is given the dispatcher's server settings
                // rather than the request info.
                deviceList.requestDeviceList(settings, organization);
                return;
            case RequestMode.CONFIG:
                (new ConfigRequestBuilder()).get(request, organization);
                return;
            case RequestMode.HOLIDAY:
                new HolidayRequest().getHoliday(request, organization);
                return;

            default:
                // An unmatched mode only logs. No callback is invoked, so the caller never
                // receives an answer.
                Log.d(this.getClass().getSimpleName(), "Request not implemented");

        }
    }

    /**
     * Command path: it wraps the callback the same way as dispatchRequest, and also converts the
     * message's result to library form before the switch.
     */
    private void dispatchAction(RequestInfo request, RequestHolder message) {
        int mode = message.getId();

        // Authentication requests are handled separately
        if (mode == RequestMode.LOGIN || mode == RequestMode.REVOKE_TOKEN) {
            // These two skip converter selection, so their callback is not wrapped and their
            // result is not converted.
            dispatchSpecial(request, message);
            return;
        }

        MessageConverter protocol = (MessageConverter) selectProtocol(request);
        ResponseCallback outerCb = wrapCallback(message.getCallback(), protocol);
        ModeHolder organization = (ModeHolder) message;
        organization.callback = outerCb;

        // The result has to be a Message2 or this cast throws. The converted values are stored in
        // the holder's result field before any branch below runs.
        organization.result = protocol.toLibrary((Message2) message.getResult());

        switch (mode) {
            case RequestMode.MODE:
                (new ModeRequestBuilder()).set(request, organization);
                return;
            case RequestMode.NOTIFY:
                new NotifyRequest().setNotify(request, organization);
                return;
            case RequestMode.GROUP:
                (new GetGroup()).setGroup(request, organization);
                return;
            case RequestMode.FAN:
                (new FanRequestBuilder()).set(request, organization);
                return;
            case RequestMode.TEMPERATURE:
                (new TempRequestBuilder()).set(request, organization);
                return;
            case RequestMode.HUMIDITY:
                (new HumidRequestBuilder()).set(request, organization);
                return;
            case RequestMode.SWING:
                (new SwingRequestBuilder()).set(request, organization);
                return;
            case RequestMode.POWER:
                (new PowerRequestBuilder()).set(request, organization);
                return;
            case RequestMode.MESSAGE_READ:
                new MessageReadRequest().setMessageRead(request, organization);
                return;
            case RequestMode.PUSH_NOTICE:
                // This is the same object as organization, so it already carries the wrapped
                // callback and the converted result.
                new PushNoticeRequest().setPushNotice(request, (ModeHolder) message);
                return;
            case RequestMode.RESET:
                (new ResetRequestBuilder()).set(request, organization);
                return;
            case RequestMode.TIMER:
                (new TimerRequestBuilder()).set(request, organization);
                return;
            case RequestMode.SETTING:
                (new SettingRequestBuilder()).set(request, organization);
                return;
            case RequestMode.NETWORK_SETTING:
                (new ConnectionFlow(request, message)).start();
                return;
            case RequestMode.WIFI_SETTING:
                new WifiScanRequest().startWifiScan(request, organization);
                return;
            case RequestMode.DEVICE_LIST:
                new ConnectionSetup(settings).connect(request, message);
                return;
            case RequestMode.CONFIG:
                (new ConfigRequestBuilder()).set(request, organization);
                return;
            case RequestMode.HOLIDAY:
                new HolidayRequest().setHoliday(request, organization);
                return;
            case RequestMode.ACCOUNT_PASSWORD:
                // As with ACCOUNT_INFO, the instance is not kept and changePassword is called
                // through the class.
                new ConnectionSetup(settings);
                ConnectionSetup.changePassword(request, message);
                return;
            case RequestMode.CONNECT_HOME_ONLY:
                new ConnectionSetup(settings).connectHomeOnly(request, message);
                return;
            case RequestMode.LED:
                (new SetLed()).start(request, organization);
                return;
            case RequestMode.ICON:
                (new SetIcon()).start(request, organization);
                return;
            case RequestMode.NAME:
                (new SetName()).start(request, organization);
                return;
            case RequestMode.LOCATION:
                (new LocationRequest()).setLocation(request, organization);
                return;
            case RequestMode.LOGIN_PASSWORD:
                //login password setting request
                (new LoginPasswordRequest()).setLoginPassword(request, organization);
                return;
            case RequestMode.TIMEZONE:
                (new SetTimezoneRequest()).setTimezone(request, organization);
                return;
            case RequestMode.ADAPTER_LOCK:
                // Lock or unlock the adapter depending on "isLock"
                final LookAdapterRequest lookAdapterRequest = new LookAdapterRequest();
                // isLock has to be present, or equals throws on null. Exactly "1" starts the lock
                // and any other value stops it; for example, "0" and "true" both reach
                // stopLookAdapter.
                final String n = (String)message.getResult().getValues().get("isLock");
                if(n.equals("1")) {
                    // Both branches pass a fresh holder that carries only the wrapped callback,
                    // not organization or its converted result.
                    ModeHolder lookOrganization = new ModeHolder();
                    lookOrganization.callback = outerCb;
                    lookAdapterRequest.startLookAdapter(request, lookOrganization);
                }else{
                    ModeHolder lookOrganization = new ModeHolder();
                    lookOrganization.callback = outerCb;
                    lookAdapterRequest.stopLookAdapter(request, lookOrganization);
                }
               return;
            case RequestMode.NOTIFY_DATE_TIME:
                //Notify date and time setting request
                (new NotifyDateTimeRequest()).getNotifyDateTime(request, organization);
                return;
            case RequestMode.REBOOT:
                //reboot adapter
                (new RebootRequest()).requestReboot(request, organization);
                return;
            case RequestMode.FIRMWARE_UPDATE:
                //Firmware update
                tokenHandler.startUpdate(request, message);
                return;
            case RequestMode.TERMINAL_REGISTRATION:
                new TerminalRegistrationRequest().registerTerminal(request, organization);
                return;
            case RequestMode.TERMINAL_UNREGISTRATION:
                new TerminalRegistrationRequest().unregisterTerminal(request, organization);
                return;
            default:
                // As in dispatchRequest, an unmatched action only logs and no callback fires.
                Log.d(this.getClass().getSimpleName(), "Action not implemented");
        }
    }

    /**
     * Handle special cases that are neither requests, nor actions.
     *
     * @param request RequestInfo
     */
    private static void dispatchSpecial(RequestInfo request, RequestHolder message) {
        // The message has to be a ModeHolder here. LOGIN passes it both to AuthClient and to
        // login, REVOKE_TOKEN only to the constructor, and any other id does nothing.
        int mode = message.getId();
        switch (mode) {
            case RequestMode.LOGIN:
                // Request authentication
                (new AuthClient(request, (ModeHolder) message)).login((ModeHolder) message);
                break;
            case RequestMode.REVOKE_TOKEN:
                // Revoke authentication
                (new AuthClient(request, (ModeHolder) message)).revokeToken();
                break;
            default:
                break;
        }
    }

    /**
     * Initial handle
     * Switch by the protocols of the library
     * Switch by the type of instruction
     *
     * @param request RequestInfo
     * @param message RequestHolder
     */
    public final void handleRequest(RequestInfo request, RequestHolder message) {
        // needsRefresh runs twice, once for this log and once for the decision below; only the
        // second result controls the flow.
        Log.d(this.getClass().getSimpleName(), " Need Refresh Token : " + needsRefresh(request, message.getId()));
        if (needsRefresh(request, message.getId())) {
            // The request is queued before the refreshing check, so one that arrives while a
            // refresh runs is held for that refresh's replay.
            queue(request, message, ModeHolder.ModeKind.TYPE_SINGLE);
            synchronized (RequestDispatcher.lock) {
                // Only the first caller starts a refresh; later callers return and their requests
                // wait in pending.
                if (refreshing) return;
                refreshing = true;
            }
            // Runs outside the lock; the flag is already set, so no second refresh can start
            // meanwhile.
            refreshToken(request);
            return;
        }
        // The extras have to hold "protocol_type", as in selectProtocol, or toString throws on
        // null.
        Brand protocolType = Brand.fromString(request.getExtras().get("protocol_type").toString());
        switch (protocolType) {
            case Peldarel:
                dispatchRequest(request, message);
                break;
            // Requests for this brand return without any callback being invoked.
            case Echonet:
                //ECHONET requests are not handled
                break;
            default:
                Log.d(this.getClass().getSimpleName(), "no match protocol");
        }
    }

    /**
     * Command counterpart of handleRequest. It uses the same refresh gate, but queues with
     * TYPE_MULTI so the replay comes back here, and it dispatches through dispatchAction.
     */
    public final void handleRequestRetry(RequestInfo request, RequestHolder message) {
        Log.d(this.getClass().getSimpleName(), " Need Refresh Token : " + needsRefresh(request, message.getId()));
        if (needsRefresh(request, message.getId())) {
            queue(request, message, ModeHolder.ModeKind.TYPE_MULTI);
            synchronized (RequestDispatcher.lock) {
                if (refreshing) return;
                refreshing = true;
            }
            refreshToken(request);
            return;
        }
        Brand protocolType = Brand.fromString(request.getExtras().get("protocol_type").toString());
        switch (protocolType) {
            case Peldarel:
                dispatchAction(request, message);
                break;
            case Echonet:
                //ECHONET requests are not handled
                break;
            default:
                Log.d(this.getClass().getSimpleName(), "no match protocol");
        }
    }

    /**
     * Pairs a held request with its message until the refresh answer replays or fails it. The mode
     * kind is stored on the message, not here.
     */
    final class PendingRequest {
        RequestInfo request;
        RequestHolder message;


        private PendingRequest(RequestInfo rq, RequestHolder msg) {
            request = rq;
            message = msg;
        }
    }
}
