package jp.co.peldarel.wwapp.view.unitcontrol;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Special function selector; displays 2–3 icon buttons for special modes.
 *
 * With three modes: standard ("0"), powerful ("2") and econo ("12").
 * With two modes: standard and either powerful or econo.
 */
public final class SpecialModeControl extends BasePopup {
    /** Maps displayed mode IDs ("0", "2", "12") to their view objects */
    private HashMap<String, ImageView> iconViews = new HashMap<>();
    /** Maps view resource IDs back to mode IDs */
    private HashMap<Integer, String> modeById = new HashMap<>();
    /** Current drawable resource ID per mode */
    private HashMap<String, Integer> iconResIds = new HashMap<>();

    /** Currently active mode */
    String currentMode;
    private String previousMode;
    private String headerTitle;

    private HashMap<String, String> summaryIconNames;
    private HashMap<String, String> onIconNames;
    private HashMap<String, String> offIconNames;
    private HashMap<String, String> holdIconNames;
    private TextView titleView;
    private ImageView summaryIcon;
    /** Available modes from unit capabilities */
    private ArrayList availableModes;

    /**
     * Constructor. Parses current adv params and loads the appropriate
     * icon name maps based on the number of supported modes.
     */
    public SpecialModeControl(UnitDetailFragment host, BottomMenuController menu) {
        super(host);
        summaryIconNames = menu.specialFunctionIcons;
        summaryIcon = menu.specialFunctionIcon;
        availableModes = menu.specialFunctions;

        // Parse current mode from adv params
        try {
            // A missing "adv" entry throws NullPointerException here and falls back to "0". If
            // both "2" and "12" are listed, "2" wins.
            String[] parts = params.get("adv").split("/", 0);
            if (Arrays.asList(parts).contains("2"))
                currentMode = "2";
            else if (Arrays.asList(parts).contains("12"))
                currentMode = "12";
            else
                currentMode = "0";
        } catch (NullPointerException e) {
            currentMode = "0";
        }

        // This only sets headerTitle. The title view is filled later, in showAnchored.
        updateTitle();

        // Select icon name maps based on available mode count
        String onSuffix = "";
        String offSuffix = "";
        String holdSuffix = "";
        // Any mode count other than 2 or 3 leaves all three suffixes empty.
        if (availableModes.size() == 3) {
            onSuffix = "special_function_icon_on_all";
            offSuffix = "special_function_icon_off_all";
            holdSuffix = "special_function_icon_hld_all";
        } else if (availableModes.size() == 2) {
            // availableModes holds Integer values, so it is searched with parseInt results; a
            // String "2" would never match. Powerful is checked before econo.
            if (availableModes.contains(Integer.parseInt("2"))) {
                onSuffix = "special_function_icon_on_powerful_only";
                offSuffix = "special_function_icon_off_powerful_only";
                holdSuffix = "special_function_icon_hld_powerful_only";
            } else if (availableModes.contains(Integer.parseInt("12"))) {
                onSuffix = "special_function_icon_on_econo_only";
                offSuffix = "special_function_icon_off_econo_only";
                holdSuffix = "special_function_icon_hld_econo_only";
            }
        }
        int onResId = resources.getIdentifier(onSuffix, "xml", activity.getPackageName());
        onIconNames = (HashMap) XmlMapLoader.loadMap(activity, onResId);
        int offResId = resources.getIdentifier(offSuffix, "xml", activity.getPackageName());
        offIconNames = (HashMap) XmlMapLoader.loadMap(activity, offResId);
        int holdResId = resources.getIdentifier(holdSuffix, "xml", activity.getPackageName());
        holdIconNames = (HashMap) XmlMapLoader.loadMap(activity, holdResId);
    }

    /** Re-applies the current iconResIds to all mode icon views */
    private void refreshIcons() {
        // Every available mode needs an entry in both iconViews and iconResIds, so this only works
        // after selectMode has run in showAnchored.
        for (int i = 0; i < availableModes.size(); i++) {
            String mode = String.valueOf(availableModes.get(i));
            iconViews.get(mode).setImageResource(iconResIds.get(mode).intValue());
        }
    }

