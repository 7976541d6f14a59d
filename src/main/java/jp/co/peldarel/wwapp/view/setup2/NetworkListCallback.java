/*
 * Turns the scan results into WifiNetworkItemView rows once the WIFI_SCAN_RESULT request sent by
 * ScanResultTask succeeds. The work is posted to MainActivity.uiHandler, where it rebuilds
 * fragment.networkItems from the unit's DKNetNetworkInfo values, which hold a count under "cnt"
 * and numbered keys for each network. It marks the row whose SSID equals the fragment's SSID
 * field, then sets listLoaded and redraws, which lets the fragment's next area respond. On failure
 * nothing happens, so listLoaded stays false.
 */
package jp.co.peldarel.wwapp.view.setup2;

import ao.peldarel.remoapp.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

final class NetworkListCallback implements ResponseCallback
{

    final WifiSettingFragment2 fragment;

    NetworkListCallback(WifiSettingFragment2 wifisettingfragment2)
    {
        fragment = wifisettingfragment2;
    }

    @Override
    public final void onSuccess(RequestInfo request, ResponseEnvelope response)
    {
        MainActivity.uiHandler.post(new Runnable() {

            @Override
            public final void run()
            {
                // Cleared first so that a repeated scan replaces the old rows instead of appending
                // to them.
                fragment.networkItems.clear();
                int count;
                try
                {
                    // A missing listener or "cnt" entry, or a non-numeric count, leaves count at 0
                    // and produces an empty list; Integer.parseInt also throws
                    // NumberFormatException for null.
                    count = Integer.parseInt((String)DeviceSession.getListenerRegistry().findListener(fragment.unit, MessageType.DKNetNetworkInfo).getValues().get("cnt"));
                }
                catch (NumberFormatException numberformatexception)
                {
                    count = 0;
                }
                catch (NullPointerException nullpointerexception)
                {
                    count = 0;
                }
                // Entries are numbered from 1, so with cnt "3" the loop reads ssid1/sec1/radio1
                // through ssid3/sec3/radio3.
                for(int i = 1; i <= count; i++)
                {
                    int level;
                    String ssid = "";
                    String security;
                    try
                    {
                        ssid = (String)DeviceSession.getListenerRegistry().findListener(fragment.unit, MessageType.DKNetNetworkInfo).getValues().get((new StringBuilder("ssid")).append(i).toString());
                        security = (String)DeviceSession.getListenerRegistry().findListener(fragment.unit, MessageType.DKNetNetworkInfo).getValues().get((new StringBuilder("sec")).append(i).toString());
                        try
                        {
                            // A missing or non-numeric radio value falls back to -100 and keeps
                            // the SSID and security already read.
                            level = Integer.parseInt((String)DeviceSession.getListenerRegistry().findListener(fragment.unit, MessageType.DKNetNetworkInfo).getValues().get((new StringBuilder("radio")).append(i).toString()));
                        }
                        catch (NumberFormatException numberformatexception1)
                        {
                            level = -100;
                        }
                        catch (NullPointerException nullpointerexception2)
                        {
                            level = -100;
                        }
                    }
                    catch (NullPointerException nullpointerexception1)
                    {
                        // Without readable entries the signal level is not read either
                        security = "";
                        level = -100;
                    }
                    try
                    {
                        // SSIDs arrive URL-encoded, so "Home%20Net" and "Home+Net" both become
                        // "Home Net"; UTF-8 is always supported, so the catch is not reached.
                        ssid = URLDecoder.decode(ssid, "UTF-8");
                    }
                    catch (UnsupportedEncodingException unsupportedencodingexception) { }
                    // The field was filled by ScanResultTask before this request was sent; a match
                    // on the second entry sets selectedIndex to "2", and with no match it keeps
                    // its earlier value.
                    if(fragment.ssidText.getText().toString().equals(ssid))
                    {
                        fragment.selectedIndex = String.valueOf(i);
                    }
                    WifiNetworkItemView item = new WifiNetworkItemView(fragment.inflater, ssid, security, level, String.valueOf(i), fragment.unit, fragment.activity);
                    fragment.networkItems.add(item);
                }

                fragment.listLoaded = true;
                fragment.refreshList();
            }

        });
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response)
    {
    }
}
