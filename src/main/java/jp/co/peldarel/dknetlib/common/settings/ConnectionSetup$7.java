package jp.co.peldarel.dknetlib.common.settings;

import java.util.Map;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

/**
 * Callback for getPassword. On OK the returned spw becomes account.endDate, which both next steps
 * send. flag chooses requestPort for connect or requestErase for connectHomeOnly.
 */
final class ConnectionSetup$7 implements ResponseCallback {

	ConnectionSetup$7(ConnectionSetup setup, boolean flag) {

		outer = setup;
		this.flag = flag;
	}

	final ConnectionSetup outer;
	final boolean flag;

	@Override
	public void onSuccess(RequestInfo session, ResponseEnvelope response) {
		if (response.getStatus() == ResultCode.OK) {
			Map<String, String> returns = response.getResult().getValues();
			outer.account.endDate = returns.get("spw");
			if (flag) {
				ConnectionSetup.requestPort(outer);
				return;
			}
			ConnectionSetup.requestErase(outer);
			return;
		}
		outer.context.getCallback().onSuccess(session, response);
	}

	@Override
	public void onFailure(RequestInfo session, ResponseEnvelope response) {
	}

}
