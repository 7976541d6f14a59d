/*
 * Checks the library rules the device jobs rest on, driving the real classes with key/value maps
 * built by pairs. It covers parsing of "k=v" replies and ret codes, and DeviceDataConverter's
 * two-way value coding, schedule bodies and demand bodies. It also covers the path, query and
 * headers a LAN unit and a cloud unit send to a loopback HttpServer, DeviceCapability's ranges and
 * lists, token expiry, and the time-zone table's order and ids. The request test changes the
 * shared session's login, and its finally block turns the remembered flag back off.
 */
package jp.co.peldarel.dknetlib.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.peldarel.dknetlib.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleFormat;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.common.settings.AuthClient;
import jp.co.peldarel.dknetlib.convert.Connection;
import jp.co.peldarel.dknetlib.convert.ControlInfoSetting;
import jp.co.peldarel.dknetlib.convert.DemandSetting;
import jp.co.peldarel.dknetlib.convert.DeviceConnection;
import jp.co.peldarel.dknetlib.convert.DeviceDataConverter;
import jp.co.peldarel.dknetlib.convert.DeviceDescriptor;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.convert.ScheduleTimerSettingRequest;
import jp.co.peldarel.dknetlib.convert.TokenParser;
import jp.co.peldarel.dknetlib.convert.Version;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.demand.DemandConfig;
import jp.co.peldarel.dknetlib.demand.DemandEntry;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageConverter;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.model.ZoneEntry;
import jp.co.peldarel.dknetlib.net.convert.AdapterMode;

