/*
 * Shows the units in unitEntries as a scrollable list sorted by display name, each row being the
 * unit's existing UnitItemView frame. onCreateView inflates the layout and builds the list. If
 * unitEntries is empty, it pops the back stack down to its first entry instead. Each row hides the
 * max power field in Auto and Schedule modes and always hides the demand icon. It also shades
 * while touched and, on click, opens a DemandFragment set up with session and that row's item.
 * unitEntries must be set before the view is created.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.demand.ControlMode;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class DemandListFragment extends Fragment {

    private LinearLayout listContainer;
    HashMap<String, UnitItemView> unitEntries;
    UnitListFragment session;
    private ScrollView scrollView;
    private MainActivity activity;

    private void rebuildList() {

        // A ScrollView holds only one direct child, so it is emptied before listContainer is added
        // again at the end.
        scrollView.removeAllViews();

        int size = unitEntries.entrySet().size();
        if (size == 0) {
            FragmentManager manager = getFragmentManager();
            // Flag 0 pops every state above the first back-stack entry but keeps that entry.
            int rootId = manager.getBackStackEntryAt(0).getId();
            manager.popBackStack(rootId, 0);
            return;
        }

        @SuppressWarnings("unchecked")
        ArrayList<Map.Entry<String, UnitItemView>> entries =
                new ArrayList<Map.Entry<String, UnitItemView>>(unitEntries.entrySet());
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; equal names keep
        // their HashMap iteration order because Collections.sort is stable.
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Map.Entry<String, UnitItemView> item1 = (Map.Entry<String, UnitItemView>)o1;
                Map.Entry<String, UnitItemView> item2 = (Map.Entry<String, UnitItemView>)o2;
                String name1 = ControlUtils.getDisplayName(item1.getValue().unit);
                String name2 = ControlUtils.getDisplayName(item2.getValue().unit);
                return name1.compareTo(name2);
            }
        });

        for (Map.Entry<String, UnitItemView> entry : entries) {
            final UnitItemView item = entry.getValue();
            String modeLabel = item.modeLabel;

            // Rows are matched by the label text that ScheduleLabels gives for each mode.
            if (modeLabel.equals(ScheduleLabels.modeLabel(ControlMode.Auto)) ||
                    modeLabel.equals(ScheduleLabels.modeLabel(ControlMode.Schedule))) {
                item.setMaxPowVisibility(View.GONE);
            } else {
                item.setMaxPowVisibility(View.VISIBLE);
            }
            item.setDemandIconVisibility(View.GONE);
            FrameLayout layout = item.view;
            // addView throws IllegalStateException for a view that already has a parent, so the
            // reused frame is detached first.
            ViewGroup parent = (ViewGroup)layout.getParent();
            if (parent != null) parent.removeView(layout);
            listContainer.addView(layout);

            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setBackgroundColor(DemandListFragment.this.activity.getResources().getColor(R.color.grey_special_7));
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (!ControlUtils.isTouchInside(event, view)) {
                            view.setBackgroundColor(DemandListFragment.this.activity.getResources().getColor(R.color.grey_lightest));
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        view.setBackgroundColor(DemandListFragment.this.activity.getResources().getColor(R.color.grey_lightest));
                    }
                    // Returning false lets the view go on handling the touch, so the click
                    // listener below still fires.
                    return false;
                }
            });
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DemandFragment fragment = new DemandFragment();
                    fragment.setup(session, item);
                    activity.showFragmentWithBack(fragment, true);
                }
            });
        }
        // listContainer holds the rows; it is put inside the scroll view only after every row has
        // been added.
        scrollView.addView(listContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        activity = (MainActivity)getActivity();

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_demand_list, parent, false);
        scrollView = (ScrollView)view.findViewById(R.id.dp_scrollView);

        listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        rebuildList();

        activity.setTitleAndNavMode(getString(R.string.demandSettingsTitle), 2);
        setHasOptionsMenu(true);
        return view;
    }

}