    /**
     * Highlights the target mode icon with the "on" drawable
     * and resets all other mode icons to their "off" drawables.
     */
    private void selectMode(String targetMode) {
        // The target is skipped when it is not an available mode, but the loop below still sets
        // every other available mode to "off".
        if (availableModes.contains(Integer.parseInt(targetMode))) {
            ImageView targetIcon = iconViews.get(targetMode);
            String onName = onIconNames.get(targetMode);
            int onResId = resources.getIdentifier(onName, "drawable", activity.getPackageName());
            targetIcon.setImageResource(onResId);
            iconResIds.put(targetMode, onResId);
        }

        for (int i = 0; i < availableModes.size(); i++) {
            String modeId = String.valueOf(availableModes.get(i));
            if (!modeId.equals(targetMode)) {
                ImageView icon = iconViews.get(modeId);
                String offName = offIconNames.get(modeId);
                int offResId = resources.getIdentifier(offName, "drawable", activity.getPackageName());
                icon.setImageResource(offResId);
                iconResIds.put(modeId, offResId);
            }
        }
    }

    /** Sets the popup header title based on the current mode and unit type */
    private void updateTitle() {
        String titleText;
        byte modeIndex = -1;
        // 48, 50 and 1569 are the String hash codes of "0", "2" and "12"; the equals checks reject
        // other strings with the same hash.
        switch (currentMode.hashCode()) {
            case 48:
                if (currentMode.equals("0"))
                    modeIndex = 0;
                break;
            case 50:
                if (currentMode.equals("2"))
                    modeIndex = 1;
                break;
            case 1569:
                if (currentMode.equals("12"))
                    modeIndex = 2;
        }

        switch (modeIndex) {
            case 0:
                titleText = "--- " + activity.getString(2131624076) + " ---";
                break;
            case 1:
                titleText = "--- " + activity.getString(2131624077) + " ---";
                break;
            case 2:
                // Unit key "3" titles econo with the same string as standard, matching
                // showAnchored, which highlights "0" for "12" on that unit.
                if (unitKey.equals("3"))
                    titleText = "--- " + activity.getString(2131624076) + " ---";
                else
                    titleText = "--- " + activity.getString(2131624075) + " ---";
                break;
            // Any other value, including an unrecognised adv entry, gets the standard title.
            default:
                titleText = "--- " + activity.getString(2131624076) + " ---";
        }

        headerTitle = titleText;
    }

    /**
     * Builds and shows the popup. Inflates the layout, reveals the icon row
     * matching the available mode count, wires touch listeners, and initializes icon states.
     * When the unit key is "3", mode "12" is shown as mode "0".
     */
    @Override
    final void showAnchored(View anchor) {
        if (isShowing)
            return;

        // Each call rebuilds the content view and re-registers the icons, replacing the entries in
        // iconViews and modeById.
        contentView = (LinearLayout) inflater.inflate(2131361907, null);

        // Reveal the correct row of icons based on available modes
        if (availableModes.size() == 3) {
            ((LinearLayout) contentView.findViewById(2131231169)).setVisibility(View.VISIBLE);
        } else if (availableModes.size() == 2) {
            ((LinearLayout) contentView.findViewById(2131231170)).setVisibility(View.VISIBLE);
        }

        // Set header title
        titleView = (TextView) contentView.findViewById(2131231185);
        titleView.setText(headerTitle);

        // Bar whose touches are handled by the base popup
        TextView modeRowbar = (TextView) contentView.findViewById(2131231181);
        modeRowbar.setOnTouchListener(this);

        // Wire up the mode icons that are available
        if (availableModes.size() == 3) {
            // Three modes: standard / powerful / econo
            ImageView standardIcon = (ImageView) contentView.findViewById(2131231337);
            // Only the row matching the mode count (2 or 3) is made visible.
            iconViews.put("0", standardIcon);
            modeById.put(standardIcon.getId(), "0");
            standardIcon.setOnTouchListener(this);

            ImageView powerfulIcon = (ImageView) contentView.findViewById(2131231340);
            iconViews.put("2", powerfulIcon);
            modeById.put(powerfulIcon.getId(), "2");
            powerfulIcon.setOnTouchListener(this);

            ImageView econoIcon = (ImageView) contentView.findViewById(2131231336);
            iconViews.put("12", econoIcon);
            modeById.put(econoIcon.getId(), "12");
            econoIcon.setOnTouchListener(this);
        } else if (availableModes.size() == 2) {
            // Two modes: standard / powerful or econo (only one is present)
            ImageView standardIcon = (ImageView) contentView.findViewById(2131231338);
            iconViews.put("0", standardIcon);
            modeById.put(standardIcon.getId(), "0");
            standardIcon.setOnTouchListener(this);

            if (availableModes.contains(Integer.parseInt("2"))) {
                ImageView powerfulIcon = (ImageView) contentView.findViewById(2131231339);
                iconViews.put("2", powerfulIcon);
                modeById.put(powerfulIcon.getId(), "2");
                powerfulIcon.setOnTouchListener(this);
            }

            if (availableModes.contains(Integer.parseInt("12"))) {
                // The two-mode row has one shared slot for powerful or econo, so both use the same
                // view ID. modeById maps it to whichever mode is available.
                ImageView econoIcon = (ImageView) contentView.findViewById(2131231339);
                iconViews.put("12", econoIcon);
                modeById.put(econoIcon.getId(), "12");
                econoIcon.setOnTouchListener(this);
            }
        } else {
            // No icon row matches: no icons are wired
            String modeForFallback = (unitKey.equals("3") && currentMode.equals("12")) ? "0" : currentMode;
            if (!iconViews.isEmpty())
                selectMode(modeForFallback);
            super.showAnchored(anchor);
            return;
        }

        // On unit key "3" an active econo mode is shown with the standard icon highlighted.
        String adjustedMode = (unitKey.equals("3") && currentMode.equals("12")) ? "0" : currentMode;
        selectMode(adjustedMode);
        super.showAnchored(anchor);
    }

