/*
 * Uploads firmware files bundled in the app's assets to a device and reports progress on the way.
 * start reads "type", "adp_kind", "pv" and "ver" from the request's values, picks an asset folder
 * and a device path by adapter kind and type, and gathers matching files under the field names
 * "wlan", "app1" and "app2". sendRequest hands them to the client with this object as handler, so
 * onResponse or onError receive the outcome. Both results reach the listener through onFailure,
 * where FirmwareUpdater checks the status. start must run first, since it sets the listener,
 * session and request that the other methods use.
 */
package jp.co.peldarel.dknetlib.common.settings;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.FirmwareUpdateSetting;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ExtendedListener;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.Endpoint;
import jp.co.peldarel.dknetlib.info.impl.RequestLabel;

/**
 * Uploads firmware files from the app's assets to the device.
 */
public class FirmwareFetch extends AbstractRequestSender {
	/**
	 * Transfers response data to the HTTP response to this request.
	 */
	private FirmwareUpdateSetting body = new FirmwareUpdateSetting();

	/**
	 * Saved from initial request.
	 */
	private RequestInfo session;

	/**
	 * Saved from inital request.
	 */
	private ExtendedListener listener;

	/**
	 * The original request.
	 */
	private ModeHolder request;

	/**
	 * Saved from initial request.
	 */
	private HashMap<String, String> settings = new HashMap<String, String>();

	/**
	 * Firmware version from the request; selects the asset folder.
	 */
	private String version = "";

	/**
	 * Log tag.
	 */
	private static final String TAG = "l";

	/**
	 * Lists the asset folders and is passed on to the client for the upload.
	 */
	private Context context;

	public FirmwareFetch(Context context) {
		this.context = context;
	}


	/**
	 * Wraps the percentage in a PROGRESS Endpoint that carries the original request; needs start
	 * to have set listener, session and request.
	 */
	private void notifyProgress(int rate) {
		Endpoint range1 = new Endpoint(RequestLabel.PROGRESS, rate, this.request);
		this.listener.onExtended(this.session, range1);
	}

	/**
	 * Adds a header holding the device uuid with its dashes removed ("12-ab" becomes "12ab") and
	 * uploads the collected files to the built URL.
	 */
	private void sendRequest(Uri.Builder url,HashMap<String, String> files,RequestInfo session){
		if (this.listener != null) { notifyProgress(30); }
			DeviceSession sessionDevice = DeviceSession.getInstance();

			HashMap<String, String> m = new HashMap<String, String>();
			m.put("X-Peldarel-uuid", sessionDevice.uuid.replaceAll("-", ""));
	        this.client.requestApps(context,url,this,m,files,session);
	}

