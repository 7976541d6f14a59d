package jp.co.peldarel.dknetlib.common.settings;

import java.util.Map;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

/**
 * Callback for port assignment. On OK the returned port goes to account.note, sent as port by
 * requestSetAccount; any other status ends the chain at the caller.
 */
final class ConnectionSetup$4 implements ResponseCallback {

	ConnectionSetup$4(ConnectionSetup setup) {

		outer = setup;
	}

	final ConnectionSetup outer;

	@Override
	public void onSuccess(RequestInfo session, ResponseEnvelope response) {
		if (response.getStatus() == ResultCode.OK) {
			Map<String, String> returns = response.getResult().getValues();
			outer.account.note = returns.get("port");
			ConnectionSetup.requestSetAccount(outer);
			return;
		}
		outer.context.getCallback().onSuccess(session, response);
	}

	@Override
	public void onFailure(RequestInfo session, ResponseEnvelope response) {
	}

}
