/*
 * Bundles a request id with its result payload and outcome callback.
 */
package jp.co.peldarel.dknetlib.info;

public interface RequestHolder {
    int getId();

    Result getResult();

    ResponseCallback getCallback();
}