    /**
     * Handles touch events for the special mode popup.
     *
     * Pressing a mode icon shows its hold drawable; releasing on the icon
     * selects the mode and sends it. Moving off the icon, or releasing on the
     * current mode, restores the icons. The bar view's touches go to the base popup.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case 2131231181:
                super.handleSelectionTouch(v, event);
                break;
            case 2131231336: // econo icon (three modes)
            case 2131231337: // standard icon (three modes)
            case 2131231338: // standard icon (two modes)
            case 2131231339: // powerful or econo icon (two modes)
            case 2131231340: // powerful icon (three modes)
                // The view ID maps to a mode only after showAnchored has registered it.
                String targetId = modeById.get(v.getId());
                String holdName = holdIconNames.get(targetId);
                int holdResId = resources.getIdentifier(holdName, "drawable", activity.getPackageName());
                ImageView targetIcon = iconViews.get(targetId);

                switch (event.getAction()) {
                    // Actions 0, 1, 2 and 3 are MotionEvent ACTION_DOWN, ACTION_UP, ACTION_MOVE and
                    // ACTION_CANCEL.
                    case 0: // press → highlight
                        targetIcon.setImageResource(holdResId);
                        break;
                    case 1: // release → activate and send settings
                        // Releasing on the already active mode sends nothing; refreshIcons only
                        // replaces the hold drawable with the stored one.
                        if (currentMode.equals(targetId)) {
                            refreshIcons();
                            break;
                        }

                        // The release must land within the icon plus margin. Otherwise the hold
                        // drawable stays until the next refresh.
                        if (ControlUtils.isTouchInside(event, targetIcon).booleanValue()) {
                            selectMode(targetId);

                            // Update the summary icon to match new mode
                            String summaryIconName = summaryIconNames.get(targetId);
                            int summaryIconResId = resources.getIdentifier(summaryIconName, "drawable", activity.getPackageName());
                            summaryIcon.setImageResource(summaryIconResId);

                            // previousMode must be saved before currentMode changes, because
                            // switching to standard has to name the mode being turned off.
                            previousMode = currentMode;
                            currentMode = targetId;
                            updateTitle();

                            // Send the appropriate API command
                            pendingParams = new HashMap<>();
                            String spMode;
                            // Example: econo active, tap standard gives set_spmode=0,
                            // spmode_kind=12; from standard, tap powerful gives set_spmode=1,
                            // spmode_kind=2.
                            if (currentMode.equals("0")) {
                                // Standard mode: turn off whatever was previously active
                                pendingParams.put("set_spmode", "0");
                                spMode = previousMode;
                            } else {
                                // Special mode selected: activate it
                                pendingParams.put("set_spmode", "1");
                                spMode = currentMode;
                            }

                            pendingParams.put("spmode_kind", spMode);
                            SettingsSender.send(pendingParams);
                            // updateTitle only changes headerTitle, so the visible title is pushed
                            // here.
                            titleView.setText(headerTitle);
                        }
                        break;
                    case 2: // move → revert if moved outside
                        if (!ControlUtils.isTouchInside(event, targetIcon).booleanValue())
                            refreshIcons();
                        break;
                    case 3: // cancel → revert
                        refreshIcons();
                        break;
                    default:
                        break;
                }
                break;
            default:
                // Views outside the listed IDs get the base class press highlight.
                handlePressHighlight(v, event);
        }

        // Returning true for every event keeps the view receiving ACTION_MOVE and ACTION_UP after
        // ACTION_DOWN.
        return true;
    }
}
