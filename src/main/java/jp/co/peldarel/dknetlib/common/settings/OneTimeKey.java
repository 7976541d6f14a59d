package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.convert.SettingStore;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;
import jp.co.peldarel.dknetlib.info.RequestInfo;

/**
 * From the device gets the data we use to create one-time keys.
 * Path:
 *   /common/create_onetime_key_ex
 */
public final class OneTimeKey extends AbstractRequestSender {

	/**
	 * Saved from initial request.
	 */
	private RequestInfo session;

    /**
	 * Sends off the request.
	 * @param request Contains, among other things necessary to build the request, the response callback.
	 */
	public final void start(RequestInfo session, ModeHolder request) {
		this.target = request.callback;
		this.session = session;
        this.send(session, "/common/create_onetime_key_ex", request, this);
    }

    /**
	 * Handles the response.
	 */
	@Override
	public final void onResponse(String result) {
		HashMap<String, String> parms = this.parseParams(result);
		ResponseHandler hResult = new ResponseHandler();
		hResult.handleResponse(parms);

		// A fresh store per reply, so nothing carries over between calls on this instance.
		SettingStore body = new SettingStore();
		body.setValues(parms);
		hResult.setCallback(body);
		this.target.onSuccess(this.session, hResult);
	}

	/**
	 * Handles error responses.
	 */
	@Override
	public final void onError(String error) {
		HashMap<String, String> parms = this.parseParams(error);
		ResponseHandler hResult = new ResponseHandler();

		hResult.handleResponse(parms);
		// The error path sets no body on hResult, so the callback receives only the status.
		this.target.onSuccess(this.session, hResult);
	}

}
