/*
 * Adapts a list of ZoneItem values to list rows, showing each name and a mark only on items whose
 * selected flag is set; ZoneFragment changes those flags and calls notifyDataSetChanged to redraw.
 */
package jp.co.peldarel.wwapp.view.zone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class ZoneAdapter extends ArrayAdapter<ZoneItem> {
	private LayoutInflater inflater;

	public ZoneAdapter(Context paramContext, List<ZoneItem> paramList) {
		super(paramContext, 2131361930, paramList);

		this.inflater = (LayoutInflater) paramContext
				.getSystemService("layout_inflater");
	}

	@Override
	public final View getView(int paramInt, View paramView,
			ViewGroup paramViewGroup) {
		ZoneItem localZoneItem = getItem(paramInt);
		View localObject;
		// A recycled row keeps its old text and mark, so both are set again on every call.
		if (paramView == null) {
			localObject = this.inflater.inflate(
					2131361930, null);
		} else
			localObject = paramView;

		TextView localTextView = (TextView) ((View) localObject).findViewById(2131230734);
		localTextView.setText(localZoneItem.name);
		// the check mark only shows on the selected zone
		if (localZoneItem.selected) {
			((View) localObject).findViewById(2131230729).setVisibility(View.VISIBLE);
		} else {
			((View) localObject).findViewById(2131230729).setVisibility(View.INVISIBLE);
		}

		return localObject;
	}
}
