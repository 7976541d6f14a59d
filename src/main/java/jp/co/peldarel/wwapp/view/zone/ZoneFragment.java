/*
 * Shows the time zones from the net controller's table and lets the user pick one for a device.
 * onCreateView builds one ZoneItem per table entry and marks the stored zone from settings, or the
 * region default when there is none. A tap sends a TIMEZONE request carrying the dst flag and the
 * chosen entry's id through DeviceSession's transport. The reply's status is handled on the UI
 * thread: OK moves the mark and writes the id back into settings, and other codes open
 * DialogManager dialogs.
 */
package jp.co.peldarel.wwapp.view.zone;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.TimeZoneTable;
import jp.co.peldarel.dknetlib.info.impl.FluidMessage;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.model.ZoneEntry;
import jp.co.peldarel.wwapp.view.common.DialogManager;

public final class ZoneFragment extends Fragment
  implements AdapterView.OnItemClickListener
{
	ZoneAdapter adapter;
	AdapterView adapterView;
	MainActivity activity;
	int clickedIndex;
	/**
	 * Stored timezone settings; when null, the region default is marked and dst is sent as "0".
	 */
	public FluidMessage settings;
	Resources resources;
	int selectedIndex;
	/**
	 * Device the timezone request is sent to; it is passed as is to the transport.
	 */
	public DeviceNode connection;
	LinearLayout rootView;
	TimeZoneTable zones;
	ListView listView;

	public ZoneFragment()
	{
		this.adapter = null;
		this.selectedIndex = 0;
	}

	@Override
	public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
	{
		this.activity = ((MainActivity)getActivity());
		this.activity.enabledFlag = Boolean.valueOf(true);
	    this.resources = this.activity.getResources();
	    this.zones = MainActivity.getNetController().timeZones;
	    this.rootView = ((LinearLayout)paramLayoutInflater.inflate(2131361941, paramViewGroup, false));
	    this.listView = ((ListView)this.rootView.findViewById(2131231458));
	    this.listView.setOnItemClickListener(this);
	    ListView localListView = this.listView;
	    ArrayList localArrayList = new ArrayList();
	    // Starts from the entry whose id is the region's default zone; a region without one (-1)
	    // starts with no mark. Entries are addressed from 1, so list position p maps to entry p+1.
	    int k = this.zones.indexOfOffset(TimeZoneTable.getZoneCount(MainActivity.getNetController().region));
	    ZoneEntry localTimeZoneEntry = k < 0 ? null : this.zones.getEntry(k + 1);
	    if (this.settings != null) {
    		// -1 in settings.zone means no stored zone, and -1 from indexOfOffset means no
    		// match. In either case the region default stays selected.
    		if (this.settings.zone != -1) {
    			int j = this.zones.indexOfOffset(settings.zone);
    		      if (j != -1)
    		        localTimeZoneEntry = this.zones.getEntry(j + 1);
                }
	      }

	      // Entries are addressed from 1 to size, so list position p shows entry p+1. A row is
	      // marked when its name equals the chosen entry's name, and with no chosen entry none is
	      // marked. Example: three entries give rows for entries 1, 2, 3 at positions 0, 1, 2.
	      int i = 1;
	      while (i <= this.zones.entries.size()) {
	        localArrayList.add(new ZoneItem(i, (localTimeZoneEntry != null) && (localTimeZoneEntry.name.equals(this.zones.getEntry(i).name)), this.zones.getEntry(i).name));
	        i++;
	      }
	    localListView.setAdapter(new ZoneAdapter(this.activity, localArrayList));
	    this.activity.setTitleAndNavMode(getString(2131624258), 2);
	    setHasOptionsMenu(true);
	    return this.rootView;
	}

	@Override
	public final void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
	{
		adapterView = paramAdapterView;
		clickedIndex = paramInt;
		// Copied into a final local so the callback keeps this tap's position even if a later tap
		// overwrites clickedIndex.
		final int sentIndex = paramInt;
	    HashMap localHashMap = new HashMap();
	    // A null settings throws here, and the catch sends dst "0" instead.
	    try {
	    	localHashMap.put("dst", this.settings.dst ? "1" : "0");
	    } catch (NullPointerException e) {
	    	localHashMap.put("dst", "0");
	    }
	    // Example: tapping position 0 sends the id of entry 1.
	    localHashMap.put("zone", String.valueOf(this.zones.getEntry(this.clickedIndex + 1).id));
	    DeviceNode localDeviceNode = this.connection;
	    Message2 localMessage2 = new Message2();
	    localMessage2.setType(MessageType.DKNetFluid);
	    localMessage2.setParams(localHashMap);
	    ModeHolder localRequestInfo = new ModeHolder();
	    localRequestInfo.result = localMessage2;
	    localRequestInfo.id = RequestMode.TIMEZONE;
	    // onSuccess does nothing; the reply's status, including OK, is acted on in onFailure.
	    localRequestInfo.callback = new ResponseCallback(){
	      @Override
	      public final void onSuccess(RequestInfo paramRequestHandle, ResponseEnvelope paramResponseEnvelope)
	      {
	      }

	      @Override
	      public final void onFailure(RequestInfo paramRequestHandle, ResponseEnvelope response)
	      {
	    	  final ResultCode result =  response.getStatus();
	    	  // The adapter and the dialogs are UI objects, so the status is handled in a Runnable
	    	  // posted to the UI thread.
	    	  MainActivity.uiHandler.post(new Runnable() {
	    		  @Override
	    		  public final void run() {
	    	          switch(result){
	    	            case OK:
	    	            	// On OK, every selected flag is cleared, only the tapped row's is set,
	    	            	// and the list is redrawn; settings.zone gets the same entry's id so
	    	            	// the next onCreateView marks it.
	    	            	adapter = (ZoneAdapter)adapterView.getAdapter();
	          	            selectedIndex = sentIndex;
	          	            int i = 0;
	          	            while (i < adapter.getCount()) {
	          	              adapter.getItem(i).selected = false;
	          	              i++;
	          	            }
	          	            adapter.getItem(sentIndex).selected = true;
	          	            adapter.notifyDataSetChanged();
	          	            if (settings != null)
	          	              settings.zone = zones.getEntry(selectedIndex + 1).id;
	    	              break;
	    	            // Each other status opens its own DialogManager dialog; EXPIRE and
	    	            // ACCOUNT_NG share one, and any status not listed falls to showStepDialog.
	    	            case EXPIRE:
	    	            case ACCOUNT_NG:
	    	               	DialogManager.getInstance().showDeferredDialog();
	    	                break;
	    	            case LPW_NG:
	    	            	DialogManager.getInstance().showChoiceDialog(2);
	    	                break;
	    	            case AUTH_NG:
	    	               	DialogManager.getInstance().showBackStackDialog();
	    	                break;
	    	            case TRUST_NG:
	    	                DialogManager.getInstance().showLogoutDialog(2);
	    	                break;
	    	            case UNKNOWN:
	    	              DialogManager.getInstance().showNavigationDialog(2);
	    	                break;
	    	            default:
	    	              DialogManager.getInstance().showStepDialog(2);
	    	              break;
	    	          }
	    		  }
	    	  });
	      }
	    };
	    DeviceSession.getTransport().handleRequestRetry(localDeviceNode, localRequestInfo);
	}
}
