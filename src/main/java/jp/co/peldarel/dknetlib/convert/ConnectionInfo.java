/*
 * Wraps a string map of connection fields and reads or writes its id, port, apw and lpw entries by
 * key. The map passed to the constructor is stored as is, not copied, so the setters change the
 * caller's map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class ConnectionInfo {
    public HashMap<String, String> values;

    public ConnectionInfo(HashMap<String, String> values) {
        this.values = values;
    }

    public final String getId() {
        return this.values.get("id");
    }

    public final void setId(String id) {
        this.values.put("id", id);
    }

    public final String getPort() {
        return this.values.get("port");
    }

    public final void setPort(String port) {
        this.values.put("port", port);
    }

    public final void setApw(String apw) {
        this.values.put("apw", apw);
    }

    public final void setLpw(String lpw) {
        this.values.put("lpw", lpw);
    }
}
