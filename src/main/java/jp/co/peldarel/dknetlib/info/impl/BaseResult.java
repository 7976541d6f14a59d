/*
 * Abstract base for result objects under RequestInfo: name, headers, params and extras all default
 * to null, the key follows getName, and isValid reports false until a subclass overrides it.
 */
package jp.co.peldarel.dknetlib.info.impl;

import java.util.Map;

import jp.co.peldarel.dknetlib.info.RequestInfo;

public abstract class BaseResult implements RequestInfo {
    @Override
    public String getName() {
        return null;
    }

    @Override
    public Map getHeaders() {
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

    public boolean isValid() {
        return false;
    }
}
