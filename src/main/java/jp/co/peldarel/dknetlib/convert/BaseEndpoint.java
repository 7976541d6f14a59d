/*
 * Describes one device endpoint as a payload: a name, connection parameters read from its
 * DeviceConnection, a fixed set of tag strings and an attached setting store. getParams goes
 * through connection to its ConnectionInfo map, so both connection and its connectionInfo must be
 * set before the call. getExtras depends on nodeType being set.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.impl.BasePayload;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;

public class BaseEndpoint extends BasePayload {
    public jp.co.peldarel.dknetlib.info.impl.Language subtype;
    String name;
    jp.co.peldarel.dknetlib.info.impl.DeviceType nodeType;

    protected UnknownSettingA unknownSetting;
    DeviceNode detail;
    DeviceConnection connection;
    public NodeInfo node;

    public BaseEndpoint() {
        super();
        name = "";
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Map getParams() {
        // Returns the same map object that ConnectionInfo holds, so entries the caller adds or
        // changes show up in that ConnectionInfo.
        return connection.connectionInfo.values;
    }

    @Override
    public final Map getExtras() {
        // A new map is built on each call; node_type and protocol_type are constant, and
        // device_type needs nodeType set or toString throws NullPointerException.
        Map params = new HashMap<String, String>();

        params.put("node_type", EndpointType.Device.toString());
        params.put("protocol_type", Brand.Peldarel.toString());
        params.put("device_type", nodeType.toString());

        // A null subtype is replaced by Language.None and kept in the field, so this getter also
        // changes state.
        if (subtype == null) {
            subtype = jp.co.peldarel.dknetlib.info.impl.Language.None;
        }
        params.put("subtype", subtype.toString());
        return params;
    }

    public final SettingStore getSettingStore() {
        return unknownSetting;
    }
}
