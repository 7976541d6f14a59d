/*
 * Callback pair through which a request sender passes back a reply's text or an error message.
 */
package jp.co.peldarel.dknetlib.b.b.device;

/**
 * リクエスト構築クラスから呼び出される
 * インタフェース
 */
public interface DeviceListListener
{

    void onResponse(String response);

    void onError(String message);

}
