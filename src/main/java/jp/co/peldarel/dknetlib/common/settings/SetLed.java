package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.LedSetting;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;
import jp.co.peldarel.dknetlib.info.RequestInfo;

/**
 * Sends a new LED setting to the device and processes the response.
 * Path:
 *   /common/set_led
 */
public final class SetLed extends AbstractRequestSender {

	/**
	 * Transfers response data to the HTTP response to this request.
	 */
	private LedSetting body = new LedSetting();

	/**
	 * Saved from initial request.
	 */
	private RequestInfo session;

	/**
	 * Saved from initial request.
	 */
	private HashMap<String, String> settings = new HashMap<String, String>();

	/**
	 * Sends off the request.
	 * @param request Contains, among other things necessary to build the request, the response callback.
	 */
	public final void start(RequestInfo session, ModeHolder request) {
		// The callback, session and sent parameters are kept in fields because the reply arrives
		// later through onResponse or onError on this instance.
		this.target = request.callback;
		this.session = session;
		this.settings = request.result.getValues();
		this.sendPlain(session, "/common/set_led", request, this);
	}

	/**
	 * Handles the response.
	 */
	@Override
	public final void onResponse(String result) {
		HashMap<String, String> parms = this.parseParams(result);
		ResponseHandler hResult = new ResponseHandler();
		hResult.handleResponse(parms);
		// The body is filled from the values that were sent, not from the reply; the reply only
		// sets the status held by hResult.
		this.body.setValues(this.settings);
		hResult.setCallback(this.body);
		// This set request reports through onFailure for a normal reply too; callers tell outcomes
		// apart by the status in hResult.
		this.target.onFailure(this.session, hResult);
	}

	/**
	 * Handles error responses.
	 */
	@Override
	public final void onError(String error) {
		HashMap<String, String> parms = this.parseParams(error);
		ResponseHandler hResult = new ResponseHandler();

		hResult.handleResponse(parms);
		// On error the body is filled from the error reply instead of the sent values.
		this.body.setValues(parms);
		hResult.setCallback(this.body);
		this.target.onFailure(this.session, hResult);
	}

}
