package jp.co.peldarel.dknetlib.common.settings;

import java.util.Map;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

/**
 * Callback for add account. On OK the returned apw replaces account.contact, which
 * requestSetAccount later sends as pw, and then requestPort runs.
 */
final class ConnectionSetup$3 implements ResponseCallback {

	ConnectionSetup$3(ConnectionSetup setup) {

		outer = setup;
	}

	final ConnectionSetup outer;

	@Override
	public void onSuccess(RequestInfo session, ResponseEnvelope response) {
		if (response.getStatus() == ResultCode.OK) {
			new StringBuilder("Result : ").append(response.getStatus());
			Map<String, String> returns = response.getResult().getValues();
			outer.account.contact = (String) returns.get("apw");
			ConnectionSetup.requestPort(outer);
			return;
		}
		outer.context.getCallback().onSuccess(session, response);
	}

	@Override
	public void onFailure(RequestInfo session, ResponseEnvelope response) {
	}

}
