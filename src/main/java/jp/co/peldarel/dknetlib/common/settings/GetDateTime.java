package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.FluidSetting;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;
import jp.co.peldarel.dknetlib.info.RequestInfo;

/**
 * Gets the current date and time from the device.
 * Path:
 *   /common/get_datetime
 */
public final class GetDateTime extends AbstractRequestSender {

	/**
	 * Saved from initial request.
	 */
	private RequestInfo session;

	/**
	 * Transfers response data to the HTTP response to this request.
	 */
	private FluidSetting body = new FluidSetting();

    /**
	 * Sends off the request.
	 * @param request Contains, among other things necessary to build the request, the response callback.
	 */
    public final void start(RequestInfo session, ModeHolder request) {
		// Kept in fields for use when the reply arrives through onResponse or onError.
		this.target = request.callback;
		this.session = session;
        this.send(session, "/common/get_datetime", request, this);
    }

    /**
	 * Handles the response.
	 */
	@Override
	public final void onResponse(String result) {
		HashMap<String, String> parms = this.parseParams(result);
		ResponseHandler hResult = new ResponseHandler();
		hResult.handleResponse(parms);
		// The same body instance is parsed again on each reply.
		this.body.setValues(parms);
		hResult.setCallback(this.body);
		// This get request reports through onSuccess; the status in hResult marks an error reply.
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
		this.body.setValues(parms);
		hResult.setCallback(this.body);
		// Error replies also go to onSuccess, parsed into the same body.
		this.target.onSuccess(this.session, hResult);
	}

}
