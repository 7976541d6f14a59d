package jp.co.peldarel.dknetlib.network;

/*
 * IpAddressField  --  an IP address, represented as a string
 */
public final class IpAddressField {
    String value = "";
    // valid when it has four dot-separated parts, each a number from 0 to 255
    public final boolean isValid() {
        // split drops trailing empty parts, so "1.2.3." has three parts and fails.
        String[] parts = value.split("\\.");
        if (parts.length == 4) {
            int i = 0;
            while (i < 4) {
                try {
                    int octet = Integer.parseInt(parts[i]);
                    if (octet >= 0 && 255 >= octet) {
                        i++;
                        continue;
                    }
                } catch (Exception ignored) { }
                return false;
            }
            return true;
        }
        return false;
    }
}
