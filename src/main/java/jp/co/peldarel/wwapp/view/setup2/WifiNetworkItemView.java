/*
 * Builds one row of a Wi-Fi network list for a device, showing the SSID and a signal icon. Tapping
 * the row fills a NetworkInfo request with the row's index under "idx", the SSID with the key and
 * security from the device's current network info, the current IP settings, and a disabled proxy.
 * That request goes to a WifiPasswordFragment along with the SSID, index, device and security
 * flag, and the fragment is shown with back navigation. removeFromParent detaches the row from its
 * container.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.network.NetworkInfo;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class WifiNetworkItemView implements View.OnClickListener {
   /**
    * Inflated without a parent; removeFromParent detaches it from whatever container holds it.
    */
   LinearLayout itemView;
   private MainActivity activity;
   private DeviceNode device;
   private String index;
   private String securityFlag;
   private NetworkInfo settingsRequest;
   private TextView ssidText;
   private String ssid = "";

   public WifiNetworkItemView(LayoutInflater inflater, String ssid, String securityFlag, int signalLevel, String index, DeviceNode device, MainActivity activity) {
      this.itemView = (LinearLayout)inflater.inflate(2131361933, (ViewGroup)null);
      this.itemView.setOnClickListener(this);
      // Touch feedback swaps between two background colours, and returning false lets the row's
      // click listener run.
      this.itemView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View touched, MotionEvent event) {
            if(!ControlUtils.isTouchInside(event, touched)) {
               WifiNetworkItemView.this.itemView.setBackgroundColor(WifiNetworkItemView.this.activity.getResources().getColor(2131034370));
            }

            if(event.getAction() == 3) {
               WifiNetworkItemView.this.itemView.setBackgroundColor(WifiNetworkItemView.this.activity.getResources().getColor(2131034370));
            }

            if(event.getAction() == 0) {
               WifiNetworkItemView.this.itemView.setBackgroundColor(WifiNetworkItemView.this.activity.getResources().getColor(2131034496));
            }

            if(event.getAction() == 1) {
               WifiNetworkItemView.this.itemView.setBackgroundColor(WifiNetworkItemView.this.activity.getResources().getColor(2131034370));
            }

            return false;
         }
      });
      this.ssidText = (TextView)this.itemView.findViewById(2131231348);
      this.ssid = ssid;
      this.ssidText.setText(ssid);
      this.index = index;
      this.device = device;
      this.activity = activity;
      this.securityFlag = securityFlag;
      ((ImageView)this.itemView.findViewById(2131231334)).setImageResource(this.getSignalImageId(signalLevel, securityFlag));
   }

   // Signal icon by strength, with a separate variant when the security flag is "1"
   private int getSignalImageId(int signalLevel, String securityFlag) {
      int imageId;
      // A level of -70 fails the first test and passes the second, so it gets the middle icon; -90
      // falls to the weakest pair. Exactly -65 or -80 goes to the higher band.
      if(signalLevel >= -65) {
         // Any flag other than "1", including "0", uses the other icon; the flag must not be null,
         // since equals is called on it.
         if(securityFlag.equals("1")) {
            imageId = 2131166406;
         } else {
            imageId = 2131166405;
         }
      } else if(signalLevel >= -80) {
         if(securityFlag.equals("1")) {
            imageId = 2131166404;
         } else {
            imageId = 2131166403;
         }
      } else if(securityFlag.equals("1")) {
         imageId = 2131166402;
      } else {
         imageId = 2131166401;
      }

      return imageId;
   }

   @Override
   public final void onClick(View clicked) {
      // Only clicks on the row itself act, and the constructor registers this listener only on the
      // row.
      if(clicked == this.itemView) {
         // Each click builds a fresh request and replaces the previous one.
         this.settingsRequest = new NetworkInfo();
         HashMap values = new HashMap();
         values.put("idx", this.index);
         this.settingsRequest.setValues(values);
         // Current values come from the listener registered for this device's DKNetNetworkInfo
         // message, which must exist, since getValues is called on it with no check.
         HashMap currentInfo = DeviceSession.getListenerRegistry().findListener(this.device, MessageType.DKNetNetworkInfo).getValues();
         HashMap wifi = new HashMap();
         wifi.put("ssid", this.ssidText.getText().toString());
         String key = "";

         try {
            // The stored key is URL-decoded as UTF-8; if that encoding is unsupported, the key
            // stays the empty string.
            String encodedKey = (String)currentInfo.get("key");
            String decodedKey = URLDecoder.decode(encodedKey, "UTF-8");
            key = decodedKey;
         } catch (UnsupportedEncodingException e) {
            ;
         }

         wifi.put("key", key);
         // Security comes from the current network info, not from this row's securityFlag, which
         // goes only to the password fragment.
         wifi.put("security", currentInfo.get("security"));
         this.settingsRequest.applyWifi(wifi);
         // Keep the unit's current IP settings and turn the proxy off
         HashMap ip = new HashMap();
         ip.put("auto_ip", currentInfo.get("auto_ip"));
         ip.put("auto_dns", currentInfo.get("auto_dns"));
         ip.put("ipaddr", currentInfo.get("ipaddr"));
         ip.put("gateway", currentInfo.get("gateway"));
         ip.put("netmask", currentInfo.get("netmask"));
         ip.put("dns1", currentInfo.get("dns1"));
         ip.put("dns2", currentInfo.get("dns2"));
         this.settingsRequest.applyIp(ip);
         HashMap proxy = new HashMap();
         proxy.put("use_proxy", "0");
         proxy.put("proxy", "");
         proxy.put("proxy_port", "");
         this.settingsRequest.applyProxy(proxy);
         WifiPasswordFragment passwordFragment = new WifiPasswordFragment();
         passwordFragment.ssid = this.ssidText.getText().toString();
         passwordFragment.mac = this.index;
         passwordFragment.device = this.device;
         passwordFragment.securityFlag = this.securityFlag;
         // The prepared request is handed over as settings; nothing is sent from this class.
         passwordFragment.settings = this.settingsRequest;
         MainActivity mainActivity = this.activity;
         mainActivity.showFragmentWithBack(passwordFragment, true);
      }

   }

   public final void removeFromParent() {
      // getParent is null before the row is attached or after it is removed, so extra calls do
      // nothing.
      ViewGroup parent = (ViewGroup)this.itemView.getParent();
      if(parent != null) {
         parent.removeView(this.itemView);
      }

   }
}
