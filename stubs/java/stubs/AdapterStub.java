/*
 * STAND-IN, not part of the app: it plays the air conditioners' network adapters on loopback, for
 * tests and for trying the app on a machine without them. Written only from what the app's library
 * (jp.co.peldarel.dknetlib) sends and parses: the UDP probe "PELDAREL_UDP/common/basic_info" on port
 * 30050, and the HTTP paths /common/* and /aircon/* answered with "ret=<code>,key=value,..." in the
 * wire form that DeviceDataConverter reads. Each unit listens on its own loopback address
 * (127.0.0.2, 127.0.0.3, ...) and keeps its own state: a set changes it and the next get returns it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdapterStub {
    public static final int DISCOVERY_PORT = 30050;
    public static final String PROBE = "PELDAREL_UDP/common/basic_info";

    /**
     * One row per unit: name, icon, group, adp_kind, adp_mode ("" = not sent, so the library decides
     * by address), ver, model, frate_steps, en_spmode, s_humd, ssid.
     */
    static final String[][] UNITS = {
            {"Living room", "1", "Ground floor", "3", "run", "1_14_0", "0A12", "5", "3", "16", "HomeNet"},
            {"Bedroom", "5", "Upstairs", "4", "run", "1_9_0", "0B01", "3", "1", "0", "HomeNet"},
            {"Study", "9", "Upstairs", "2", "run", "3_4_3", "0C01", "5", "0", "0", "HomeNet"},
            {"Guest room", "13", "", "2", "", "3_4_3", "0C02", "5", "0", "0", ""},
    };
    /** The networks every unit sees in a Wi-Fi scan: ssid, sec (1 = secured), radio (dBm). */
    static final String[][] NETWORKS = {{"HomeNet", "1", "-48"}, {"Guest WiFi", "0", "-67"}, {"Neighbour", "1", "-83"}};
    static final String[] DAYS = {"su", "mo", "tu", "we", "th", "fr", "sa"};

    static final String BASIC = "type reg ver cpv cpv_minor mac adp_kind adp_mode api_port en_secure pow err location"
            + " name icon method port id pw lpw_flag led en_grp grp_name en_hol";
    static final String CONTROL = "pow mode adv stemp shum dt1 dt2 dt3 dt4 dt5 dt7 dh1 dh2 dh3 dh4 dh5 dh7 dhh f_rate"
            + " dfr1 dfr2 dfr3 dfr4 dfr5 dfr6 dfr7 dfrh f_dir dfd1 dfd2 dfd3 dfd4 dfd5 dfd6 dfd7 dfdh f_dir_ud f_dir_lr";
    static final String TIMER = "format active_no scdl_per_day en_scdltimer scdl1_name scdl2_name scdl3_name";
    static final String REMOTE = "method notice_ip_int notice_sync_int";
    static final String WIFI = "ssid security key";
    static final String NETWORK = "auto_ip auto_dns ipaddr netmask gateway dns1 dns2 use_proxy proxy proxy_port";

    /** Reads: path to the state keys the reply carries. */
    static final Map<String, String> GETS = pairs(
            "/common/basic_info", BASIC,
            "/aircon/get_control_info", CONTROL + " en_demand dmnd_run",
            "/aircon/get_sensor_info", "htemp hhum otemp err",
            "/aircon/get_scdltimer_info", TIMER,
            "/aircon/get_scdltimer", TIMER,
            "/common/get_group", "en_grp grp_name",
            "/common/get_holiday", "en_hol",
            "/common/get_remote_method", REMOTE,
            "/common/get_wifi_setting", WIFI,
            "/common/get_network_setting", NETWORK);
    /** Plain writes: path to the keys it stores (at least one must be given, each in its format). */
    static final Map<String, String> SETS = pairs(
            "/common/set_name", "name",
            "/common/set_icon", "icon",
            "/common/set_led", "led",
            "/common/set_location", "location",
            "/common/set_group", "en_grp grp_name",
            "/common/set_holiday", "en_hol",
            "/common/set_timezone", "dst zone",
            "/common/set_remote_method", REMOTE,
            "/common/set_account", "id pw port",
            "/aircon/set_scdltimer_info", "active_no en_scdltimer scdl1_name scdl2_name scdl3_name",
            "/aircon/set_scdltimer", "active_no en_scdltimer scdl1_name scdl2_name scdl3_name");
    static final String ADDRESS = "((\\d{1,3}\\.){3}\\d{1,3})?";
    static final Map<String, String> FORMATS = pairs(
            "name", ".{1,32}", "grp_name", ".{0,32}", "scdl1_name", ".{0,32}", "scdl2_name", ".{0,32}",
            "scdl3_name", ".{0,32}", "icon", "\\d{1,2}", "led", "[01]", "location", "\\d{1,3}", "en_grp", "[01]",
            "en_hol", "[01]", "dst", "[01]", "zone", "\\d{1,3}", "method", "polling|home only",
            "notice_ip_int", "\\d{1,5}", "notice_sync_int", "\\d{1,5}", "id", "[^,=]*", "pw", "[^,=]*",
            "port", "\\d{0,5}", "active_no", "[123]", "en_scdltimer", "[01]", "auto_ip", "[01]", "auto_dns", "[01]",
            "ipaddr", ADDRESS, "netmask", ADDRESS, "gateway", ADDRESS, "dns1", ADDRESS, "dns2", ADDRESS,
            "use_proxy", "[01]", "proxy", "[^,=]*", "proxy_port", "\\d{0,5}");
    /** Keys sent URL-encoded (UTF-8), as the library decodes them. */
    static final Set<String> ENCODED = new HashSet<>(Arrays.asList("name", "grp_name", "scdl1_name", "scdl2_name", "scdl3_name", "key"));
    static final Pattern OTHER = Pattern.compile("/(common|aircon)/(get|set)_(\\w+)");
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    private final List<Unit> units = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private DatagramSocket discovery;

    public AdapterStub() {
        this(3);
    }

    /** count units (1 to 4) at 127.0.0.2 onwards; start() makes them answer. */
    public AdapterStub(int count) {
        for (int i = 0; i < count; i++) {
            units.add(new Unit(i, UNITS[i]));
        }
    }

    public AdapterStub start() throws IOException {
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(DISCOVERY_PORT));
        for (Unit unit : units) {
            unit.udp = new DatagramSocket(new InetSocketAddress(unit.address, 0));
            unit.setAnswering(true);
        }
        Thread thread = new Thread(this::discover, "adapter-stub-discovery");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        discovery.close();
        for (Unit unit : units) {
            unit.setAnswering(false);
            unit.udp.close();
        }
        executor.shutdownNow();
    }

    public Unit unit(int index) {
        return units.get(index);
    }

    public List<Unit> units() {
        return units;
    }

    /** Every answering unit replies to the probe from its own address. */
    private void discover() {
        byte[] buffer = new byte[512];
        while (!discovery.isClosed()) {
            DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
            try {
                discovery.receive(probe);
            } catch (IOException e) {
                continue;
            }
            if (new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8).equals(PROBE)) {
                for (Unit unit : units) {
                    unit.replyTo(probe.getSocketAddress());
                }
            }
        }
    }

    /** One air conditioner with its adapter. */
    public final class Unit {
        final InetAddress address;
        private final Map<String, String> state = new LinkedHashMap<>();
        private final Map<String, String> model;
        private final Map<String, String> initial;
        /** The other things a unit keeps, by name: schedule bodies, demand control, notify, program, ... */
        private final Map<String, Map<String, String>> stores = new HashMap<>();
        private final Set<String> terminals = new HashSet<>();
        private final Random random;
        /** Power use in 0.1 kWh, [days ago][hour], kept for two years. */
        public final int[][] cool = new int[731][24];
        public final int[][] heat = new int[731][24];
        /** The adapter program; get_progsum sums its bytes, a firmware upload replaces it. */
        public byte[] program = new byte[0];
        /** How long get_wifi_scan_result answers LOCK NG after start_wifi_scan. */
        public long scanMillis = 0;
        private long scanStarted;
        private long clockOffset;
        private String wifiSession;
        private String wifiKey;
        private int wifiIndex;
        private boolean wifiAccepted;
        private DatagramSocket udp;
        private HttpServer server;
        private int port;
        /** false: the unit is in another home; it still polls the cloud but hears no probe on this LAN. */
        public volatile boolean onLan = true;

        Unit(int index, String[] t) {
            random = new Random(index);
            try {
                address = InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) (index + 2)});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            fill("type=aircon reg=th cpv=3 cpv_minor=20 en_secure=0 pow=0 err=0 location=0 port= id= pw= lpw= led=1"
                    + " en_hol=0 notice_ip_int=3600 notice_sync_int=60 htemp=" + (26 + index) + ".0 hhum=- otemp=31.0"
                    + " mode=3 adv= stemp=26.0 shum=0 dt1=25.0 dt2=M dt3=26.0 dt4=22.0 dt5=22.0 dt7=25.0 dh1=0 dh2=0"
                    + " dh3=0 dh4=0 dh5=0 dh7=0 dhh=50 f_rate=A dfr1=A dfr2=A dfr3=A dfr4=A dfr5=A dfr6=A dfr7=A dfrh=A"
                    + " f_dir=0 dfd1=0 dfd2=0 dfd3=0 dfd4=0 dfd5=0 dfd6=0 dfd7=0 dfdh=0 f_dir_ud=0 f_dir_lr=0"
                    + " format=v1 active_no=1 scdl_per_day=6 en_scdltimer=0 auto_ip=1 auto_dns=1 ipaddr="
                    + address.getHostAddress() + " netmask=255.0.0.0 gateway=127.0.0.1 dns1=127.0.0.1 dns2="
                    + " use_proxy=0 proxy= proxy_port= dst=0 zone=0 look=0 reboots=0 reg_key=adapterkey" + (index + 1)
                    + " mac=0A1B2C3D4E" + String.format("%02X", index + 2) + " adp_kind=" + t[3] + " ver=" + t[5]
                    + " icon=" + t[1] + " en_grp=" + (t[2].isEmpty() ? "0" : "1"));
            state.putAll(pairs("name", t[0], "grp_name", t[2], "method", "home only", "scdl1_name", "Schedule 1",
                    "scdl2_name", "Schedule 2", "scdl3_name", "Schedule 3", "ssid", t[10],
                    "security", t[10].isEmpty() ? "none" : "mixed", "key", t[10].isEmpty() ? "" : "secret key"));
            if (!t[4].isEmpty()) {
                state.put("adp_mode", t[4]);
            }
            model = pairs("model", t[6], "type", "N", "mid", "NA", "s_humd", t[9], "humd", "0", "land", "0",
                    "dmnd", "1", "en_scdltmr", "1", "en_frate", "1", "en_frate_auto", "1", "en_frate_silent", "1",
                    "frate_steps", t[7], "en_fdir", "1", "s_fdir", "3", "en_spmode", t[8], "en_ipw_sep", index < 3 ? "1" : "0",
                    "cmlmt_l", "18", "cmlmt_h", "32", "hmlmt_l", "10", "hmlmt_h", "30", "temp_rng", "0");
            initial = new LinkedHashMap<>(state);
            resetStores();
            LocalDate today = LocalDate.now();
            for (int day = 0; day < cool.length; day++) {
                int month = today.minusDays(day).getMonthValue();
                for (int hour = 0; hour < 24 && (day > 0 || hour <= LocalTime.now().getHour()); hour++) {
                    cool[day][hour] = hour >= 9 && month >= 3 && month <= 10 ? random.nextInt(6) : 0;
                    heat[day][hour] = hour < 9 && (month <= 2 || month == 12) ? random.nextInt(4) : 0;
                }
            }
        }

        public String address() {
            return address.getHostAddress();
        }

        public int port() {
            return port;
        }

        /** "127.0.0.x:port", the address the library builds from the discovery reply. */
        public String host() {
            return address() + ":" + port;
        }

        /** A wire-form value of the unit (state, model info, or one computed from them). */
        public synchronized String get(String key) {
            return value(key);
        }

        public synchronized void set(String key, String value) {
            state.put(key, value);
        }

        /** Changes a key of the unit's model info (get_model_info), as for a unit of another model. */
        public synchronized void setModel(String key, String value) {
            model.put(key, value);
        }

        /** What the unit keeps under a name: "demand_control", "scdltimer_body1".."3", "notify", ... */
        public synchronized Map<String, String> store(String name) {
            return stores.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }

        public synchronized boolean answering() {
            return server != null;
        }

        /** A unit that does not answer neither replies to the probe nor accepts connections. */
        public synchronized void setAnswering(boolean answering) {
            if (answering == (server != null)) {
                return;
            }
            if (!answering) {
                server.stop(0);
                server = null;
                return;
            }
            try {
                server = HttpServer.create(new InetSocketAddress(address, port), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", this::exchange);
            server.setExecutor(executor);
            server.start();
            port = server.getAddress().getPort();
        }

        private synchronized void replyTo(SocketAddress prober) {
            if (server == null || !onLan) {
                return;
            }
            byte[] reply = reply("OK", pick(BASIC)).getBytes(StandardCharsets.UTF_8);
            try {
                udp.send(new DatagramPacket(reply, reply.length, prober));
            } catch (IOException e) {
                // the prober is gone
            }
        }

        private void exchange(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                String body = exchange.getRequestMethod().equals("POST")
                        ? upload(path, exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes())
                        : answer(path, query(exchange.getRequestURI().getRawQuery()),
                                exchange.getRequestHeaders().getFirst("X-Peldarel-uuid"), false);
                send(exchange, body == null ? 404 : 200, body == null ? "" : body);
            } finally {
                exchange.close();
            }
        }

        /**
         * The reply to one GET, or null for a path the unit does not have. trusted is set for
         * requests the cloud carries to the unit; those need no lock password.
         */
        synchronized String answer(String path, Map<String, String> query, String client, boolean trusted) {
            if (!trusted && "1".equals(state.get("en_secure")) && !terminals.contains(String.valueOf(client))
                    && !path.equals("/common/basic_info") && !path.equals("/common/register_terminal")) {
                // a secure adapter answers only the terminals registered with its key
                return "ret=AUTH NG";
            }
            String lockPassword = state.get("lpw");
            if (!trusted && !lockPassword.isEmpty() && !path.equals("/common/basic_info") && !lockPassword.equals(query.get("lpw"))) {
                return "ret=LPW NG";
            }
            if (path.equals("/aircon/get_sensor_info") && "1".equals(state.get("pow")) && state.get("stemp").matches("\\d+(\\.\\d+)?")) {
                // the room moves half a degree towards the set temperature at each read
                double room = Double.parseDouble(state.get("htemp"));
                room += Math.max(-0.5, Math.min(0.5, Double.parseDouble(state.get("stemp")) - room));
                state.put("htemp", String.valueOf(room));
            }
            if (GETS.containsKey(path)) {
                return reply("OK", pick(GETS.get(path)));
            }
            if (SETS.containsKey(path)) {
                return write(SETS.get(path), query);
            }
            switch (path) {
                case "/aircon/get_model_info":
                    return reply("OK", model);
                case "/aircon/set_control_info":
                    return setControl(query);
                case "/aircon/set_special_mode":
                    return setSpecialMode(query);
                case "/aircon/get_scdltimer_body": {
                    String target = query.getOrDefault("target", state.get("active_no"));
                    if (!target.matches("[123]")) {
                        return "ret=PARAM NG";
                    }
                    Map<String, String> body = pairs("format", "v1", "target", target, "scdl" + target + "_name", state.get("scdl" + target + "_name"));
                    for (String day : DAYS) {
                        body.put(day + "c", "0");
                    }
                    body.putAll(store("scdltimer_body" + target));
                    return reply("OK", body);
                }
                case "/aircon/set_scdltimer_body":
                    return setDays("scdltimer_body" + query.get("target"), query.getOrDefault("target", "").matches("[123]"),
                            Integer.parseInt(state.get("scdl_per_day")), "(.{18})", query);
                case "/aircon/get_demand_control":
                    return reply("OK", store("demand_control"));
                case "/aircon/set_demand_control": {
                    boolean header = query.getOrDefault("mode", "").matches("[012]") && query.getOrDefault("en_demand", "").matches("[01]")
                            && query.getOrDefault("max_pow", "").matches("100|\\d{1,2}");
                    return setDays("demand_control", header, 6, "_en([01])_t(\\d{1,4})_p(\\d{1,3})", query);
                }
                case "/aircon/get_day_power_ex": {
                    Map<String, String> values = pairs("curr_day_cool", join(cool[0]), "curr_day_heat", join(heat[0]));
                    int days = query.getOrDefault("days", "").matches("[1-7]") ? Integer.parseInt(query.get("days")) : 1;
                    for (int day = 1; day < days; day++) {
                        values.put("prev_" + day + "day_cool", join(cool[day]));
                        values.put("prev_" + day + "day_heat", join(heat[day]));
                    }
                    return reply("OK", values);
                }
                case "/aircon/get_week_power":
                case "/aircon/get_week_power_ex": {
                    int[] weekCool = new int[14];
                    int[] weekHeat = new int[14];
                    for (int day = 0; day < 14; day++) {
                        weekCool[day] = Arrays.stream(cool[day]).sum();
                        weekHeat[day] = Arrays.stream(heat[day]).sum();
                    }
                    return reply("OK", pairs("s_dayw", String.valueOf(LocalDate.now().getDayOfWeek().getValue() % 7),
                            "week_cool", join(weekCool), "week_heat", join(weekHeat)));
                }
                case "/aircon/get_year_power":
                case "/aircon/get_year_power_ex": {
                    int[][] months = new int[4][12];
                    LocalDate today = LocalDate.now();
                    for (int day = 0; day < cool.length; day++) {
                        LocalDate date = today.minusDays(day);
                        int year = today.getYear() - date.getYear();
                        if (year <= 1) {
                            months[year * 2][date.getMonthValue() - 1] += Arrays.stream(cool[day]).sum();
                            months[year * 2 + 1][date.getMonthValue() - 1] += Arrays.stream(heat[day]).sum();
                        }
                    }
                    return reply("OK", pairs("curr_year_cool", join(months[0]), "curr_year_heat", join(months[1]),
                            "prev_year_cool", join(months[2]), "prev_year_heat", join(months[3])));
                }
                case "/common/set_lpw": {
                    String newPassword = query.get("new_lpw");
                    if (newPassword == null || !newPassword.matches("(\\d{4})?")) {
                        return "ret=PARAM NG";
                    }
                    state.put("lpw", newPassword);
                    return "ret=OK";
                }
                case "/common/get_datetime":
                    return reply("OK", pairs("dst", state.get("dst"), "zone", state.get("zone"),
                            "cur", LocalDateTime.now(ZoneOffset.UTC).plus(Duration.ofMillis(clockOffset)).format(CLOCK)));
                case "/common/notify_date_time":
                    try {
                        LocalDateTime clock = LocalDateTime.parse(query.get("date") + " " + query.get("time"), CLOCK);
                        clockOffset = Duration.between(LocalDateTime.now(ZoneOffset.UTC), clock).toMillis();
                        return "ret=OK";
                    } catch (RuntimeException e) {
                        return "ret=PARAM NG";
                    }
                case "/common/get_progsum": {
                    String size = query.getOrDefault("fwsize", "");
                    if (!size.matches("\\d{1,10}")) {
                        return "ret=PARAM NG";
                    }
                    int sum = 0;
                    for (int i = 0; i < Math.min(Long.parseLong(size), program.length); i++) {
                        sum += program[i] & 0xff;
                    }
                    return "ret=OK,csum=" + (sum & 0xffff);
                }
                case "/common/start_wifi_scan":
                    scanStarted = System.currentTimeMillis();
                    return "ret=OK";
                case "/common/get_wifi_scan_result": {
                    if (System.currentTimeMillis() < scanStarted + scanMillis) {
                        return "ret=LOCK NG";
                    }
                    Map<String, String> values = pairs("cnt", String.valueOf(NETWORKS.length));
                    for (int i = 0; i < NETWORKS.length; i++) {
                        values.put("ssid" + (i + 1), encode(NETWORKS[i][0]));
                        values.put("sec" + (i + 1), NETWORKS[i][1]);
                        values.put("radio" + (i + 1), NETWORKS[i][2]);
                    }
                    return reply("OK", values);
                }
                case "/common/start_wifi_connection":
                    // a connection session: the unit offers the scanned networks one by one (idx)
                    if (!query.containsKey("key")) {
                        return "ret=PARAM NG";
                    }
                    wifiSession = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                    wifiKey = query.get("key");
                    wifiIndex = 1;
                    wifiAccepted = false;
                    return "ret=OK,session=" + wifiSession;
                case "/common/permit_wifi_connection":
                    // rslt=1 takes the offered network, rslt=0 offers the next one
                    if (wifiSession == null || !wifiSession.equals(query.get("session"))) {
                        return "ret=PARAM NG";
                    }
                    if ("1".equals(query.get("rslt"))) {
                        state.put("ssid", NETWORKS[wifiIndex - 1][0]);
                        state.put("security", NETWORKS[wifiIndex - 1][1].equals("1") ? "mixed" : "none");
                        state.put("key", wifiKey);
                        wifiAccepted = true;
                    } else {
                        wifiIndex = wifiIndex % NETWORKS.length + 1;
                    }
                    return "ret=OK,idx=" + wifiIndex;
                case "/common/set_network_setting":
                    if (!wifiAccepted || !wifiSession.equals(query.get("session"))) {
                        return "ret=PARAM NG";
                    }
                    return write(NETWORK, query);
                case "/common/reboot":
                    // after a Wi-Fi connection the unit comes back joined to that network
                    state.put("reboots", String.valueOf(Integer.parseInt(state.get("reboots")) + 1));
                    if (wifiAccepted) {
                        state.put("adp_mode", "run");
                    }
                    wifiSession = null;
                    wifiAccepted = false;
                    return "ret=OK";
                case "/common/look_adapter":
                case "/common/stop_look_adapter":
                    state.put("look", path.endsWith("/look_adapter") ? "1" : "0");
                    return "ret=OK";
                case "/common/register_terminal":
                    if (!state.get("reg_key").equals(query.get("key"))) {
                        return "ret=AUTH NG";
                    }
                    terminals.add(String.valueOf(client));
                    return "ret=OK";
                case "/common/unregister_terminal":
                    terminals.remove(String.valueOf(client));
                    return "ret=OK";
                default:
                    break;
            }
            // the other get_/set_ pairs (notify, push notice, messages, program, timer, price, target)
            Matcher other = OTHER.matcher(path);
            if (!other.matches()) {
                return null;
            }
            Map<String, String> kept = store(other.group(3));
            if (other.group(2).equals("set")) {
                kept.putAll(query);
                kept.keySet().removeAll(Arrays.asList("lpw", "ret"));
                return "ret=OK";
            }
            return reply("OK", kept);
        }

        private String value(String key) {
            switch (key) {
                case "lpw_flag":
                    return state.get("lpw").isEmpty() ? "0" : "1";
                case "api_port":
                    return String.valueOf(port);
                case "en_demand":
                    return store("demand_control").get("en_demand");
                case "dmnd_run":
                    return "1".equals(value("en_demand")) && "1".equals(state.get("pow")) ? "1" : "0";
                default:
                    return state.containsKey(key) ? state.get(key) : model.get(key);
            }
        }

        private Map<String, String> pick(String keys) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String key : keys.split(" ")) {
                if (value(key) != null) {
                    values.put(key, value(key));
                }
            }
            return values;
        }

        private void fill(String keyValues) {
            for (String pair : keyValues.split(" ")) {
                state.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }

        private void resetStores() {
            stores.clear();
            store("demand_control").putAll(pairs("type", "1", "en_demand", "0", "mode", "0", "max_pow", "100"));
            for (String day : DAYS) {
                store("demand_control").put(day + "c", "0");
            }
        }

        /** Stores the given keys of a plain write; PARAM NG when none is given or one is malformed. */
        private String write(String keys, Map<String, String> query) {
            Map<String, String> accepted = new LinkedHashMap<>();
            for (String key : keys.split(" ")) {
                String value = query.get(key);
                if (value != null) {
                    if (!value.matches(FORMATS.getOrDefault(key, "[^,=]*"))) {
                        return "ret=PARAM NG";
                    }
                    accepted.put(key, value);
                }
            }
            if (accepted.isEmpty()) {
                return "ret=PARAM NG";
            }
            state.putAll(accepted);
            return "ret=OK";
        }

        /**
         * Replaces a store of per-day slots ("<dd>c" counts, then "<dd><n>" entries or
         * "<dd><n>_en/_t/_p" fields, whose concatenation must match the slot pattern).
         */
        private String setDays(String name, boolean header, int perDay, String slot, Map<String, String> query) {
            if (!header) {
                return "ret=PARAM NG";
            }
            Map<String, String> kept = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (!entry.getKey().matches("lpw|ret|(su|mo|tu|we|th|fr|sa)(c|\\d\\w*)")) {
                    kept.put(entry.getKey(), entry.getValue());
                }
            }
            for (String day : DAYS) {
                String count = query.getOrDefault(day + "c", "0");
                if (!count.matches("\\d") || Integer.parseInt(count) > perDay) {
                    return "ret=PARAM NG";
                }
                kept.put(day + "c", count);
                for (int n = 1; n <= Integer.parseInt(count); n++) {
                    String prefix = day + n;
                    String fields = slot.startsWith("_") ? "_en" + query.get(prefix + "_en") + "_t" + query.get(prefix + "_t")
                            + "_p" + query.get(prefix + "_p") : query.get(prefix);
                    if (fields == null || !fields.matches(slot)) {
                        return "ret=PARAM NG";
                    }
                    for (String key : new String[]{prefix, prefix + "_en", prefix + "_t", prefix + "_p"}) {
                        if (query.containsKey(key)) {
                            kept.put(key, query.get(key));
                        }
                    }
                }
            }
            stores.put(name, kept);
            return "ret=OK";
        }

        /**
         * pow and mode are needed; the temperature must lie in the model's range for the mode. A
         * mode set without stemp takes the one kept for that mode (dt<mode>), and each set keeps
         * its values for its mode (dt, dh, dfr, dfd).
         */
        private String setControl(Map<String, String> query) {
            String mode = query.get("mode");
            if (!query.getOrDefault("pow", "").matches("[01]") || mode == null || !mode.matches("[0-4]|[67]|HUM|LND")
                    || !query.getOrDefault("f_rate", "A").matches("[AB3-7]") || !query.getOrDefault("f_dir", "0").matches("[0-3]")) {
                return "ret=PARAM NG";
            }
            String memory = mode.matches("\\d") ? mode : "h";
            Map<String, String> values = new HashMap<>(query);
            values.put("stemp", query.getOrDefault("stemp", state.getOrDefault("dt" + memory, state.get("stemp"))));
            String limits = mode.equals("3") ? "cmlmt" : mode.equals("4") ? "hmlmt" : null;
            if (limits != null || mode.matches("[017]")) {
                double low = limits == null ? 18 : Double.parseDouble(model.get(limits + "_l"));
                double high = limits == null ? 30 : Double.parseDouble(model.get(limits + "_h"));
                try {
                    double temperature = Double.parseDouble(values.get("stemp"));
                    if (temperature < low || temperature > high) {
                        return "ret=PARAM NG";
                    }
                } catch (NumberFormatException e) {
                    return "ret=PARAM NG";
                }
            }
            if (query.containsKey("f_dir_ud") || query.containsKey("f_dir_lr")) {
                int direction = ("S".equals(values.getOrDefault("f_dir_ud", state.get("f_dir_ud"))) ? 1 : 0)
                        | ("S".equals(values.getOrDefault("f_dir_lr", state.get("f_dir_lr"))) ? 2 : 0);
                values.put("f_dir", String.valueOf(direction));
            } else if (query.containsKey("f_dir")) {
                int direction = Integer.parseInt(query.get("f_dir"));
                values.put("f_dir_ud", (direction & 1) != 0 ? "S" : "0");
                values.put("f_dir_lr", (direction & 2) != 0 ? "S" : "0");
            }
            for (String key : "pow mode stemp shum f_rate f_dir f_dir_ud f_dir_lr adv".split(" ")) {
                if (values.containsKey(key)) {
                    state.put(key, values.get(key));
                }
            }
            for (String[] kept : new String[][]{{"dt", "stemp"}, {"dh", "shum"}, {"dfr", "f_rate"}, {"dfd", "f_dir"}}) {
                if (state.containsKey(kept[0] + memory) && values.containsKey(kept[1])) {
                    state.put(kept[0] + memory, values.get(kept[1]));
                }
            }
            return "ret=OK";
        }

        /**
         * Special modes live in adv ("/"-separated): 2 powerful, 12 econo (these two exclude each
         * other), 13 streamer. spmode_kind 1/2 needs bit 1/2 of the model's en_spmode. A "type"
         * (0 unit settings, 1 everything, 2 wireless settings) resets the unit to how it started.
         */
        private String setSpecialMode(Map<String, String> query) {
            if (query.containsKey("type")) {
                switch (query.get("type")) {
                    case "0":
                        restore(CONTROL + " " + TIMER);
                        resetStores();
                        break;
                    case "1":
                        state.clear();
                        state.putAll(initial);
                        resetStores();
                        terminals.clear();
                        break;
                    case "2":
                        restore(WIFI + " " + NETWORK);
                        break;
                    default:
                        return "ret=PARAM NG";
                }
                return "ret=OK,adv=" + state.get("adv");
            }
            List<String> advanced = new ArrayList<>(Arrays.asList(state.get("adv").split("/")));
            advanced.remove("");
            String token;
            boolean on;
            if (query.containsKey("en_streamer")) {
                token = "13";
                on = "1".equals(query.get("en_streamer"));
            } else {
                String kind = query.getOrDefault("spmode_kind", "");
                int bit = kind.equals("1") ? 1 : kind.equals("2") ? 2 : 0;
                if (!query.getOrDefault("set_spmode", "").matches("[01]") || !kind.matches("[123]")
                        || (bit != 0 && (Integer.parseInt(model.get("en_spmode")) & bit) == 0)) {
                    return "ret=PARAM NG";
                }
                token = bit == 1 ? "2" : bit == 2 ? "12" : "13";
                on = query.get("set_spmode").equals("1");
                if (on && bit != 0) {
                    advanced.remove(bit == 1 ? "12" : "2");
                }
            }
            advanced.remove(token);
            if (on) {
                advanced.add(token);
            }
            state.put("adv", String.join("/", advanced));
            return "ret=OK,adv=" + state.get("adv");
        }

        private void restore(String keys) {
            for (String key : keys.split(" ")) {
                if (initial.containsKey(key)) {
                    state.put(key, initial.get(key));
                }
            }
        }

        /** Firmware upload (multipart, part "app1") on the path of the unit's adapter kind. */
        private synchronized String upload(String path, String contentType, byte[] body) {
            String kinds = path.equals("/gainspan/system/fwuploc") ? "0" : path.equals("/dkac/system/fwupdate") ? "12"
                    : path.equals("/common/system/fwupdate") ? "34" : "";
            if (!kinds.contains(state.get("adp_kind"))) {
                return null;
            }
            String boundary = contentType == null || !contentType.contains("boundary=") ? null
                    : "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : boundary == null ? new String[0] : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split > 0 && part.substring(0, split).contains("name=\"app1\"") && part.length() > split + 6) {
                    program = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    return path.startsWith("/common/") ? "{\"rsc\":2000}" : "ret=OK";
                }
            }
            return "ret=PARAM NG";
        }
    }

    static Map<String, String> pairs(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static String reply(String code, Map<String, String> values) {
        StringBuilder reply = new StringBuilder("ret=").append(code);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = ENCODED.contains(entry.getKey()) ? encode(entry.getValue()) : entry.getValue();
            reply.append(',').append(entry.getKey()).append('=').append(value);
        }
        return reply.toString();
    }

    static String join(int[] values) {
        return Arrays.stream(values).mapToObj(String::valueOf).reduce((a, b) -> a + "/" + b).orElse("");
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A query or form body; of a key given twice the first value counts. */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            try {
                map.putIfAbsent(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
