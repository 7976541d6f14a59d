package jp.co.peldarel.dknetlib.common.settings;

import java.util.Map;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

/**
 * Callback for the one-time key. On OK it keeps the returned key in tempKey and continues with
 * requestAddAccount; any other status goes to the caller's onSuccess.
 */
final class ConnectionSetup$2 implements ResponseCallback {

	ConnectionSetup$2(ConnectionSetup setup) {

		outer = setup;
	}

	final ConnectionSetup outer;

	@Override
	public void onSuccess(RequestInfo session, ResponseEnvelope response) {
		if (response.getStatus() == ResultCode.OK) {
			new StringBuilder("Result : ").append(response.getStatus());
			Map<String, String> returns = response.getResult().getValues();
			outer.tempKey = (String) returns.get("key");
			ConnectionSetup.requestAddAccount(outer);
			return;
		}
		outer.context.getCallback().onSuccess(session, response);
	}

	@Override
	public void onFailure(RequestInfo session, ResponseEnvelope response) {
	}

}
