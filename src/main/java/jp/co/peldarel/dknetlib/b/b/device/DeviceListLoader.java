/*
 * Requests the device list and builds device objects from the reply. requestDeviceList sends the
 * request through the inherited send with this object as listener. onResponse splits the reply
 * into comma-separated key=value entries and splits the device entry into slash-separated records
 * of colon-separated fields. From each record it builds a DeviceConnection, a DeviceNode and an
 * Aircon DeviceEndpoint, reports the node alone through onReceive and adds it to a running
 * ItemResult. That result goes to onComplete once all entries are read, while onError reports NG
 * through onComplete only.
 */
package jp.co.peldarel.dknetlib.b.b.device;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;
import jp.co.peldarel.dknetlib.info.impl.ItemResult;
import jp.co.peldarel.dknetlib.info.impl.Language;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.net.convert.AdapterMode;
import jp.co.peldarel.dknetlib.convert.DeviceConnection;
import jp.co.peldarel.dknetlib.convert.DeviceDescriptor;
import jp.co.peldarel.dknetlib.convert.DeviceEndpoint;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.NodeInfo;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.convert.ServerNode;
import jp.co.peldarel.dknetlib.convert.Version;
import jp.co.peldarel.dknetlib.convert.WirelessType;

/**
 * デバイスの一覧を取得するリクエストを作成及び
 * ネットワークレイヤに送信します。
 * また、レスポンスを受領し実オブジェクトを構築します。
 */
public final class DeviceListLoader extends AbstractRequestSender
{

    /**
     * Supplies the Host header used as each device's address, and is the target of the list
     * request.
     */
    public ServerNode session;
    /**
     * May be null; each notification below is skipped when it is.
     */
    public EventListener listener;

    /**
     * Copied into every device's connection info as "id", with servicePassword as "spw".
     */
    private String userId = "";
    private String servicePassword = "";

    public DeviceListLoader(ServerNode session, EventListener listener)
    {
        this.session = session;
        this.listener = listener;
    }

    public final void requestDeviceList()
    {
        // Passes null where the builders pass a holder; this call is given the session instead of
        // a RequestInfo.
        super.send(this.session, "/common/device_list", null, this);
    }

    /**
     * デバイスリストレスポンスの受領
     */
    @Override
    public final void onResponse(final String response)
    {
        String[] todarray;
        String[] splits;
        ItemResult item = new ItemResult();
        
        try
        {
            // E.g. "ret=OK,device=r1/r2" gives the entries "ret=OK" and "device=r1/r2", and the
            // device value then splits into two records.
            String[] args = response.split(",");
            for (int i=0;i<args.length;i++)
            {
                // Limit -1 keeps a trailing empty value, so "device=" yields {"device", ""}. An
                // entry named ret or device must contain "=", or index 1 is out of range.
                todarray = args[i].split("=", -1);
                if (todarray[0].equals("ret"))
                {
                    item.result = ResultCode.fromString(todarray[1]);
                }
                if (todarray[0].equals("ip"))
                {
                }
                if (todarray[0].equals("device"))
                {
                    // An empty device list is skipped, so the loop ends with no nodes and
                    // onComplete still reports the ret result.
                    if (todarray[1].equals(""))
                        continue;
                    splits = todarray[1].split("/");
                    for (int j=0;j<splits.length;j++)
                    {
                        // This reuses todarray for the record's fields; each record must have at
                        // least 16 colon-separated fields, since indexes 0 to 15 are read. Limit
                        // -1 keeps empty trailing fields so the indexes stay aligned.
                        todarray = splits[j].split(":", -1);
                        
                        final Region rgcode = Region.fromCode(todarray[11]);
                        final DeviceType model = DeviceType.fromString(todarray[3]);
                        final Language language = Language.None;
                        final WirelessType wireless = WirelessType.fromCode(todarray[15]);
                        final Version version = new Version(todarray[4]);
                        
                        HashMap<String, String> feedMap = new HashMap<String, String>();
                        feedMap.put("id", this.userId);
                        feedMap.put("spw", this.servicePassword);
                        feedMap.put("port", todarray[0]);

                        DeviceDescriptor descriptor = new DeviceDescriptor(
                                this.session.getHeaders().get("Host").toString()
                                , EndpointType.Adapter
                                , Brand.Peldarel
                                , model
                                , language
                                );

                        DeviceConnection dvcInfo = new DeviceConnection(
                                descriptor
                                , version
                                , rgcode
                                , wireless
                                , AdapterMode.Remote
                                , true);
                        
                        dvcInfo.loadConnectionInfo(feedMap);

                        // Only the exact value "1" counts as connected.
                        dvcInfo.connected = todarray[14].equals("1");

                        DeviceNode node = new DeviceNode(dvcInfo, Brand.Peldarel);

                        int position1;
                        try
                        {
                            // A non-numeric field falls back to 0, e.g. "abc" gives 0; the same
                            // fallback applies to position2 and isIcon below.
                            position1 = Integer.parseInt(todarray[7]);
                        }
                        catch (NumberFormatException e)
                        {
                            this.getClass().getSimpleName();
                            position1 = 0;
                        }
                        int position2;
                        try
                        {
                            position2 = Integer.parseInt(todarray[9]);
                        }
                        catch (NumberFormatException e)
                        {
                            this.getClass().getSimpleName();
                            position2 = 0;
                        }
                        int isIcon;
                        try
                        {
                            isIcon = Integer.parseInt(todarray[6]);
                        }
                        catch (NumberFormatException e)
                        {
                            this.getClass().getSimpleName();
                            isIcon = 0;
                        }
                        String deviceName;
                        try
                        {
                            // Percent-encoded names are decoded, e.g. "Living%20Room" becomes
                            // "Living Room"; an unsupported encoding leaves the name empty.
                            deviceName = URLDecoder.decode(todarray[8], "UTF-8");
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            this.getClass().getSimpleName();
                            deviceName = "";
                        }
                        NodeInfo nodeInfo = new NodeInfo("",position1,deviceName,position2,"","",isIcon);

                        DeviceEndpoint epnt = new DeviceEndpoint(node, DeviceType.Aircon, dvcInfo.address.subtype, nodeInfo);

                        node.addEndpoint(epnt);

                        // Each node is also wrapped in its own OK result, so listeners see devices
                        // one at a time before the full list arrives in onComplete.
                        final ItemResult dvcitem = new ItemResult();
                        dvcitem.result = ResultCode.OK;

                        dvcitem.addItem(node);
                        
                        item.addItem(node);

                        if (this.listener != null)
                        {
                            this.listener.onReceive(dvcitem);
                        }
                    }
                }
            }
            if(this.listener != null){
                // Not reached if a PatternSyntaxException is thrown above, since the catch block
                // ends the method without notifying.
                this.listener.onComplete(item);
            }
        }
        catch (PatternSyntaxException e)
        {
        }
    }

    @Override
    public final void onError(final String message)
    {
        ItemResult item = new ItemResult();
        // An error produces an empty NG result, with no onReceive call first.
        item.result = ResultCode.NG;
        if(listener != null){
            this.listener.onComplete(item);
        }
    }

}
