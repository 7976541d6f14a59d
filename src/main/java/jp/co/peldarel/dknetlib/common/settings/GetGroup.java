package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.GroupSetting;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;
import jp.co.peldarel.dknetlib.info.RequestInfo;

/**
 * The <code>get_group</code> and <code>set_group</code> processors.
 */
public final class GetGroup extends AbstractRequestSender {

	/**
	 * Transfers response data to the HTTP response to this request.
	 */
	private GroupSetting body = new GroupSetting();

	/**
	 * Indicates setting or getting groups values.
	 */
	private boolean setMode = false;

	/**
	 * Saved from initial request.
	 */
	private RequestInfo session;

	/**
	 * Saved from initial request.
	 */
	private HashMap<String, String> group = new HashMap<String, String>();

	/**
	 * Can be used to get the current settings.
	 * @param request Contains, among other things necessary to build the request, the response callback.
	 */
	public final void start(RequestInfo session, ModeHolder request) {
		// Cleared here because a previous setGroup on this instance may have left it set; it
		// decides how the reply is handled.
		this.setMode = false;
		this.target = request.callback;
		this.session = session;
		this.send(session, "/common/get_group", request, this);
	}

    /**
	 * Handles the response.
	 */
	@Override
	public final void onResponse(String result) {
		HashMap<String, String> parms = this.parseParams(result);
		ResponseHandler hResult = new ResponseHandler();

		hResult.handleResponse(parms);
		// A set reply fills the body from the group values that were sent and reports through
		// onFailure; a get reply fills it from the reply and reports through onSuccess.
		if (this.setMode) {
			this.body.setValues(this.group);
			hResult.setCallback(this.body);
			this.target.onFailure(this.session, hResult);
		} else {
			this.body.setValues(parms);
			hResult.setCallback(this.body);
			this.target.onSuccess(this.session, hResult);
		}
	}

	/**
	 * Changes the settings.
	 * @param request Contains, among other things necessary to build the request, the response callback.
	 */
	public final void setGroup(RequestInfo session, ModeHolder request) {
		// The request fields are overwritten, so a second call before the reply arrives would
		// route that reply with the newer mode and callback.
		this.setMode = true;
		this.target = request.callback;
		this.session = session;

		this.group = request.result.getValues();
		this.sendPlain(session, "/common/set_group", request, this);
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
		// Error replies always fill the body from the error reply; only the callback method
		// depends on the mode.
		if (this.setMode) {
			this.target.onFailure(this.session, hResult);
		} else {
			this.target.onSuccess(this.session, hResult);
		}
	}

}
