/*
 * STAND-IN, not part of the app: it plays the cloud server on loopback (plain HTTP), for tests and
 * for trying the app on a machine without it. Written only from what the app's library
 * (jp.co.peldarel.dknetlib) sends and parses: the form POSTs /common/login, /common/token_refresh
 * and /common/revoke answered with the OAuth token JSON that OAuthResponseParser reads,
 * /common/device_list in the format DeviceListLoader parses, the remote-access steps of
 * ConnectionSetup (get_spw, create_onetime_key_ex, add_account_pp, port_assign, change_password_pp,
 * erase_device), and the requests for a remote unit, which it carries to that unit of an
 * AdapterStub. It holds the app's demo account (DEMO / 12345678), which lists the unit "Bedroom" from
 * the start (the app's demo mode signs in to it and lists its units), and the accounts the app creates.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudStub {
    private static final class Account {
        final String id;
        final String adapterPassword;
        final Set<String> ports = new LinkedHashSet<>();
        String password;

        Account(String id, String password, String adapterPassword) {
            this.id = id;
            this.password = password;
            this.adapterPassword = adapterPassword;
        }
    }

    private static final class Token {
        final String access;
        final String refresh;
        final String accountId;
        final String client;
        final long expires;

        Token(String access, String refresh, String accountId, String client, long expires) {
            this.access = access;
            this.refresh = refresh;
            this.accountId = accountId;
            this.client = client;
            this.expires = expires;
        }
    }

    private final AdapterStub adapter;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> onetimeKeys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private int nextPort = 30001;
    /** Lifetime of an access token (expires_in). */
    public int tokenSeconds = 3600;
    /** Accounts whose sign-in is refused (HTTP 403, AUTH NG), as for a suspended account. */
    public final Set<String> suspended = ConcurrentHashMap.newKeySet();

    public CloudStub(AdapterStub adapter) {
        this.adapter = adapter;
        addAccount("DEMO", "12345678");
        register("DEMO", demoUnit());
    }

    /** The unit the demo account holds: the second one ("Bedroom"), or the only one. */
    public AdapterStub.Unit demoUnit() {
        return adapter.unit(Math.min(1, adapter.units().size() - 1));
    }

    public CloudStub start() throws IOException {
        return start(0);
    }

    public CloudStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the host the library is to use for the server. */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public synchronized void addAccount(String id, String password) {
        accounts.put(id, new Account(id, password, hex(4)));
    }

    /** What the app's remote-access steps do: assigns a port and makes the unit poll this account. */
    public synchronized String register(String accountId, AdapterStub.Unit unit) {
        Account account = accounts.get(accountId);
        String port = String.valueOf(nextPort++);
        account.ports.add(port);
        unit.set("id", account.id);
        unit.set("pw", account.adapterPassword);
        unit.set("port", port);
        unit.set("method", "polling");
        return port;
    }

    /** Points the library of this JVM at the stand-ins (the settings proposed in coord/log-STUB.md). */
    public void useFromLibrary() {
        System.setProperty("dknetlib.broadcast", "127.255.255.255");
        System.setProperty("dknetlib.server", host());
        System.setProperty("dknetlib.serverScheme", "http");
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String client = exchange.getRequestHeaders().getFirst("X-Peldarel-UID");
            String[] reply = exchange.getRequestMethod().equals("POST")
                    ? token(path, AdapterStub.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), client)
                    : answer(path, AdapterStub.query(exchange.getRequestURI().getRawQuery()),
                            exchange.getRequestHeaders().getFirst("Authentication"), client);
            AdapterStub.send(exchange, Integer.parseInt(reply[0]), reply[1]);
        } finally {
            exchange.close();
        }
    }

    /** Login, token refresh and revoke: form POSTs answered with the token JSON. */
    private synchronized String[] token(String path, Map<String, String> form, String client) {
        switch (path) {
            case "/common/login": {
                if (client == null || suspended.contains(form.get("username"))) {
                    return new String[]{"403", "{\"error\":\"AUTH NG\"}"};
                }
                if (!"password".equals(form.get("grant_type"))) {
                    return new String[]{"400", "{\"error\":\"PARAM NG\"}"};
                }
                Account account = accounts.get(form.get("username"));
                if (account == null || !account.password.equals(form.get("password"))) {
                    return new String[]{"400", "{\"error\":\"ACCOUNT NG\"}"};
                }
                return new String[]{"200", issue(account.id, client)};
            }
            case "/common/token_refresh": {
                Token old = null;
                for (Token token : tokens.values()) {
                    if (token.refresh.equals(form.get("refresh_token"))) {
                        old = token;
                    }
                }
                if (old == null || !"refresh_token".equals(form.get("grant_type"))) {
                    return new String[]{"403", "{\"error\":\"AUTH NG\"}"};
                }
                tokens.remove(old.access);
                return new String[]{"200", issue(old.accountId, old.client)};
            }
            case "/common/revoke":
                tokens.values().removeIf(token -> Objects.equals(token.client, client));
                return new String[]{"200", "{}"};
            default:
                return new String[]{"404", ""};
        }
    }

    private String issue(String accountId, String client) {
        Token token = new Token(hex(16), hex(16), accountId, client, System.currentTimeMillis() + tokenSeconds * 1000L);
        tokens.put(token.access, token);
        return "{\"access_token\":\"" + token.access + "\",\"token_type\":\"bearer\",\"expires_in\":" + tokenSeconds
                + ",\"refresh_token\":\"" + token.refresh + "\"}";
    }

    /**
     * The account steps (identified by id with spw or apw), the device list (by bearer token), and
     * any other path with a port, which is carried to that unit of the account.
     */
    private synchronized String[] answer(String path, Map<String, String> query, String authentication, String client) {
        Token token = authentication == null ? null : tokens.get(authentication.replaceFirst("(?i)^bearer ", ""));
        if (authentication != null && token == null) {
            return new String[]{"403", ""};
        }
        if (token != null && token.expires < System.currentTimeMillis()) {
            return ok("ret=EXPIRE");
        }
        Account account = accounts.get(query.getOrDefault("id", ""));
        boolean password = account != null && account.password.equals(query.get("spw"));
        boolean adapterPassword = account != null && account.adapterPassword.equals(query.get("apw"));
        switch (path) {
            case "/common/device_list": {
                if (token == null) {
                    return new String[]{"403", ""};
                }
                List<String> devices = new ArrayList<>();
                for (AdapterStub.Unit unit : registered(accounts.get(token.accountId), null)) {
                    // port::type:ver::err:location:name:icon::reg:::connected:adp_kind (":"-separated, 16 fields)
                    devices.add(String.join(":", unit.get("port"), "", "", unit.get("type"), unit.get("ver"), "",
                            unit.get("err"), unit.get("location"), AdapterStub.encode(unit.get("name")), unit.get("icon"), "",
                            unit.get("reg"), "", "", unit.answering() ? "1" : "0", unit.get("adp_kind")));
                }
                return ok("ret=OK,device=" + String.join("/", devices));
            }
            case "/common/get_spw":
                return ok(adapterPassword ? "ret=OK,spw=" + account.password : "ret=ACCOUNT NG");
            case "/common/create_onetime_key_ex": {
                if (query.getOrDefault("id", "").isEmpty()) {
                    return ok("ret=PARAM NG");
                }
                String key = hex(4);
                onetimeKeys.put(query.get("id"), key);
                return ok("ret=OK,key=" + key);
            }
            case "/common/add_account_pp": {
                // creates the account, or adds this adapter to it when the password is right
                String id = query.getOrDefault("id", "");
                if (!Objects.equals(onetimeKeys.get(id), query.get("temp_key")) || query.getOrDefault("spw", "").isEmpty()) {
                    return ok("ret=PARAM NG");
                }
                onetimeKeys.remove(id);
                if (account == null) {
                    addAccount(id, query.get("spw"));
                } else if (!password) {
                    return ok("ret=ACCOUNT NG");
                }
                return ok("ret=OK,apw=" + accounts.get(id).adapterPassword);
            }
            case "/common/port_assign": {
                if (!password) {
                    return ok("ret=ACCOUNT NG");
                }
                String port = String.valueOf(nextPort++);
                account.ports.add(port);
                return ok("ret=OK,port=" + port);
            }
            case "/common/change_password_pp":
                if (!password) {
                    return ok("ret=ACCOUNT NG");
                }
                if (query.getOrDefault("new_pw", "").isEmpty()) {
                    return ok("ret=PARAM NG");
                }
                account.password = query.get("new_pw");
                return ok("ret=OK");
            case "/common/erase_device":
                if (!password) {
                    return ok("ret=ACCOUNT NG");
                }
                return ok(account.ports.remove(query.get("port")) ? "ret=OK" : "ret=NG");
            default:
                break;
        }
        Account owner = token != null ? accounts.get(token.accountId) : password || adapterPassword ? account : null;
        if (owner == null || !query.containsKey("port")) {
            return ok("ret=ACCOUNT NG");
        }
        List<AdapterStub.Unit> units = registered(owner, query.get("port"));
        if (units.isEmpty()) {
            return ok("ret=NG");
        }
        if (!units.get(0).answering()) {
            return new String[]{"503", ""};
        }
        Map<String, String> forwarded = new HashMap<>(query);
        forwarded.keySet().removeAll(List.of("id", "spw", "apw", "port", "lpw"));
        String body = units.get(0).answer(path, forwarded, client, true);
        return body == null ? new String[]{"404", ""} : ok(body);
    }

    /** The units polling this account with its adapter password on one of its ports (or on port). */
    private List<AdapterStub.Unit> registered(Account account, String port) {
        List<AdapterStub.Unit> units = new ArrayList<>();
        for (AdapterStub.Unit unit : adapter.units()) {
            if (unit.get("id").equals(account.id) && unit.get("pw").equals(account.adapterPassword) && "polling".equals(unit.get("method"))
                    && account.ports.contains(unit.get("port")) && (port == null || port.equals(unit.get("port")))) {
                units.add(unit);
            }
        }
        return units;
    }

    private static String[] ok(String body) {
        return new String[]{"200", body};
    }

    private String hex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            text.append(String.format("%02x", random.nextInt(256)));
        }
        return text.toString();
    }

    /** Starts the adapter units (args[0], default 3) and the cloud (port args[1], default any). */
    public static void main(String[] args) throws Exception {
        AdapterStub adapter = new AdapterStub(args.length > 0 ? Integer.parseInt(args[0]) : 3).start();
        CloudStub cloud = new CloudStub(adapter).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        AdapterStub.Unit demoUnit = cloud.demoUnit();
        System.out.println("adapter discovery: UDP 0.0.0.0:" + AdapterStub.DISCOVERY_PORT + " (probe to 127.255.255.255)");
        for (AdapterStub.Unit unit : adapter.units()) {
            System.out.println("unit \"" + unit.get("name") + "\": http://" + unit.host() + "/");
        }
        System.out.println("cloud: http://" + cloud.host() + "/ (account DEMO/12345678 holds \"" + demoUnit.get("name") + "\")");
        System.out.println("library settings: -Ddknetlib.broadcast=127.255.255.255 -Ddknetlib.server=" + cloud.host()
                + " -Ddknetlib.serverScheme=http");
        Thread.currentThread().join();
    }
}
