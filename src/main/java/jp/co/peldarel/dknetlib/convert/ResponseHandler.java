/*
 * Copies the ret entry of a response status map into the inherited status, and stores a result
 * callback.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.StatusHolder;

/**
 * レスポンスを解析する
 *
 */
public final class ResponseHandler extends StatusHolder {

	/**
	 * 処理結果をチェックしてステータスをセットする
	 * @param status
	 */
	public final void handleResponse(HashMap<String, String> status) {
		
		// A null map, or a missing or empty ret, leaves the status unchanged.
		if (status == null || status.containsKey("ret") == false) {
			return;
		}
		
		String ret = status.get("ret");
		if (ret.isEmpty()) {
			return;
		}
		
		super.setStatus(ret);
	}

	/**
	 * コールバックをセットする
	 * @param callback
	 */
	public final void setCallback(Result callback) {

		result = callback;
	}
}
