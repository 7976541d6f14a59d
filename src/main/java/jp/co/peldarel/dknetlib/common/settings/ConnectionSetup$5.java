package jp.co.peldarel.dknetlib.common.settings;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

/**
 * The set-account result arrives through onFailure. An OK status there moves on to
 * sendRemoteMethod, handing it the caller's callback.
 */
final class ConnectionSetup$5 implements ResponseCallback {

	ConnectionSetup$5(ConnectionSetup setup) {

		outer = setup;
	}

	final ConnectionSetup outer;

	@Override
	public void onSuccess(RequestInfo session, ResponseEnvelope response) {
	}

	@Override
	public void onFailure(RequestInfo session, ResponseEnvelope response) {
		if (response.getStatus() == ResultCode.OK) {
			ConnectionSetup.sendRemoteMethod(outer, outer.context.getCallback());
			return;
		}
		outer.context.getCallback().onFailure(session, response);
	}
}
