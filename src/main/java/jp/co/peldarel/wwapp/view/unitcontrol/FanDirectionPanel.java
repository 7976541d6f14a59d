/*
 * A popup for picking one of up to four fan-direction codes, "0" to "3", for the current unit. The
 * constructor reads the unit's current code from the shared fanDirections map and loads name maps
 * for the on, off and held icons and for the outgoing parameter name. showPanel reveals and wires
 * only the icons whose codes are in the supplied list, then paints the selection. In onTouch,
 * releasing a finger on a different icon writes the new code to the shared map, refreshes the
 * bottom-menu icon and the title, and sends a parameter map through host.commitSettings. Other
 * touch outcomes repaint icons from the drawable ids that updateIcons cached.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.AirFlowMapper;

public final class FanDirectionPanel extends BasePopup {
    /**
     * Direction code string to its ImageView; filled by showPanel only for the codes "0" to "3"
     * that appear in directionCodes.
     */
    private HashMap<String, ImageView> iconViews = new HashMap<>();
    /**
     * Reverse lookup from an icon's view id to its code string, used by onTouch to tell which icon
     * was touched.
     */
    private HashMap<Integer, String> directionsByViewId = new HashMap<>();
    /**
     * Last drawable id set on each code's icon; restoreIcons reads it back, so updateIcons must
     * have covered every listed code first.
     */
    private HashMap<String, Integer> iconResourceIds = new HashMap<>();
    private ImageView fanDirectionIcon;
    private HashMap<String, String> fanDirectionIcons;
    private Boolean adpKindFour;
    /**
     * The same map object as the fragment's fanDirections, keyed by unitKey, so the write in
     * onTouch is visible to the fragment.
     */
    private HashMap<String, String> fanDirections;
    private HashMap<String, String> onIcons;
    private HashMap<String, String> offIcons;
    private String titleText;
    private TextView titleView;
    /**
     * Raw list tested with Integer values, so it must hold Integer codes; String entries would
     * never match contains.
     */
    private ArrayList directionCodes;
    String mDirectionCode;
    private HashMap<String, String> heldIcons;
    private HashMap<String, String> paramNames;

    public FanDirectionPanel(UnitDetailFragment unitControlFragment2, BottomMenuController bottomMenuController) {
        super(unitControlFragment2);
        this.fanDirectionIcons = bottomMenuController.fanDirectionIcons;
        this.fanDirectionIcon = bottomMenuController.fanDirectionIcon;
        this.fanDirections = unitControlFragment2.fanDirections;
        // Stored boxed and read again in the constructor and in onTouch to choose the parameter
        // map and the code format.
        this.adpKindFour = unitControlFragment2.unitInfo2.isAdpKindFour();
        // Must follow the assignment of fanDirections above, because loadDirection reads it.
        loadDirection();
        // Resource names are the prefix followed by unitInfo's string form. getIdentifier returns
        // 0 when no resource has that name.
        StringBuilder stringBuilder = new StringBuilder("fan_direction_icon_on_");
        stringBuilder.append(this.unitInfo);
        int identifier = this.resources.getIdentifier(stringBuilder.toString(), "xml", this.activity.getPackageName());
        this.onIcons = (HashMap) XmlMapLoader.loadMap(this.activity, identifier);
        stringBuilder = new StringBuilder("fan_direction_icon_off_");
        stringBuilder.append(this.unitInfo);
        identifier = this.resources.getIdentifier(stringBuilder.toString(), "xml", this.activity.getPackageName());
        this.offIcons = (HashMap) XmlMapLoader.loadMap(this.activity, identifier);
        stringBuilder = new StringBuilder("fan_direction_icon_hld_");
        stringBuilder.append(this.unitInfo);
        identifier = this.resources.getIdentifier(stringBuilder.toString(), "xml", this.activity.getPackageName());
        this.heldIcons = (HashMap) XmlMapLoader.loadMap(this.activity, identifier);
        // Units of the adpKindFour kind read their parameter names from a separate XML map.
        String stringBuilder2 = this.adpKindFour.booleanValue() ? "communication_interface_param_nfdir" : "communication_interface_param_fdir";
        identifier = this.resources.getIdentifier(stringBuilder2, "xml", this.activity.getPackageName());
        this.paramNames = (HashMap) XmlMapLoader.loadMap(this.activity, identifier);
    }

    /**
     * Sets mDirectionCode from the shared map, using "0" when the unit has no entry, and rebuilds
     * titleText. titleView is updated only where showPanel or onTouch copy titleText into it.
     */
    private void loadDirection() {
        this.mDirectionCode = this.fanDirections.get(this.unitKey);
        if (this.mDirectionCode == null) {
            this.mDirectionCode = "0";
        }
        updateTitle();
    }

    // Shows the selected direction with its "on" icon and every other one with its "off" icon.
    private void updateIcons(String str) {
        int identifier;
        String str2 = "drawable";
        // Integer.parseInt throws on a non-numeric code. If the code is not in the list, no icon
        // is shown as on and every listed icon is set to off.
        if (this.directionCodes.contains(Integer.valueOf(Integer.parseInt(str)))) {
            ImageView imageView = this.iconViews.get(str);
            String str3 = this.onIcons.get(str);
            identifier = this.resources.getIdentifier(str3, str2, this.activity.getPackageName());
            imageView.setImageResource(identifier);
            this.iconResourceIds.put(str, Integer.valueOf(identifier));
        }
        // Each listed code is looked up in iconViews, so every entry must be one of the codes
        // showPanel registered a view for.
        for (int i = 0; i < this.directionCodes.size(); i++) {
            String valueOf = String.valueOf(this.directionCodes.get(i));
            if (!valueOf.equals(str)) {
                ImageView imageView = this.iconViews.get(valueOf);
                String str4 = this.offIcons.get(valueOf);
                identifier = this.resources.getIdentifier(str4, str2, this.activity.getPackageName());
                imageView.setImageResource(identifier);
                this.iconResourceIds.put(valueOf, Integer.valueOf(identifier));
            }
        }
    }

    /**
     * Puts back the drawables cached by the last updateIcons call, undoing the held icon that
     * ACTION_DOWN showed.
     */
    private void restoreIcons() {
        for (int i = 0; i < this.directionCodes.size(); i++) {
            String valueOf = String.valueOf(this.directionCodes.get(i));
            this.iconViews.get(valueOf).setImageResource(this.iconResourceIds.get(valueOf).intValue());
        }
    }

    /**
     * Builds a title of the form "--- name ---" from one of four strings. Any code other than "1",
     * "2" or "3" uses the same string as "0".
     */
    private void updateTitle() {
        String str = "--- ";
        StringBuilder stringBuilder;
        switch (this.mDirectionCode) {
            case "0":
                stringBuilder = new StringBuilder(str);
                stringBuilder.append(this.activity.getString(2131624012));
                stringBuilder.append(" ---");
                this.titleText = stringBuilder.toString();
                return;
            case "1":
                stringBuilder = new StringBuilder(str);
                stringBuilder.append(this.activity.getString(2131624013));
                stringBuilder.append(" ---");
                this.titleText = stringBuilder.toString();
                return;
            case "2":
                stringBuilder = new StringBuilder(str);
                stringBuilder.append(this.activity.getString(2131624011));
                stringBuilder.append(" ---");
                this.titleText = stringBuilder.toString();
                return;
            case "3":
                stringBuilder = new StringBuilder(str);
                stringBuilder.append(this.activity.getString(2131624010));
                stringBuilder.append(" ---");
                this.titleText = stringBuilder.toString();
                return;
            default:
                stringBuilder = new StringBuilder(str);
                stringBuilder.append(this.activity.getString(2131624012));
                stringBuilder.append(" ---");
                this.titleText = stringBuilder.toString();
                return;
        }
    }

    /**
     * Does nothing while BasePopup.isShowing is set. Otherwise it keeps the list for updateIcons
     * and restoreIcons, inflates the layout and sets up the icons before showing the popup
     * anchored to the view.
     */
    final void showPanel(View view, ArrayList arrayList) {
        String str = "3";
        String str2 = "2";
        String str3 = "1";
        String str4 = "0";
        if (!BasePopup.isShowing) {
            this.directionCodes = arrayList;
            this.contentView = (LinearLayout) this.inflater.inflate(2131361905, null);
            this.titleView = (TextView) this.contentView.findViewById(2131231175);
            // titleText was computed earlier by loadDirection in the constructor or in the
            // previous onTouch commit.
            this.titleView.setText(this.titleText);
            ((TextView) this.contentView.findViewById(2131231171)).setOnTouchListener(this);
            // Each of the four blocks below handles one code. It makes the matching icon visible
            // and records it in both lookup maps, so onTouch can map the touched view back to its
            // code.
            if (this.directionCodes.contains(Integer.valueOf(Integer.parseInt(str4)))) {
                ImageView imageView = (ImageView) this.contentView.findViewById(2131230924);
                imageView.setVisibility(View.VISIBLE);
                this.iconViews.put(str4, imageView);
                this.directionsByViewId.put(Integer.valueOf(imageView.getId()), str4);
                imageView.setOnTouchListener(this);
            }
            if (this.directionCodes.contains(Integer.valueOf(Integer.parseInt(str3)))) {
                ImageView imageView = (ImageView) this.contentView.findViewById(2131230925);
                imageView.setVisibility(View.VISIBLE);
                this.iconViews.put(str3, imageView);
                this.directionsByViewId.put(Integer.valueOf(imageView.getId()), str3);
                imageView.setOnTouchListener(this);
            }
            if (this.directionCodes.contains(Integer.valueOf(Integer.parseInt(str2)))) {
                ImageView imageView = (ImageView) this.contentView.findViewById(2131230923);
                imageView.setVisibility(View.VISIBLE);
                this.iconViews.put(str2, imageView);
                this.directionsByViewId.put(Integer.valueOf(imageView.getId()), str2);
                imageView.setOnTouchListener(this);
            }
            if (this.directionCodes.contains(Integer.valueOf(Integer.parseInt(str)))) {
                ImageView imageView = (ImageView) this.contentView.findViewById(2131230922);
                imageView.setVisibility(View.VISIBLE);
                this.iconViews.put(str, imageView);
                this.directionsByViewId.put(Integer.valueOf(imageView.getId()), str);
                imageView.setOnTouchListener(this);
            }
            // Paints the on and off icons before the popup is displayed, which also fills
            // iconResourceIds for restoreIcons.
            updateIcons(this.mDirectionCode);
            super.showAnchored(view);
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();
        // The view wired in showPanel for selection touches skips the direction handling entirely.
        if (id != 2131231171) {
            touch:
            switch (id) {
                case 2131230922:
                case 2131230923:
                case 2131230924:
                case 2131230925: {
                    // The direction code is resolved from the view id. The held-icon drawable is
                    // computed for every event, though only ACTION_DOWN uses it.
                    String direction = this.directionsByViewId.get(id);
                    int identifier = this.resources.getIdentifier(this.heldIcons.get(direction), "drawable", this.activity.getPackageName());
                    ImageView imageView = this.iconViews.get(direction);
                    switch (motionEvent.getAction()) {
                        // 0, 1, 2 and 3 are MotionEvent ACTION_DOWN, ACTION_UP, ACTION_MOVE and
                        // ACTION_CANCEL. Down shows the held icon.
                        case 0:
                            imageView.setImageResource(identifier);
                            break touch;
                        case 1:
                            // Releasing on the already-selected direction only leaves the inner
                            // switch, so the code below restores the cached icons.
                            if (this.mDirectionCode.equals(direction)) {
                                break;
                            }
                            // A release outside the icon's bounds commits nothing and leaves the
                            // held icon showing.
                            if (ControlUtils.isTouchInside(motionEvent, imageView)) {
                                updateIcons(direction);
                                int identifier2 = this.resources.getIdentifier(this.fanDirectionIcons.get(direction), "drawable", this.activity.getPackageName());
                                this.fanDirectionIcon.setImageResource(identifier2);
                                // The new code goes into the shared map, and loadDirection
                                // re-reads it so that mDirectionCode and titleText match the
                                // choice.
                                this.fanDirections.put(this.unitKey, direction);
                                loadDirection();
                                // A fresh map for each commit: "f_dir" carries the plain code, and
                                // AirFlowMapper supplies the up/down and left/right values for
                                // that same code.
                                this.pendingParams = new HashMap<>();
                                String directionCode = this.fanDirections.get(this.unitKey);
                                if (directionCode == null) {
                                    directionCode = "0";
                                }
                                this.pendingParams.put("f_dir", directionCode);
                                new HashMap<>();
                                HashMap airFlowParams = AirFlowMapper.toAirFlowParams(directionCode);
                                ((HashMap) this.pendingParams).put("f_dir_ud", airFlowParams.get("f_dir_ud"));
                                ((HashMap) this.pendingParams).put("f_dir_lr", airFlowParams.get("f_dir_lr"));
                                // For adpKindFour units the code is rewritten before it is stored
                                // under the unit's parameter name: "0" to "00", "1" to "S0", "2"
                                // to "0S", "3" to "SS", and anything else to "00".
                                if (this.adpKindFour.booleanValue()) {
                                    if (directionCode == null || directionCode.equals("0")) {
                                        directionCode = "00";
                                    } else if (directionCode.equals("1")) {
                                        directionCode = "S0";
                                    } else if (directionCode.equals("2")) {
                                        directionCode = "0S";
                                    } else if (directionCode.equals("3")) {
                                        directionCode = "SS";
                                    } else {
                                        directionCode = "00";
                                    }
                                }
                                // The parameter name comes from the map chosen in the constructor,
                                // keyed by this unit's key.
                                String paramName = this.paramNames.get(this.unitKey);
                                this.pendingParams.put(paramName, directionCode);
                                this.host.commitSettings(this.pendingParams);
                                // Shows the title that loadDirection rebuilt above.
                                this.titleView.setText(this.titleText);
                            }
                            // Leaves both switches, so restoreIcons does not overwrite the icons
                            // that updateIcons has just painted.
                            break touch;
                        case 2:
                            // Moving off the icon drops out of the inner switch to restoreIcons,
                            // which clears the held look. Moving while still inside keeps it.
                            if (!ControlUtils.isTouchInside(motionEvent, imageView)) {
                                break;
                            }
                            break touch;
                        case 3:
                            break;
                        default:
                            break touch;
                    }
                    // Touch released on the current direction, moved off the icon or cancelled.
                    restoreIcons();
                    break;
                }
                // Any other view id gets only the shared press highlight.
                default:
                    handlePressHighlight(view, motionEvent);
                    break;
            }
        } else {
            super.handleSelectionTouch(view, motionEvent);
        }
        // Returning true for every event keeps later events of the same gesture, such as
        // ACTION_UP, coming to this listener.
        return true;
    }
}
