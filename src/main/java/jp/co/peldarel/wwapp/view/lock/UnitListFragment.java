/*
 * Builds the lock-settings list from every unit in the dispatcher's accounts, grouped by the name
 * of each unit's first endpoint node. Each row shows an icon, a display name and a lock icon. The
 * lock state comes from config.receiving, the stored lpw credential and the DKNetStatus text.
 * Paired units appear under group headings. Unpaired units, and paired ones locked with no
 * password known, appear in an ungrouped section at the top. Both sections are sorted by display
 * name. Only rows not in network error get listeners. tryLock and onDialogAction share busyToken
 * so only one tap is handled at a time.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class UnitListFragment extends Fragment implements DialogManager.DialogCallback {
	MainActivity activity;
	private final String tag = this.getClass().getName();
	private IconSelector iconSelector = new IconSelector();
	private ScrollView scrollView;
	private LinearLayout listLayout;
	/**
	 * A TreeMap, so group sections appear in the natural String order of group names.
	 */
	private TreeMap<String, ArrayList<DeviceNode>> unitsByGroup;
	/**
	 * Rows for the ungrouped top section, keyed by node.name; a duplicate name replaces the
	 * earlier row.
	 */
	private HashMap<String, LinearLayout> rows;
	/**
	 * Rebuilt for each group, so each section holds only its own rows.
	 */
	private HashMap<String, LinearLayout> groupRows;
	/**
	 * Maps node.name to display name for the sort comparators; it is filled before a row is
	 * placed, so every key has an entry.
	 */
	private HashMap<String, String> unitNames;
	/**
	 * Non-null while a row tap is being handled.
	 */
	private Object busyToken;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_lock, container, false);

		activity = (MainActivity) getActivity();
		
		// Cleared on every view build, so returning to the list re-enables taps.
		busyToken = null;

		scrollView = (ScrollView) v.findViewById(R.id.scrollView1);
		listLayout = new LinearLayout(v.getContext());
		listLayout.setOrientation(LinearLayout.VERTICAL);

		unitsByGroup = new TreeMap<String, ArrayList<DeviceNode>>();

		for (DeviceNode unit : DeviceSession.getDispatcher().accounts) {
			String curGroup = unit.endpoints.get(0).node.getName();
			if (unitsByGroup.containsKey(curGroup)) {
				unitsByGroup.get(curGroup).add(unit);
			} else {
				ArrayList<DeviceNode> l = new ArrayList<DeviceNode>();
				l.add(unit);
				unitsByGroup.put(curGroup, l);
			}
		}
		rows = new HashMap<String, LinearLayout>();
		unitNames = new HashMap<String, String>();
		// Added to listLayout before any group, so the ungrouped rows sit on top even though they
		// are filled in last.
		LinearLayout defaultLayout = new LinearLayout(activity);
		defaultLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.addView(defaultLayout);

		for (Entry<String, ArrayList<DeviceNode>> entry : unitsByGroup.entrySet()) {
			groupRows = new HashMap<String, LinearLayout>();
			for (int i = 0; i < entry.getValue().size(); i++) {
				// Any NullPointerException while building a row drops that unit from the list
				// without a message.
				try {
					final DeviceNode node = entry.getValue().get(i);
					final boolean connected = entry.getValue().get(i).config.paired;
					final LinearLayout row;
					LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.lock_settings_rowlist, null);

					final LinearLayout rowLayout = (LinearLayout) layout.findViewById(R.id.rowLayout);
					final ImageView icon = (ImageView) layout.findViewById(R.id.ImageView2);
					final TextView nickname = (TextView) layout.findViewById(R.id.unitName);
					final ImageView lock = (ImageView) layout.findViewById(R.id.imageViewLock);
					final String curRowName;
					final String curRowNickName;
					final int iconId;

					HashMap<String, String> bi = DeviceSession.getListenerRegistry()
							.findListener(node, MessageType.DKBasicInfo).getValues();

					String iconStr = bi.get("icon");
					int icon_val = 0;
					try {
						icon_val = Integer.parseInt(iconStr);
					} catch (NumberFormatException ex) {
					}
					// Integer.parseInt throws NumberFormatException on null too, so a missing or
					// non-numeric icon value gives 0.
					iconId = icon_val;

					curRowName = ControlUtils.getDisplayName(node);
					nickname.setText(curRowName);

					boolean lockEnabled;
					String pemKey = "";
					Map<String, String> credentialMap = node.getCredentialMap();
					if (credentialMap != null && credentialMap.containsKey("lpw")) {
						pemKey = credentialMap.get("lpw");
					}

					StatusMessage m;
					boolean externalLock = false;
					String lpw = "";
					// If the status entry is absent, lpw stays empty and externalLock stays false,
					// so the lock state rests on config.receiving alone.
					try {
						m = (StatusMessage) DeviceSession.getListenerRegistry().findListener(node, MessageType.DKNetStatus);

						if ((m.text != null) && (!m.text.isEmpty())) {
							externalLock = true;
							lpw = m.text;
						}
					} catch (NullPointerException ne) {
					}
					// Locked when the unit has a lock password matching the stored one, or the status reports one
					if (node.config.receiving && (pemKey.equals(lpw) || lpw.isEmpty()) || externalLock) {
						// Example: config.receiving false with status text "xyz" still counts as
						// locked through externalLock.
						lockEnabled = true;
					} else {
						// Reached only when the status text is empty and config.receiving is
						// false; non-empty text always sets externalLock.
						lockEnabled = false;
					}
					if (lockEnabled) {
						lock.setImageResource(R.drawable.res_list_ico_lock);
					} else {
						lock.setImageResource(R.drawable.res_list_ico_lock_off);
					}

					// Only air conditioners use their icon number and read-only flag. Other types
					// always use icon 0.
					if (node.config.address.category == DeviceType.Aircon) {
						// Air conditioners resolve their state using the read-only flag; other
						// types use resolve without it.
						UnitState us = UnitState.resolveWithDemand(node, node.config.readOnly);

						// Network-error rows get the alternate icon, a grey name and a hidden lock
						// icon, and no listeners, so they cannot be tapped.
						if (us == UnitState.NETWORK_ERROR) {
							icon.setImageResource(iconSelector.altIconFor(iconId, node));
							nickname.setTextColor(getResources().getColor(R.color.deep_grey));
							lock.setVisibility(View.INVISIBLE);
						} else {
							icon.setImageResource(iconSelector.iconFor(iconId, node));
							rowLayout.setOnTouchListener(new RowTouchListener(this, layout));
							rowLayout.setOnClickListener(new RowClickListener(this, lockEnabled, node));
						}
					} else {
						UnitState us = UnitState.resolve(node);

						if (us == UnitState.NETWORK_ERROR) {
							icon.setImageResource(iconSelector.altIconFor(0, node));
							nickname.setTextColor(getResources().getColor(R.color.deep_grey));
							lock.setVisibility(View.INVISIBLE);
						} else {
							icon.setImageResource(iconSelector.iconFor(0, node));
							rowLayout.setOnTouchListener(new RowTouchListener(this, layout));
							rowLayout.setOnClickListener(new RowClickListener(this, lockEnabled, node));
						}
					}

					// Registered before placement so both comparators can look up this key.
					unitNames.put(node.name, curRowName);

					curRowNickName = node.name;
					row = layout;
					// Example: a paired unit with receiving true, no lpw credential and no status
					// text is locked with both passwords empty, so it goes to the top section.
					if (!(lockEnabled && pemKey.isEmpty() && lpw.isEmpty()) && connected) {					
						groupRows.put(curRowNickName, row);
					} else {						
						rows.put(curRowNickName, row);
					}					
				} catch (NullPointerException npe) {
				}
			}

			// Groups with no rows that qualify get no heading at all.
			if (groupRows.size() > 0) {
				LinearLayout groupLayout = new LinearLayout(activity);
				groupLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout l = (LinearLayout) inflater.inflate(R.layout.layout_group_title, null);
				TextView groupName = (TextView) l.findViewById(R.id.groupName);
				groupName.setText(entry.getKey());
				groupLayout.addView(l);
				ArrayList<Entry<String, LinearLayout>> entries = new ArrayList<Entry<String, LinearLayout>>(
						groupRows.entrySet());
				Collections.sort(entries, new Comparator<Entry<String, LinearLayout>>() {
					@Override
					public int compare(Entry<String, LinearLayout> lhs, Entry<String, LinearLayout> rhs) {
						// String.compareTo makes this ordering case-sensitive.
						return unitNames.get(lhs.getKey()).compareTo(unitNames.get(rhs.getKey()));
					}
				});
				for (Entry<String, LinearLayout> curEntry : entries) {
					groupLayout.addView(curEntry.getValue());
				}
				listLayout.addView(groupLayout);
			}
		}

		// The top section is sorted by display name the same way as the groups.
		ArrayList<Entry<String, LinearLayout>> entries = new ArrayList<Entry<String, LinearLayout>>(rows.entrySet());
		Collections.sort(entries, new Comparator<Entry<String, LinearLayout>>() {
			@Override
			public int compare(Entry<String, LinearLayout> lhs, Entry<String, LinearLayout> rhs) {
				return unitNames.get(lhs.getKey()).compareTo(unitNames.get(rhs.getKey()));
			}
		});
		for (Entry<String, LinearLayout> entry : entries) {
			defaultLayout.addView(entry.getValue());
		}
		scrollView.addView(listLayout);
		activity.setTitleAndNavMode(getString(R.string.lockPasswordSettings), 2);
		return v;
	}

	// Lets only one row click through until the dialog callback releases it.
	synchronized boolean tryLock() {
		if (busyToken == null) {
			busyToken = new Object();
			return true;
		}
		return false;
	}

	@Override
	public void onDialogAction() {
		// Releases the guard so the next row tap is accepted.
		busyToken = null;
	}
}
