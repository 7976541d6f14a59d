package jp.co.peldarel.wwapp.view.unitcontrol;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Streamer function selector; displays 2 icon buttons
 * (streamer off "0" / streamer on "13").
 */
public final class StreamerControl extends BasePopup {
    /** Maps displayed mode IDs ("0", "13") to their view objects */
    private HashMap<String, ImageView> iconViews = new HashMap<>();
    /** Maps view resource IDs back to mode IDs */
    private HashMap<Integer, String> modeById = new HashMap<>();
    /** Current drawable resource ID per mode */
    private HashMap<String, Integer> iconResIds = new HashMap<>();

    /** Ordered list of streamer modes */
    private final List modeList = Arrays.asList(new String[] {"0", "13"});
    /** Currently active mode */
    String currentMode;
    private String headerTitle;

    private HashMap<String, String> summaryIconNames;
    private HashMap<String, String> onIconNames;
    private HashMap<String, String> offIconNames;
    private HashMap<String, String> holdIconNames;
    private TextView titleView;
    private ImageView summaryIcon;

    /**
     * Constructor. Parses current adv params and loads streamer icon maps.
     */
    public StreamerControl(UnitDetailFragment host, BottomMenuController menu) {
        super(host);
        summaryIconNames = menu.streamerOnIcons;
        summaryIcon = menu.streamerIcon;

        // Parse current mode from adv params
        try {
            // A missing "adv" entry throws NullPointerException and leaves the streamer at "0".
            // Any value other than "13" also counts as "0".
            currentMode = Arrays.asList(params.get("adv").split("/", 0)).contains("13") ? "13" : "0";
        } catch (NullPointerException e) {
            currentMode = "0";
        }

        updateTitle();

        int onResId = resources.getIdentifier("streamer_function_icon_on", "xml", activity.getPackageName());
        onIconNames = (HashMap) XmlMapLoader.loadMap(activity, onResId);
        int offResId = resources.getIdentifier("streamer_function_icon_off", "xml", activity.getPackageName());
        offIconNames = (HashMap) XmlMapLoader.loadMap(activity, offResId);
        int holdResId = resources.getIdentifier("streamer_function_icon_hld", "xml", activity.getPackageName());
        holdIconNames = (HashMap) XmlMapLoader.loadMap(activity, holdResId);
    }

    /** Re-applies the current iconResIds to all mode icon views */
    private void refreshIcons() {
        // Needs iconResIds entries for both modes, which selectMode fills during showAnchored.
        for (int i = 0; i < modeList.size(); i++) {
            String mode = String.valueOf(modeList.get(i));
            iconViews.get(mode).setImageResource(iconResIds.get(mode).intValue());
        }
    }

    /**
     * Highlights the target mode icon with the "on" drawable
     * and resets all other mode icons to their "off" drawables.
     */
    private void selectMode(String targetMode) {
        // iconViews is filled only in showAnchored, so this must not run before the icons are
        // wired.
        ImageView targetIcon = iconViews.get(targetMode);
        String onName = onIconNames.get(targetMode);
        int onResId = resources.getIdentifier(onName, "drawable", activity.getPackageName());
        targetIcon.setImageResource(onResId);
        iconResIds.put(targetMode, onResId);

        for (int i = 0; i < modeList.size(); i++) {
            String modeId = String.valueOf(modeList.get(i));
            if (!modeId.equals(targetMode)) {
                ImageView icon = iconViews.get(modeId);
                String offName = offIconNames.get(modeId);
                int offResId = resources.getIdentifier(offName, "drawable", activity.getPackageName());
                icon.setImageResource(offResId);
                iconResIds.put(modeId, offResId);
            }
        }
    }

    /** Sets the popup header title based on the current mode */
    private void updateTitle() {
        String titleText;
        byte modeIndex = -1;
        // 48 and 1570 are the String hash codes of "0" and "13"; equals rejects other strings with
        // the same hash.
        switch (currentMode.hashCode()) {
            case 48:
                if (currentMode.equals("0"))
                    modeIndex = 0;
                break;
            case 1570:
                if (currentMode.equals("13"))
                    modeIndex = 1;
        }

        switch (modeIndex) {
            // Only "13" gets the "on" title; "0" and anything else fall to the default.
            case 1:
                titleText = activity.getString(2131624064);
                break;
            default:
                titleText = activity.getString(2131624062);
        }

        headerTitle = titleText;
    }

    /**
     * Builds and shows the streamer popup. Wires touch listeners and initializes icon states.
     */
    @Override
    final void showAnchored(View anchor) {
        if (isShowing)
            return;

        contentView = (LinearLayout) inflater.inflate(2131361908, null);

        // Set header title
        titleView = (TextView) contentView.findViewById(2131231190);
        titleView.setText(headerTitle);

        // Bar whose touches are handled by the base popup
        TextView modeRowbar = (TextView) contentView.findViewById(2131231186);
        modeRowbar.setOnTouchListener(this);

        // Wire up streamer off icon
        ImageView offIcon = (ImageView) contentView.findViewById(2131231360);
        iconViews.put("0", offIcon);
        modeById.put(offIcon.getId(), "0");
        offIcon.setOnTouchListener(this);

        // Wire up streamer on icon
        ImageView onIcon = (ImageView) contentView.findViewById(2131231361);
        iconViews.put("13", onIcon);
        modeById.put(onIcon.getId(), "13");
        onIcon.setOnTouchListener(this);

        // Icons must be registered above before selectMode looks them up.
        selectMode(currentMode);
        super.showAnchored(anchor);
    }

    /**
     * Handles touch events for the streamer popup.
     *
     * Pressing a mode icon shows its hold drawable; releasing on the icon
     * selects the mode and sends it. Moving off the icon, or releasing on the
     * current mode, restores the icons. The bar view's touches go to the base popup.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case 2131231186:
                super.handleSelectionTouch(v, event);
                break;
            case 2131231360: // streamer off icon
            case 2131231361: // streamer on icon
                // The view ID maps to a mode only after showAnchored has registered it.
                String targetId = modeById.get(v.getId());
                String holdName = holdIconNames.get(targetId);
                int holdResId = resources.getIdentifier(holdName, "drawable", activity.getPackageName());
                ImageView targetIcon = iconViews.get(targetId);

                switch (event.getAction()) {
                    case 0: // press → highlight
                        targetIcon.setImageResource(holdResId);
                        break;
                    case 1: // release → activate and send settings
                        // Releasing on the active mode sends nothing; refreshIcons only replaces
                        // the hold drawable with the stored one.
                        if (currentMode.equals(targetId)) {
                            refreshIcons();
                            break;
                        }

                        if (ControlUtils.isTouchInside(event, targetIcon).booleanValue()) {
                            selectMode(targetId);

                            // Update the summary icon to match new mode
                            String summaryIconName = summaryIconNames.get(targetId);
                            int summaryIconResId = resources.getIdentifier(summaryIconName, "drawable", activity.getPackageName());
                            summaryIcon.setImageResource(summaryIconResId);

                            // currentMode changes after selectMode, and before updateTitle and the
                            // request, which both read the new value.
                            currentMode = targetId;
                            updateTitle();

                            // Send streamer on/off command
                            pendingParams = new HashMap<>();
                            // The request carries only on or off: "13" sends 1 and "0" sends 0.
                            String enStreamer = currentMode.equals("13") ? "1" : "0";
                            pendingParams.put("en_streamer", enStreamer);
                            SettingsSender.send(pendingParams);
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
                handlePressHighlight(v, event);
        }

        // Returning true keeps ACTION_MOVE and ACTION_UP coming after ACTION_DOWN.
        return true;
    }
}
