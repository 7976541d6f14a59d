/*
 * Chooses the server host from a region code and keeps one "sha256/" string in a public set.
 */
package jp.co.peldarel.dknetlib;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class ServerEndpoint {
    public static final Set<String> pinnedHashes = new HashSet<>(Arrays.asList("sha256/IQBnNBEiFuhj+8x6X8XLgh01V9Ic5/V3IRQLNFFc7v4="));

    public static String getHost() {
        String host;
        // The region is fixed, so the switch always takes the shared "th"/"tw" branch.
        String region = "th";

        switch (region) {
            case "jp":
                host = "service-a.example";
                break;

            case "eu":
                host = "service-b.example";
                break;

            case "th":
                // fall through
            case "tw":
                host = "service-c.example";
                break;

            default:
                host = "delta.example";
                break;
        }

        // A "dknetlib.server" setting (host[:port]) takes the place of the host above.
        return System.getProperty("dknetlib.server", host);
    }
}
