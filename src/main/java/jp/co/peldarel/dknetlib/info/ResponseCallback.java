/*
 * Receives a request's outcome, with the request and its response envelope, as success or failure.
 */
package jp.co.peldarel.dknetlib.info;

public interface ResponseCallback {
    void onSuccess(RequestInfo requestInfo, ResponseEnvelope getInfoResponse);

    void onFailure(RequestInfo requestInfo, ResponseEnvelope getInfoResponse);
}
