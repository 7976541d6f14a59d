/*
 * Runs the library's discovery, info reads, control writes, lock password, silent unit, login with
 * token refresh and revoke, and the cloud device list against AdapterStub and CloudStub, through
 * StandIns' read and write helpers. Discovery runs once per class: its node list is kept in static
 * fields, and node() finds a unit's node there by host. A login leaves its token in the shared
 * session, so the @After stops remembering it. The tests rely on the adapter's units 0 to 3, with
 * unit 3 the one reached at the AP address.
 */
package jp.co.peldarel.dknetlib;

import static jp.co.peldarel.dknetlib.StandIns.adapter;
import static jp.co.peldarel.dknetlib.StandIns.cloud;
import static jp.co.peldarel.dknetlib.StandIns.read;
import static jp.co.peldarel.dknetlib.StandIns.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.peldarel.dknetlib.a.a.state.AirConditionerState;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.convert.DeviceConnection;
import jp.co.peldarel.dknetlib.convert.DeviceDescriptor;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.TokenParser;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.ValueRange;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import stubs.AdapterStub;

/**
 * The library's jobs as the app runs them (ConnectionManager, RequestDispatcher), against the
 * stand-ins on loopback (issue 3).
 */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest {
    /** One discovery for the class: a run takes about 15 s (three passes). */
    private static List<DeviceNode> found;
    /**
     * The completion report of the kept discovery, whose status the discovery test checks.
     */
    private static InfoProvider completed;

    /** The LAN refresh (ConnectionManager.restart with no login), once, with the phone in Tokyo. */
    private static synchronized List<DeviceNode> discover() throws Exception {
        StandIns.session();
        // Only the first caller runs the refresh; the method is synchronized, so any other caller
        // waits and then gets the same list.
        if (found == null) {
            TimeZone zone = TimeZone.getDefault();
            // The phone's zone is pinned to Tokyo for the refresh so the zone sent to the units is
            // known (361 in the discovery test), then set back.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            Listener listener = new Listener();
            // A null login makes this the LAN-only refresh; await then blocks until onComplete,
            // for at most 60 s.
            DeviceSession.getDispatcher().restart(listener, null);
            completed = listener.await();
            found = listener.nodes;
            TimeZone.setDefault(zone);
        }
        return found;
    }

    /** Logged in, the library sends the token to the units too (and their lock password no more). */
    @After
    public void logOut() {
        // getInstance() is checked for null, so a test that made no session ends without error.
        if (DeviceSession.getInstance() != null) {
            DeviceSession.getInstance().setRemembered(false);
        }
    }

    private static AdapterStub.Unit unit(int index) throws Exception {
        StandIns.session();
        return adapter.unit(index);
    }

    private static DeviceNode node(AdapterStub.Unit unit) throws Exception {
        for (DeviceNode node : discover()) {
            // A node belongs to a unit when its address name equals the unit's host.
            if (node.config.address.name.equals(unit.host())) {
                return node;
            }
        }
        throw new AssertionError("not found: " + unit.host());
    }

    /** The app's login (LoginFragment): mode LOGIN on a blank node, then the token is kept. */
    private static ResultCode login(String id, String password) throws Exception {
        DeviceSession session = StandIns.session();
        Message2 message = new Message2();
        message.setParams(new HashMap<>(pairs("id", id, "spw", password)));
        // Sent as a write on the blank node; the id and password go as params id and spw.
        StandIns.Reply reply = write(blankNode(), RequestMode.LOGIN, message);
        // Only an OK reply keeps the login: the token is parsed from the reply values, while
        // ACCOUNT_NG leaves the session as it was.
        if (reply.envelope.getStatus() == ResultCode.OK) {
            session.setLoginInfo(id, password, true, true, TokenParser.parseToken(reply.envelope.getResult().getValues()));
            session.setRemembered(true);
        }
        return reply.envelope.getStatus();
    }

    /** The node RegistrationRequests sends the login and the revoke to. */
    private static DeviceNode blankNode() {
        // An empty name with Unknown endpoint and Others type, so the node stands for no unit.
        return new DeviceNode(new DeviceConnection(new DeviceDescriptor("", EndpointType.Unknown, Brand.Peldarel, DeviceType.Others),
                null, null, null, 0, false), Brand.Peldarel);
    }

    private static HashMap<String, String> pairs(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        // Reads the arguments two at a time, so pairs("id", "DEMO", "spw", "x") gives {id=DEMO,
        // spw=x}; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Waits until the unit holds the value (the automatic requests after a refresh run on). */
    private static void awaitValue(AdapterStub.Unit unit, String key, String value) throws InterruptedException {
        // Polls 100 times at 100 ms, about 10 s, then asserts so a timeout shows the expected and
        // the held value.
        for (int i = 0; i < 100 && !value.equals(unit.get(key)); i++) {
            Thread.sleep(100);
        }
        assertEquals(value, unit.get(key));
    }

    @Test
    public void discoveryFindsEveryUnitAndSetsItsClockAndZone() throws Exception {
        List<DeviceNode> nodes = discover();
        assertEquals(ResultCode.OK, completed.getStore());
        // Four, as StandIns starts AdapterStub with 4 units.
        assertEquals(4, nodes.size());
        for (AdapterStub.Unit unit : adapter.units()) {
            DeviceNode node = node(unit);
            // The unit's name, icon and grp_name show up as the first endpoint's address, index
            // and name.
            assertEquals(unit.get("name"), node.endpoints.get(0).node.address);
            assertEquals(Integer.parseInt(unit.get("icon")), node.endpoints.get(0).node.getIndex());
            assertEquals(unit.get("grp_name"), node.endpoints.get(0).node.getName());
            // the unit that names no adapter mode answers from the AP address
            assertEquals(unit == adapter.unit(3), node.config.isLocalDevice());
            // after the refresh each unit gets the phone's zone (Tokyo, id 361) and its clock
            awaitValue(unit, "zone", "361");
            // The DKNetStatus listener kept for the node must be marked verified.
            assertTrue(((StatusMessage) DeviceSession.getListenerRegistry().findListener(node, MessageType.DKNetStatus)).verified);
        }
    }

    @Test
    public void theFourInfoReadsFillTheUnitsState() throws Exception {
        AdapterStub.Unit unit = unit(0);
        DeviceNode node = node(unit);
        // Set before the reads, so basic info has to carry the new location.
        unit.set("location", "7");
        for (int id : new int[]{RequestMode.BASIC_INFO, RequestMode.SENSOR_INFO, RequestMode.MODEL_INFO, RequestMode.CONTROL_INFO}) {
            StandIns.Reply reply = read(node, id, null);
            // toRead is set only by onSuccess, so each of the four reads must come back through
            // the read callback with OK.
            assertTrue(reply.toRead);
            assertEquals(ResultCode.OK, reply.envelope.getStatus());
        }
        // After the reads, the event bus holds the first endpoint's capability, built from all
        // four replies.
        DeviceCapability capability = (DeviceCapability) DeviceSession.getEventBus().load(node.endpoints.get(0));
        // basic info: the location; sensor info: the room temperature; model info: limits and fan
        // steps; control info: the cooling default and fan rate
        assertEquals(Arrays.asList("7", "260"), Arrays.asList(capability.getValues().get("location"), capability.getValues().get("htemp")));
        ValueRange range = capability.getTempRange(OperationMode.Cool);
        // Temperatures are in tenths of a degree, as in the next test, where 235 is sent as
        // "23.5"; so 320, 180 and 260 are 32.0, 18.0 and 26.0.
        assertEquals(Arrays.asList(320, 180, 260), Arrays.asList(range.max, range.min, range.def));
        assertEquals(Arrays.asList(10, 11, 1, 2, 3, 4, 5), capability.getFanRateSettings(OperationMode.Cool).items);
        assertEquals(10, capability.getFanRateSettings(OperationMode.Cool).current);
    }

    @Test
    public void aControlSetChangesTheUnitAndTheNextReadShowsIt() throws Exception {
        AdapterStub.Unit unit = unit(1);
        DeviceNode node = node(unit);
        // Read first so the listener registry holds the control state that is edited below.
        read(node, RequestMode.CONTROL_INFO, null);
        // the unit control screen edits the kept control info and sends it back
        AirConditionerState state = (AirConditionerState) DeviceSession.getListenerRegistry().findListener(node, MessageType.DKControlInfo);
        state.status.power = true;
        state.status.mode = OperationMode.Heat.code;
        state.status.setTemp = 235;
        assertEquals(ResultCode.OK, write(node, RequestMode.CONTROL_INFO, state).envelope.getStatus());
        // The unit received power on, Heat as mode "4", and 235 as "23.5".
        assertEquals(Arrays.asList("1", "4", "23.5"), Arrays.asList(unit.get("pow"), unit.get("mode"), unit.get("stemp")));

        // A fresh read proves the unit's values parse back: "23.5" returns as 235.
        StandIns.Reply reply = read(node, RequestMode.CONTROL_INFO, null);
        AirConditionerState shown = (AirConditionerState) reply.envelope.getResult();
        assertTrue(shown.status.power);
        assertEquals(OperationMode.Heat.code, shown.status.mode);
        assertEquals(235, shown.status.setTemp);
    }

    @Test
    public void aWrongLockPasswordIsRefused() throws Exception {
        AdapterStub.Unit unit = unit(2);
        DeviceNode node = node(unit);
        unit.set("lpw", "1234");
        try {
            // From here the node sends this password with its requests; the unit holds "1234", so
            // "4321" gets LPW_NG.
            node.applyLockState(true, "4321");
            assertEquals(ResultCode.LPW_NG, read(node, RequestMode.CONTROL_INFO, null).envelope.getStatus());
            node.applyLockState(true, "1234");
            assertEquals(ResultCode.OK, read(node, RequestMode.CONTROL_INFO, null).envelope.getStatus());
        } finally {
            // Both the unit and the node are unlocked again, because unit 2 is shared with other
            // tests.
            unit.set("lpw", "");
            node.applyLockState(false, "");
        }
    }

    @Test
    public void aUnitThatDoesNotAnswerGivesNoResult() throws Exception {
        AdapterStub.Unit unit = unit(3);
        DeviceNode node = node(unit);
        // Answering is turned back on in finally, because unit 3 is also used by discovery
        // lookups.
        unit.setAnswering(false);
        try {
            StandIns.Reply reply = read(node, RequestMode.CONTROL_INFO, null);
            // the transport makes it ret=EXCEPTION
            assertEquals(ResultCode.UNKNOWN, reply.envelope.getStatus());
        } finally {
            unit.setAnswering(true);
        }
    }

    @Test
    public void loginTokenRefreshAndRevoke() throws Exception {
        DeviceSession session = StandIns.session();
        assertEquals(ResultCode.ACCOUNT_NG, login("DEMO", "wrong"));
        // a token that runs out within the minute is refreshed before the next cloud request
        cloud.tokenSeconds = 30;
        assertEquals(ResultCode.OK, login("DEMO", "12345678"));
        cloud.tokenSeconds = 3600;
        // Kept so the refresh can be seen as a change of token.
        String token = session.getLoginInfo().connection.address.value;
        assertTrue(session.getLoginInfo().connection.isExpiringSoon());
        // The device list request runs on the dispatcher's cloud connection; the token is close to
        // expiry, so it is refreshed before the request goes out.
        assertEquals(ResultCode.OK, read(DeviceSession.getDispatcher().connectionInfo, RequestMode.DEVICE_LIST, null).envelope.getStatus());
        assertNotEquals(token, session.getLoginInfo().connection.address.value);
        assertFalse(session.getLoginInfo().connection.isExpiringSoon());

        // The revoke, like the login, goes out as a write on the blank node.
        assertEquals(ResultCode.OK, write(blankNode(), RequestMode.REVOKE_TOKEN, null).envelope.getStatus());
        // the revoked token is refused
        assertEquals(ResultCode.AUTH_NG, read(DeviceSession.getDispatcher().connectionInfo, RequestMode.DEVICE_LIST, null).envelope.getStatus());
    }

    @Test
    public void aRefusedTokenRefreshFailsTheHeldRequest() throws Exception {
        StandIns.session();
        // a token in its last minute, revoked: its refresh is refused too
        cloud.tokenSeconds = 30;
        assertEquals(ResultCode.OK, login("DEMO", "12345678"));
        cloud.tokenSeconds = 3600;
        assertEquals(ResultCode.OK, write(blankNode(), RequestMode.REVOKE_TOKEN, null).envelope.getStatus());
        // The request waits on a refresh that the cloud refuses for the revoked token; it still
        // comes back through onSuccess, carrying AUTH_NG.
        StandIns.Reply reply = read(DeviceSession.getDispatcher().connectionInfo, RequestMode.DEVICE_LIST, null);
        assertTrue(reply.toRead);
        assertEquals(ResultCode.AUTH_NG, reply.envelope.getStatus());
    }

    @Test
    public void theCloudDeviceListReachesTheRemoteUnit() throws Exception {
        AdapterStub.Unit unit = unit(1);
        // The unit is registered with the cloud only when its method is not polling.
        if (!"polling".equals(unit.get("method"))) {
            cloud.register("DEMO", unit);
        }
        assertEquals(ResultCode.OK, login("DEMO", "12345678"));
        // the home screen's refresh while logged in (ConnectionManager.restart with the login)
        Listener listener = new Listener();
        // Passing the login info makes this the cloud refresh, not the LAN one.
        DeviceSession.getDispatcher().restart(listener, StandIns.session().getLoginInfo());
        assertEquals(ResultCode.OK, listener.await().getStore());
        // Exactly one node comes back: unit 1.
        assertEquals(1, listener.nodes.size());
        DeviceNode remote = listener.nodes.get(0);
        assertTrue(remote.config.readOnly);
        assertEquals(unit.get("name"), remote.endpoints.get(0).node.address);

        // a request for the remote unit goes through the cloud to the unit
        unit.set("stemp", "21.5");
        StandIns.Reply reply = read(remote, RequestMode.CONTROL_INFO, null);
        assertEquals(ResultCode.OK, reply.envelope.getStatus());
        assertEquals(215, ((AirConditionerState) reply.envelope.getResult()).status.setTemp);
    }

    /** Collects what a refresh reports. */
    private static final class Listener implements EventListener {
        /**
         * onReceive can be called more than once, and each call appends; it is synchronized for
         * that.
         */
        final List<DeviceNode> nodes = new ArrayList<>();
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set before the countDown, so await sees it once the latch opens.
         */
        private InfoProvider result;

        @Override
        public synchronized void onReceive(InfoProvider provider) {
            nodes.addAll(provider.getItems());
        }

        @Override
        public void onComplete(InfoProvider provider) {
            result = provider;
            done.countDown();
        }

        InfoProvider await() throws InterruptedException {
            // 60 s, well over the roughly 15 s that a discovery takes.
            assertTrue("no completion", done.await(60, TimeUnit.SECONDS));
            return result;
        }
    }
}
