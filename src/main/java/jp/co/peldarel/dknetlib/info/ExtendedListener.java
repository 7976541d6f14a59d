/*
 * Extends ResponseCallback with a hook taking a request and an index range.
 */
package jp.co.peldarel.dknetlib.info;

public interface ExtendedListener extends ResponseCallback {
    void onExtended(RequestInfo requestInfo, IndexedRange indexer);
}
