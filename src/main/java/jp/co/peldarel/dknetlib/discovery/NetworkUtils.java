package jp.co.peldarel.dknetlib.discovery;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkUtils {
    private static String ANYADDR = "255.255.255.255";

    public static final class InterfaceInfo {
        String address;
        String broadcast;
        String name;
        String netmask;

        public InterfaceInfo(String name, String address, String netmask, String broadcast) {
            this.name = name;
            this.address = address;
            this.netmask = netmask;
            this.broadcast = broadcast;
        }
    }

    static int ipToInt(String ipAddr) {
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)").matcher(ipAddr);
        matcher.find();
        return (Integer.parseInt(matcher.group(4)) & 255) | (Integer.parseInt(matcher.group(1)) & 255) << 24 | (Integer.parseInt(matcher.group(2)) & 255) << 16 | (Integer.parseInt(matcher.group(3)) & 255) << 8;
    }

    static ArrayList<InterfaceInfo> getInterfaces() {
        ArrayList<InterfaceInfo> ifs = null;
        try {
            ifs = new ArrayList<>();
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                InterfaceInfo info = createInterfaceInfo(networkInterface.getDisplayName(), networkInterface);
                if (info != null) {
                    ifs.add(info);
                }
            }
        } catch (SocketException e) {
            if (ifs.isEmpty()) {
                ifs.clear();
                ifs.add(new InterfaceInfo("wlan", ANYADDR, ANYADDR, ANYADDR));
            }
        }
        return ifs;
    }

    /**
     * Returns null for interfaces with no addresses, which getInterfaces skips.
     */
    private static InterfaceInfo createInterfaceInfo(String displayName, NetworkInterface networkInterface) {
        List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
        if (interfaceAddresses == null || interfaceAddresses.isEmpty()) {
            return null;
        }
        Iterator<InterfaceAddress> it = interfaceAddresses.iterator();
        InterfaceAddress selected2 = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            InterfaceAddress selected = it.next();
            InetAddress inetAddress = selected.getAddress();
            // Takes the first address that is neither IPv6 nor loopback.
            if (!(inetAddress instanceof Inet6Address) && !inetAddress.isLoopbackAddress()) {
                selected2 = selected;
                break;
            }
        }
        // The broadcast is read before the fallback below, so when no such address exists, or it
        // has no broadcast, the caught NullPointerException leaves 255.255.255.255.
        String broadcast = ANYADDR;
        try {
            broadcast = selected2.getBroadcast().getHostAddress();
        } catch (NullPointerException e) {
        }

        // Without a suitable address the first listed one is reported, which may be IPv6 or
        // loopback.
        if (selected2 == null) {
            selected2 = interfaceAddresses.get(0);
        }
        return new InterfaceInfo(displayName, selected2.getAddress().getHostAddress(), null, broadcast);
    }
}
