/*
 * Builds a scrollable list of unit groups. The dispatcher's devices are grouped by the name of
 * their first endpoint's node, and each named group becomes a header followed by its paired
 * devices, sorted by display name and grayed out when UnitState reports a network error or a lock.
 * Groups with no paired device are left out. groupKeys collects the names of the groups shown, and
 * that same list object is handed as existingNames to each GroupEditFragment opened, either from
 * the plus button (readOnly true, empty original name) or from a group's caret (readOnly false,
 * the group's name).
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * ユニットグループの一覧と、配下のユニットを表示するための画面で、グループ毎にヘッダが存在します。
 */
public final class UnitListFragment2 extends Fragment {
    /**
     * Holds the names of groups that show at least one paired device. It is filled during
     * onCreateView and passed by reference, not copied, to each GroupEditFragment.
     */
    private ArrayList<String> groupKeys = new ArrayList<>();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_unit_list, container, false);
        ScrollView scrollView = v.findViewById(R.id.content_scroll);
        final MainActivity mainActivity = (MainActivity) getActivity();

        // Cleared because the fragment object can outlive its view, and recreating the view would
        // otherwise append the same names again.
        groupKeys.clear();

        final LinearLayout linear = new LinearLayout(mainActivity);
        linear.setOrientation(LinearLayout.VERTICAL);

        // TreeMap keeps groups in String natural order, so headers appear sorted by name
        // case-sensitively, with uppercase letters before lowercase.
        TreeMap<String, ArrayList<DeviceNode>> groups = new TreeMap<>();
        for (DeviceNode item : DeviceSession.getDispatcher().accounts) {
            String key = item.endpoints.get(0).node.getName();
            // Example: three devices whose group names are B, A, B end up as A: [second] and B:
            // [first, third], keeping dispatcher order within each group.
            if (groups.containsKey(key)) {
                ArrayList<DeviceNode> list = groups.get(key);
                list.add(item);
            } else {
                ArrayList<DeviceNode> list = new ArrayList<>();
                list.add(item);
                groups.put(key, list);
            }
        }

        final IconSelector selector = new IconSelector();
        final FrameLayout frame = v.findViewById(R.id.container_title_icon);
        final ImageView icon = v.findViewById(R.id.icon);

        icon.setImageResource(R.drawable.icon_plus_btn);

        // The plus button opens the group editor with readOnly true and an empty originalName, the
        // mode the inline comment below calls adding.
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                GroupEditFragment grpEdit = new GroupEditFragment();
                grpEdit.readOnly = true;// 追加モード
                grpEdit.originalName = "";
                grpEdit.existingNames = groupKeys;
                mainActivity.showFragmentWithBack(grpEdit, true);
            }
        });

        // This listener only recolors the button; returning false leaves the event unconsumed, so
        // the click listener above still runs.
        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent e) {
                //座標判断
                if (!ControlUtils.isTouchInside(e, v)) {
                    // Moving outside the button restores the resting color. A DOWN in the same
                    // event still overrides it because that check comes later.
                    frame.setBackgroundColor(getResources().getColor(R.color.easy_plus_btn));
                }

                //タッチ開始
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    frame.setBackgroundColor(getResources().getColor(R.color.easy_plus_btn_down));
                }

                //タッチ終了
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    frame.setBackgroundColor(getResources().getColor(R.color.easy_plus_btn));
                }

                if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                    frame.setBackgroundColor(getResources().getColor(R.color.easy_plus_btn));
                }

                return false;
            }
        });

        for (final Map.Entry<String, ArrayList<DeviceNode>> item : groups.entrySet()) {

            if (item.getKey().equals("")) continue;// 群未分類は除外

            // 1つずつグループ表示
            LinearLayout groupLayout = (LinearLayout) inflater.inflate(R.layout.fragment_child_list, null);
            final LinearLayout content = groupLayout.findViewById(R.id.container_content);
            final TextView group = groupLayout.findViewById(R.id.appliance_group);
            final ImageView caret = groupLayout.findViewById(R.id.image_caret);

            caret.setImageResource(R.drawable.caret_right);

            // グループ設定(JUMP)
            FrameLayout caretBtn = groupLayout.findViewById(R.id.container_caret);
            // The caret opens the group editor for this group, with readOnly false and the group's
            // name as originalName.
            caretBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    GroupEditFragment grpEdit = new GroupEditFragment();
                    grpEdit.readOnly = false;// 編集モード
                    grpEdit.originalName = item.getKey();
                    grpEdit.existingNames = groupKeys;
                    mainActivity.showFragmentWithBack(grpEdit, true);
                }
            });

            // Follows the plus button's pattern: it swaps the caret image on press and release and
            // returns false so the click still fires.
            caretBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent e) {
                    //座標判断
                    if (!ControlUtils.isTouchInside(e, v)) {
                        caret.setImageResource(R.drawable.caret_right);
                    }
                    //タッチ開始
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        caret.setImageResource(R.drawable.caret_right_down);
                    }
                    //タッチ終了
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        caret.setImageResource(R.drawable.caret_right);
                    }
                    if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                        caret.setImageResource(R.drawable.caret_right);
                    }
                    return false;
                }
            });

            // グループ表示
            group.setText(item.getKey());

            // len counts this group's paired devices and decides whether the group is shown. cnt
            // numbers its rows to make sort keys unique: two devices both named Hall become
            // Hall0000000001 and Hall0000000002, so neither replaces the other in temp and they
            // keep their list order.
            int cnt = 0;
            int len = 0;
            // 表示名順に並べるためのMap
            TreeMap<String, LinearLayout> temp = new TreeMap<>();
            // 構成要素表示
            for (final DeviceNode dev : item.getValue()) {
                // Unpaired devices are neither counted nor listed, so a group whose devices are
                // all unpaired adds no name to groupKeys.
                if (!dev.config.paired) continue;

                ++len;

                // The contains check keeps each group name once, even though this runs once per
                // device.
                if (!groupKeys.contains(item.getKey())) groupKeys.add(item.getKey());

                LinearLayout elem = (LinearLayout) inflater.inflate(R.layout.fragment_child_list_elem, null);
                final TextView elemText = elem.findViewById(R.id.appliance_elem);

                // 基本情報を取得
                HashMap<String, String> hash = DeviceSession.getListenerRegistry().findListener(dev, MessageType.DKBasicInfo).getValues();

                String displayName = ControlUtils.getDisplayName(dev);

                // データ登録
                elemText.setText(displayName);

                // コンポーネントからアイコン情報を取り出す
                final ImageView iicon = elem.findViewById(R.id.icon_elem);
                // Stays 0 when the stored icon value is not a number. Integer.parseInt also throws
                // NumberFormatException for null, so a missing icon key gives 0 as well.
                int intIcon = 0;

                try {
                    intIcon = Integer.parseInt(hash.get("icon"));
                } catch (NumberFormatException ex) {
                    // 数値でない場合は0のまま
                }

                // デバイス状態に応じて画像&文字色変化
                switch (UnitState.resolveWithDemand(dev, false)) {
                    // Only these two states take the alternate icon from IconSelector and the gray
                    // text color; every other state uses the normal icon and content color.
                    case NETWORK_ERROR:
                    case UNIT_LOCKED:
                        // 通信エラー・ロック時はグレーアウト表示
                        iicon.setImageResource(selector.altIconFor(intIcon, dev));
                        elemText.setTextColor(getResources().getColor(R.color.font_grayout));
                        break;
                    default:
                        iicon.setImageResource(selector.iconFor(intIcon, dev));
                        elemText.setTextColor(getResources().getColor(R.color.font_content));
                        break;
                }

                // 登録物をセットし、上記文字列の重複コリジョン(可能性)を回避
                temp.put(displayName + String.format("%010d", ++cnt), elem);
            }

            // sort済Map⇒表示
            for (LinearLayout view : temp.values())
                content.addView(view);

            // 有効要素0の場合は、グループ自体表示しない
            if (len != 0)
                linear.addView(groupLayout);
        }

        // All groups go into the scroll view inside one vertical LinearLayout, since a ScrollView
        // holds a single direct child.
        scrollView.addView(linear);
        ((MainActivity) getActivity()).setTitleAndNavMode(getString(R.string.fragment_title_group_functionality), 2);
        return v;
    }
}
