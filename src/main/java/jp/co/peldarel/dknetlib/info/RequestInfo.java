/*
 * Exposes a request's name and its header, parameter and extra maps.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.Map;

public interface RequestInfo {
    String getName();

    Map getHeaders();

    Map getParams();

    Map getExtras();
}
