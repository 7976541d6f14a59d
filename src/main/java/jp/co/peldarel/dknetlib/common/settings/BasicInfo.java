package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.UnknownSettingA;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

/**
 * Performs a request for basic device information.
 * Path:
 *   /common/basic_info
 */
public final class BasicInfo extends AbstractRequestSender {

	/**
	 * Saved from initial request.
	 */
	private RequestInfo session;

	/**
	 * Transfers response data to the HTTP response to this request.
	 */
	private UnknownSettingA body = new UnknownSettingA();

    /**
     * Marks the response body as basic info.
     */
    public BasicInfo() {
    	super();
    	// The body is tagged once here, so every result from this instance carries the basic-info
    	// message type.
    	this.body.setSettingType(MessageType.DKBasicInfo);
    }

	/**
	 * Sends off the request.
	 * @param request Contains, among other things necessary to build the request, the response callback.
	 */
    public final void start(RequestInfo session, ModeHolder request) {
    	this.target = request.callback;
		this.session = session;
        this.send(session, "/common/basic_info", request, this);
    }

    /**
	 * Handles the response; the region defaults to "jp" and is lower-cased.
	 */
    @Override
    public final void onResponse(String result) {
    	HashMap<String, String> parms = this.parseParams(result);
    	// Normalised before handleResponse and parse so both see the same region, e.g. "JP"
    	// becomes "jp" and a reply with no "reg" gets "jp".
    	if(parms.containsKey("reg")){
    		parms.put("reg",parms.get("reg").toString().toLowerCase());
    	}else{
    		parms.put("reg","jp");
    	}

    	ResponseHandler hResult = new ResponseHandler();
		hResult.handleResponse(parms);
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
		// Error replies also go to onSuccess, without the region defaulting applied above.
		this.target.onSuccess(this.session, hResult);
	}

}