	/**
	 * Start the firmware upload running.
	 * @param session API session ID.
	 * @param request Holds the callback and the device parameters.
	 */
	public final void start(RequestInfo session, ModeHolder request) {
		// The callback must be an ExtendedListener, or this cast throws ClassCastException.
		this.listener = (ExtendedListener) request.callback;
		this.session = session;
		this.request = request;

		if (this.listener != null) {
			notifyProgress(10);
		}

		// A missing key yields null; adp_kind must be present, since a switch on a null String
		// throws NullPointerException.
		this.settings = request.result.getValues();
		String ver_type = this.settings.get("type");
		String adp_kind = this.settings.get("adp_kind");
		String pv = this.settings.get("pv");
		this.version = this.settings.get("ver");

		// Maps an upload field name to an asset path relative to the assets root.
		HashMap<String, String> files = new HashMap<>();
		if (this.listener != null) {
			notifyProgress(20);
		}

		// The authority comes from the session's Host header; each branch below sets the path.
		Uri.Builder builder=new Uri.Builder();
		builder.encodedAuthority(session.getHeaders().get("Host").toString());
		// An adp_kind outside "0" to "4" sends nothing, so the listener gets progress 20 and no
		// result.
		switch(adp_kind){
			case "0": //GainSpan
				// For example, pv "a" and ver "1.2" give the folder "GainSpan/PVA/1.2".
				String path = "GainSpan/PV" + pv.toUpperCase() + "/" + this.version;
				try{
					// Names match by substring; if two files match one key, the later one in the
					// listing wins.
					String[] list = this.context.getAssets().list(path);
					if (list.length > 0){
						for (String file : list){
							if (file.indexOf("WFW") != -1){
								files.put("wlan", path + "/" + file);
							}
							if (file.indexOf("app1") != -1){
								files.put("app1", path + "/" + file);
							}
							if (file.indexOf("app2") != -1){
								files.put("app2", path + "/" + file);
							}
						}
					}
					// The request goes out even when no file matched and the map is empty.
					builder.path("/gainspan/system/fwuploc");
					sendRequest(builder,files,session);
				}catch(IOException ex){
				}
				break;
			case "1": //STMicro wired
				// Only "aircon" uploads here; the heater types, like any other type, send nothing.
				switch(ver_type){
					case "aircon": //aircon
						path = "STMicroWired/"+this.version;
						try{
							String[] list = this.context.getAssets().list(path);
							if (list.length > 0){
								for (String file : list){
									if (file.indexOf("dkacstm-lan") != -1){
										files.put("app1",path+"/"+file);
									}
								}
							}
							builder.path("/dkac/system/fwupdate");
							sendRequest(builder,files,session);
						}catch(IOException ex){
						}
						break;
					case "Water Heater": //Water Heater
						break;
					case "Floor Heater": //Floor Heater
						break;
				}
				break;
			case "2": //STMicro wireless
				switch(ver_type){
					case "aircon": //aircon
						// Same as the wired case, but with its own folder and file pattern.
						path = "STMicroWireless/"+this.version;
						try{
							String[] list = this.context.getAssets().list(path);
							if (list.length > 0){
								for (String file : list){
									if (file.indexOf("dkacstm-wlan") != -1){
										files.put("app1",path+"/"+file);
									}
								}
							}
							builder.path("/dkac/system/fwupdate");
							sendRequest(builder,files,session);
						}catch(IOException ex){
						}
						break;
					case "Water Heater": //Water Heater
						break;
					case "Floor Heater": //Floor Heater
						break;
				}
				break;
			case "3": //Marvell
				switch(ver_type){
					// "common_adp" falls through and shares the aircon folder and path.
					case "common_adp": //for common adapter
					case "aircon": //aircon
						path = "MarvellWireless/"+this.version;
						try{
							String[] list = this.context.getAssets().list(path);
							new StringBuilder("File size : ").append(list.length);
							if (list.length > 0){
								for (String file : list){
									if (file.indexOf("DKWL3G_OTA") != -1){
										files.put("app1",path+"/"+file);
									}
								}
							}
							builder.path("/common/system/fwupdate");
							sendRequest(builder,files,session);
						}catch(IOException ex){
						}
						break;
					case "Water Heater": //Water Heater
						break;
					case "Floor Heater": //Floor Heater
						break;
				}
				break;
			case "4": //Realtek
				switch(ver_type){
					case "common_adp": //for common adapter
					case "aircon": //aircon
					// "GPF" shares the Realtek folder and path with the cases above it.
					case "GPF":
						path = "RealtekWireless/"+this.version;
						try{
							String[] list = this.context.getAssets().list(path);
							new StringBuilder("File size : ").append(list.length);
							if (list.length > 0){
								for (String file : list){
									if (file.indexOf("DKWL4G_OTA") != -1){
										files.put("app1",path+"/"+file);
									}
								}
							}
							builder.path("/common/system/fwupdate");
							sendRequest(builder,files,session);
						}catch(IOException ex){
						}
						break;
					case "Water Heater": //Water Heater
						break;
					case "Floor Heater": //Floor Heater
						break;

				}
				break;
		}
   	}

	/**
	 * Handles the response.
	 */
	@Override
	public final void onResponse(String result) {
		// Progress 90 is reported before the result; FirmwareUpdater follows with 100 or a reboot
		// step.
		notifyProgress(90);
		HashMap<String, String> parms = this.parseParams(result);
		ResponseHandler hResult = new ResponseHandler();
		hResult.handleResponse(parms);
        // The body carries the settings sent in the request, not the reply; onError uses the
        // reply's parameters instead.
        this.body.setValues(this.settings);
        hResult.setCallback(this.body);
		this.listener.onFailure(this.session, hResult);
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
		this.listener.onFailure(this.session, hResult);
	}

}