/** The library's rules that the jobs rest on (issue 2). */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /**
     * Reads its arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException at i + 1, and a repeated key keeps its last value.
     */
    private static HashMap<String, String> pairs(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Arrays.asList gives a fixed-size List whose equals compares element by element with any
     * List. Boxed ints and strings therefore compare by value against the fields read back.
     */
    private static List<Object> list(Object... items) {
        return Arrays.asList(items);
    }

    @Test
    public void replyParsing() {
        // ret codes, with their spaces; what the library does not know is UNKNOWN
        String[][] codes = {{"OK", "OK"}, {"LPW NG", "LPW_NG"}, {"ACCOUNT NG", "ACCOUNT_NG"}, {"AUTH NG", "AUTH_NG"},
                {"SERIAL IF FAILURE", "SERIAL_NG"}, {"EXPIRE", "EXPIRE"}, {"EXCEPTION", "UNKNOWN"}};
        // Each ret text must map to the ResultCode named beside it. Spaces become underscores or a
        // short form ("SERIAL IF FAILURE" is SERIAL_NG), and "EXCEPTION", unknown to the library,
        // gives UNKNOWN.
        for (String[] code : codes) {
            Message2 reply = new Message2();
            // A second pair follows ret, so the handler sees ret among other values and not alone.
            reply.parseParams("ret=" + code[0] + ",pow=1");
            ResponseHandler handler = new ResponseHandler();
            handler.handleResponse(reply.getValues());
            assertEquals(ResultCode.valueOf(code[1]), handler.getStatus());
        }
        // k=v lists: an empty value stays, a pair without one '=' goes
        Message2 reply = new Message2();
        // Of five items, "name=" keeps an empty value, "flag" has no '=' and "key=a=b" has two, so
        // three pairs remain.
        reply.parseParams("ret=OK,name=,flag,key=a=b,dst=1");
        assertEquals(pairs("ret", "OK", "name", "", "dst", "1"), reply.getValues());
        // the token reply keeps the '=' of its JSON
        HashMap<String, String> token = new AuthClient(null, new ModeHolder())
                .parseParams("ret=OK,http_post_body={\"access_token\":\"a=b\",\"expires_in\":60,\"refresh_token\":\"c\"}");
        // The JSON in http_post_body is spread into its own keys, and the number 60 comes back as
        // the text "60". The http_post_body key itself is not in the result.
        assertEquals(pairs("ret", "OK", "access_token", "a=b", "expires_in", "60", "refresh_token", "c"), token);
    }

    @Test
    public void converterValueCodesBothWays() {
        ControlInfoSetting wire = new ControlInfoSetting();
        wire.setValues(pairs("ret", "OK", "pow", "1", "mode", "3", "stemp", "25.5", "dt2", "M", "dt7", "--", "shum", "AUTO",
                "dh3", "-", "f_rate", "B", "dfr1", "3", "f_dir_ud", "S", "f_dir_lr", "A"));
        DeviceDataConverter converter = new DeviceDataConverter();
        // Wire to library: ret is dropped and each text becomes a code. For example, stemp 25.5
        // becomes 255 in tenths, and both "--" (dt7) and "-" (dh3) become -9. ndfd3 is not in the
        // wire input; the converter adds it as "SA".
        Message2 library = converter.convert(wire);
        HashMap<String, String> values = library.getValues();
        assertFalse(values.containsKey("ret"));
        assertEquals(list("1", "255", "0", "-9", "110", "-9", "11", "1", "20", "11", "SA"), list(values.get("mode"), values.get("stemp"),
                values.get("dt2"), values.get("dt7"), values.get("shum"), values.get("dh3"), values.get("f_rate"), values.get("dfr1"),
                values.get("f_dir_ud"), values.get("f_dir_lr"), values.get("ndfd3")));

        // spmode_kind 12 is set on the library side, and the trip back must give "2". ret is put
        // back so the plain converter's handling of it can be checked next.
        values.put("spmode_kind", "12");
        values.put("ret", "OK");
        HashMap<String, String> back = converter.toLibrary(library).getValues();
        // Each original text returns, except dh3: "-" and "--" share the code -9, so it comes back
        // as "--".
        assertEquals(list("3", "25.5", "M", "--", "AUTO", "--", "B", "3", "S", "A", "2"), list(back.get("mode"), back.get("stemp"),
                back.get("dt2"), back.get("dt7"), back.get("shum"), back.get("dh3"), back.get("f_rate"), back.get("dfr1"),
                back.get("f_dir_ud"), back.get("f_dir_lr"), back.get("spmode_kind")));
        // a cached message sent back carries no ret (the plain converter's rule)
        assertFalse(new MessageConverter().toLibrary(library).getValues().containsKey("ret"));
    }

    @Test
    public void requestBuildingPathQueryOnceAndHeaders() throws Exception {
        DeviceSession session = StandIns.session();
        final List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free loopback port. The handler records path, query and
        // three headers under a lock because it runs on the server's threads, and it answers
        // "ret=OK" so each read succeeds.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            synchronized (seen) {
                seen.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery()
                        + " uuid=" + exchange.getRequestHeaders().getFirst("X-Peldarel-uuid")
                        + " uid=" + exchange.getRequestHeaders().getFirst("X-Peldarel-UID")
                        + " auth=" + exchange.getRequestHeaders().getFirst("Authentication"));
            }
            byte[] body = "ret=OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        // The headers carry the session uuid with its hyphens removed.
        String uuid = session.uuid.replace("-", "");
        try {
            // a unit on the LAN: its lock password, then the request's own values, each once
            DeviceNode local = node(host, false, pairs("id", "", "apw", "", "port", "", "lpw", "1234"));
            Message2 message = new Message2();
            message.setType(MessageType.DKFWCheckSum);
            message.setParams(pairs("fwsize", "1000"));
            StandIns.read(local, RequestMode.FW_CHECKSUM, message);
            // A LAN request sets only the uuid header; the user-id and Authentication headers are
            // absent, recorded as "null".
            assertEquals("/common/get_progsum?lpw=1234&fwsize=1000 uuid=" + uuid + " uid=null auth=null", seen.get(0));

            // a unit through the cloud while logged in: the user id, the token, and only the port
            session.setLoginInfo("user", "pass", true, true, new Connection("token", 3600, "refresh", new Date()));
            session.setRemembered(true);
            DeviceNode remote = node(host, true, pairs("id", "user", "spw", "pass", "port", "30001", "lpw", ""));
            StandIns.read(remote, RequestMode.CONTROL_INFO, null);
            // Of the credentials, only port reaches the query; id, spw and an empty lpw do not.
            assertEquals("/aircon/get_control_info?port=30001 uuid=null uid=" + uuid + " auth=bearer token", seen.get(1));
        } finally {
            // Runs even when an assertion fails, so later tests see the remembered flag off and
            // the port freed.
            session.setRemembered(false);
            server.stop(0);
        }
    }

    /**
     * The remote flag picks both the adapter mode (Remote or RUN) and the connection's last
     * argument. The credentials map is loaded into the connection before the node wraps it.
     */
    private static DeviceNode node(String host, boolean remote, HashMap<String, String> credentials) {
        DeviceConnection connection = new DeviceConnection(new DeviceDescriptor(host, EndpointType.Adapter, Brand.Peldarel, DeviceType.Aircon),
                new Version("1_14_0"), Region.th, WirelessType.RealtekWireless, remote ? AdapterMode.Remote : AdapterMode.RUN, remote);
        connection.loadConnectionInfo(credentials);
        return new DeviceNode(connection, Brand.Peldarel);
    }

    @Test
    public void capabilityRules() {
        DeviceCapability japan = new DeviceCapability(pairs("reg", "jp", "cpv", "3", "temp_rng", "1", "dt3", "265", "s_humd", "16",
                "dh2", "", "en_frate", "1", "en_frate_auto", "1", "en_frate_silent", "0", "frate_steps", "3", "dfr3", "10"));
        // temperature ranges in tenths: the narrow cooling range, and auto as a relative step
        ValueRange cool = japan.getTempRange(OperationMode.Cool);
        // Only def comes straight from the pairs (dt3 = 265). The bounds of 210 to 320 by steps of
        // 10 come from the library's rules for this region and these keys.
        assertEquals(list(320, 210, 10, 265), list(cool.max, cool.min, cool.step, cool.def));
        ValueRange auto = japan.getTempRange(OperationMode.Auto);
        assertEquals(list(1, -1, 0), list(auto.max, auto.min, auto.def));
        // fan steps: auto, then the model's three steps; drying has auto alone
        assertEquals(list(10, 1, 3, 5), list(japan.getFanRateSettings(OperationMode.Cool).items.toArray()));
        assertEquals(list(10), list(japan.getFanRateSettings(OperationMode.Dry).items.toArray()));
        // humidity levels by the s_humd bits: drying (16) yes, cooling (2) no
        ItemHolder dry = japan.getHumidityLevels(OperationMode.Dry);
        assertEquals(list(0, 50, 55, 60, 120), list(dry.items.toArray()));
        assertEquals(50, dry.current);
        assertEquals(list(-9), list(japan.getHumidityLevels(OperationMode.Cool).items.toArray()));

        // outside Japan: limits in degrees, defaults already in tenths
        DeviceCapability europe = new DeviceCapability(pairs("reg", "eu", "cpv", "3", "hmlmt_l", "10", "hmlmt_h", "30", "dt4", "215",
                "en_frate", "0"));
        ValueRange heat = europe.getTempRange(OperationMode.Heat);
        assertEquals(list(300, 100, 215), list(heat.max, heat.min, heat.def));
        assertEquals(list(-99), list(europe.getFanRateSettings(OperationMode.Cool).items.toArray()));
    }

    @Test
    public void scheduleEntriesWrittenAndParsed() {
        ScheduleEntry entry = new ScheduleEntry(DayOfWeek.Mon);
        entry.enabled = true;
        // The time is in minutes after midnight: 450 = 7 × 60 + 30, which is why the entry is
        // found below as "Mon_07:30".
        entry.setTime(450);
        entry.settings.power = true;
        entry.settings.mode = OperationMode.Cool.code;
        entry.settings.setTemp = 250;
        entry.settings.fanRate = 10;
        entry.settings.humidity = 110;
        entry.swing.value = -9;
        DaySchedule schedule = new DaySchedule(2, "Weekdays", ScheduleFormat.V1);
        schedule.addEntry(entry);

        DeviceDataConverter converter = new DeviceDataConverter();
        HashMap<String, String> sent = converter.toLibrary(schedule).getValues();
        // The whole entry is packed into the one text of mo1. target carries the schedule id 2,
        // and moc and tuc count Monday's and Tuesday's entries, one and zero.
        assertEquals("11325.00450A0A_N--", sent.get("mo1"));
        assertEquals(list("2", "1", "0"), list(sent.get("target"), sent.get("moc"), sent.get("tuc")));

        // the unit answers the body in the same form; the timer keeps it as schedule 2
        ScheduleTimerSettingRequest reply = new ScheduleTimerSettingRequest();
        reply.setValues(sent);
        reply.getValues().put("scdl2_name", "Weekdays");
        ScheduleTimer timer = new ScheduleTimer(ScheduleFormat.V1, "", 1, 6, true);
        timer.copyFrom(converter.convert(reply));
        // getEntry is zero-based, so target 2 sits at index 1. In the next test, target 1 sits at
        // index 0.
        DaySchedule parsed = timer.getEntry(1);
        assertEquals("Weekdays", parsed.name);
        ScheduleEntry back = parsed.findEntry("Mon_07:30");
        assertTrue(back.enabled && back.settings.power);
        // airflowDirection was never set on the entry, so it comes back as 0.
        assertEquals(list(1, 250, 10, 0, 110, -9), list(back.settings.mode, back.settings.setTemp, back.settings.fanRate,
                back.settings.airflowDirection, back.settings.humidity, back.swing.value));
    }

    @Test
    public void aScheduleSlotWithoutHumidityFanOrSwingIsKept() {
        // a unit without a humidifier or swing sends no _hum, _fr, _fd, _spmod or _sppow
        Message2 reply = new Message2();
        reply.setType(MessageType.DKScheduleTimerSetting);
        // The slot is sent as separate mo1_* keys, not packed into mo1. The absent humidity, fan,
        // swing and special-mode keys must not make the timer drop it.
        reply.setValues(pairs("target", "1", "moc", "1", "mo1_en", "1", "mo1_pow", "1", "mo1_mod", "1", "mo1_tmp", "250",
                "mo1_time", "450"));
        ScheduleTimer timer = new ScheduleTimer(ScheduleFormat.V1, "", 1, 6, true);
        timer.copyFrom(reply);
        ScheduleEntry slot = timer.getEntry(0).findEntry("Mon_07:30");
        assertTrue(slot.enabled && slot.settings.power);
        assertEquals(list(1, 250), list(slot.settings.mode, slot.settings.setTemp));
    }

    @Test
    public void demandEntriesKeepTheirDayAndTime() {
        DemandSetting reply = new DemandSetting();
        // mo1_t 75 = 1 × 60 + 15 gives key Mon0115, and mo2_t 665 = 11 × 60 + 5 gives Mon1105.
        // tu1_t 75 on Tuesday gives Tue0115, and each _p value becomes the entry's duration.
        reply.setValues(pairs("ret", "OK", "type", "1", "mode", "1", "max_pow", "80", "moc", "2", "mo1_en", "1", "mo1_t", "75",
                "mo1_p", "70", "mo2_en", "0", "mo2_t", "665", "mo2_p", "60", "tuc", "1", "tu1_en", "1", "tu1_t", "75", "tu1_p", "50"));
        DemandConfig demand = (DemandConfig) new DeviceDataConverter().convert(reply);
        // 1:15 and 11:05 on Monday and 1:15 on Tuesday are three entries
        assertEquals(3, demand.entries.size());
        DemandEntry monday = demand.entries.get("Mon0115");
        DemandEntry late = demand.entries.get("Mon1105");
        DemandEntry tuesday = demand.entries.get("Tue0115");
        assertEquals(list(true, 70, false, 60, true, 50), list(monday.enabled, monday.duration, late.enabled, late.duration,
                tuesday.enabled, tuesday.duration));
    }

    @Test
    public void tokenExpiry() {
        // refreshed when a minute or less is left
        assertFalse(TokenParser.parseToken(pairs("access_token", "a", "expires_in", "90", "refresh_token", "r")).isExpiringSoon());
        assertTrue(TokenParser.parseToken(pairs("access_token", "a", "expires_in", "30", "refresh_token", "r")).isExpiringSoon());
        // no lifetime, no expiry
        Connection unlimited = TokenParser.parseToken(pairs("access_token", "a"));
        assertFalse(unlimited.isExpiringSoon());
        assertEquals("a", unlimited.address.value);
    }

    @Test
    public void timeZoneTableOrderAndIds() throws Exception {
        DeviceSession session = StandIns.session();
        String[] names = session.context.getResources().getStringArray(R.TimeZoneRes.time_zone_name_value);
        TimeZoneTable table = session.timeZones;
        // The session's table has 396 zones. The table built for region eu below has 395.
        assertEquals(396, table.entries.size());
        for (int position = 0; position < table.entries.size(); position++) {
            ZoneEntry zone = table.entries.get(position);
            // in name order, each with its resource position as id
            assertTrue(position == 0 || table.entries.get(position - 1).name.compareTo(zone.name) < 0);
            // A zone's id is its 1-based position in the resource array, so id − 1 indexes names.
            assertEquals(names[zone.id - 1], zone.name);
            // indexOfOffset maps an id back to the zone's position in the sorted list.
            assertEquals(position, table.indexOfOffset(zone.id));
        }
        // the regions' default zones
        assertEquals(list("Tokyo", "Brussels", "Saigon"), list(table.getEntry(TimeZoneTable.getZoneCount(Region.jp)).name,
                table.getEntry(TimeZoneTable.getZoneCount(Region.eu)).name, table.getEntry(TimeZoneTable.getZoneCount(Region.th)).name));
        assertEquals(395, new TimeZoneTable(session.context, Region.eu).entries.size());
    }
}
