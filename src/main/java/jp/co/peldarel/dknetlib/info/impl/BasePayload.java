package jp.co.peldarel.dknetlib.info.impl;

import java.util.Map;

import jp.co.peldarel.dknetlib.info.RequestInfo;

public abstract class BasePayload implements RequestInfo {
    @Override
    public String getName() {
        return null;
    }

    /**
     * Final, so every subclass reports null headers. The other methods return null unless
     * overridden.
     */
    @Override
    public final Map getHeaders() {
        return null;
    }

    @Override
    public Map getParams() {
        return null;
    }

    @Override
    public Map getExtras() {
        return null;
    }

    // Registry key: the object's name, "dknd_..." for nodes and "dkdev_..." for endpoints.
    public String getKey() {
        return getName();
    }
}
