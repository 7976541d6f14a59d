/*
 * Drives a schedule screen's fan-level selector, made of seven image buttons for the codes 10, 11
 * and 1 to 5 plus a text label. refresh and restoreSelection first rebuild which buttons are shown
 * for an operation mode. They use per-mode fan-rate settings loaded from the device and cached,
 * then light the current or saved level. onTouch maps each touched view id to one level and, when
 * the finger is lifted inside that button, lights it and updates the label. selectedLevel and
 * enabled are the shared state: levels 1 to 5 light cumulatively like a bar, while 10 and 11 light
 * alone and clear enabled. refresh or restoreSelection should run before touches arrive, because
 * touch handling parses selectedLevel as an integer.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.a.a.state.AirflowMode;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ItemHolder;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class ScheduleLevelPanel {

    /**
     * Used only to resolve string resources in labelFor.
     */
    MainActivity activity;
    /**
     * Its first endpoint is the key for loading the device capability in updateImages, so it must
     * be set, with at least one endpoint, before refresh or restoreSelection runs.
     */
    DeviceNode unitInfo;
    /**
     * Read only by updateFromState; while it is null, the default selection falls to level 1
     * rather than auto.
     */
    DeviceCapability controller;

    private ImageView imageLevel10, imageLevel11, imageLevel1, imageLevel2, imageLevel3, imageLevel4, imageLevel5;
    /**
     * Code of the lit level as a string: "10", "11" or "1" to "5". It is null until refresh,
     * restoreSelection or a completed touch sets it.
     */
    String selectedLevel;
    private TextView levelText;
    /**
     * True while a numbered level 1 to 5 is selected and false after 10 or 11 is chosen;
     * handleTouchUpdate uses it to decide whether numbered buttons at or below the selection are
     * drawn lit.
     */
    private boolean enabled = false;
    /**
     * Holds the same seven views in the order 10, 11, 1 to 5; it is used only to hide them all at
     * once in updateImages.
     */
    private ArrayList<ImageView> levelImages = new ArrayList<>();

    public ScheduleLevelPanel(MainActivity mainActivity, ImageView imageLevel10, ImageView imageLevel11, ImageView imageLevel1, ImageView imageLevel2, ImageView imageLevel3, ImageView imageLevel4, ImageView imageLevel5, TextView textViewLevel) {
        
        activity = mainActivity;

        this.imageLevel10 = imageLevel10;
        levelImages.add(this.imageLevel10);
        this.imageLevel11 = imageLevel11;
        levelImages.add(this.imageLevel11);
        this.imageLevel1 = imageLevel1;
        levelImages.add(this.imageLevel1);
        this.imageLevel2 = imageLevel2;
        levelImages.add(this.imageLevel2);
        this.imageLevel3 = imageLevel3;
        levelImages.add(this.imageLevel3);
        this.imageLevel4 = imageLevel4;
        levelImages.add(this.imageLevel4);
        this.imageLevel5 = imageLevel5;
        levelImages.add(this.imageLevel5);

        this.levelText = textViewLevel;
        // The cache is per panel instance, so fan-rate settings fetched for a mode are reused for
        // as long as this panel lives.
        levelCache = new HashMap<Integer, ItemHolder>();

    }

    /* 回転速度コード→表示str */
    private String labelFor(String levelCode) {
        // A null code throws NullPointerException at this switch. Example: "3" yields the
        // air_conditioning text, a space, and whatever ControlUtils.adjustMode returns for "3"
        // with the current unitSuffix. Any code outside the seven, such as "0", falls through to
        // the auto label.
        switch (levelCode) {
            case "10":
                return activity.getString(R.string.auto);
            case "11":
                return activity.getString(R.string.auto_econo);
            case "1":
                return activity.getString(R.string.air_conditioning) + " 1";
            case "2":
                return activity.getString(R.string.air_conditioning) + " 2";
            case "3":
                return activity.getString(R.string.air_conditioning) + " " + ControlUtils.adjustMode("3", unitSuffix);
            case "4":
                return activity.getString(R.string.air_conditioning) + " 4";
            case "5":
                return activity.getString(R.string.air_conditioning) + " " + ControlUtils.adjustMode("5", unitSuffix);
        }
        return activity.getString(R.string.auto);
    }

    /**
     * Read only for levels 3 and 5 in labelFor; nothing in this class reassigns it.
     */
    String unitSuffix = "5"; //適当な初期値

    /**
     * Turns on only one image and never turns others off, so it relies on updateImages having
     * drawn every button off just before; otherwise earlier lit images would stay lit.
     */
    private void updateFromState() {
        // A null controller takes the else branch, selecting level 1 and setting enabled.
        if (controller != null && controller.isAutoFanRateEnabled()) {
            imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_on);
            selectedLevel="10";
            levelText.setText(labelFor(selectedLevel));
            enabled = false;
        } else {
            imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
            selectedLevel="1";
            levelText.setText(labelFor(selectedLevel));
            enabled = true;
        }
    }

    // タッチ中のボタン画像を更新し、ボタン内で指が離された場合にtrueを返す
    private static boolean handleTouchUpdate(MotionEvent motionEvent, ImageView imageLevel, String selectedLevel, String level,
                                             boolean state, int resOn, int resTouchDown, int resOff) {
        boolean isMotionInside = false;
        // While the finger is inside, the image is left alone, so the pressed image set on
        // ACTION_DOWN stays shown during moves.
        if (ControlUtils.isTouchInside(motionEvent, imageLevel)) {
            isMotionInside = true;
        } else {
            // Rule for the resting image: if 10 is selected, only button 10 is on; if 11 is
            // selected, only 11; otherwise a button is on when state is true and the selected
            // level is at least its own. Example: selected "3" with state true draws "2" on and
            // "4" off. A null or non-numeric selectedLevel makes parseInt throw
            // NumberFormatException here.
            if ((Integer.parseInt(selectedLevel) == Integer.parseInt("10")) ? Integer.parseInt(level) == Integer.parseInt("10") :
				(Integer.parseInt(selectedLevel) == Integer.parseInt("11")) ? Integer.parseInt(level) == Integer.parseInt("11") :
				state && ((Integer.parseInt(selectedLevel) >= Integer.parseInt(level)))) {
                imageLevel.setImageResource(resOn);
            } else {
                imageLevel.setImageResource(resOff);
            }
        }

        // Checked after the redraw above, so the pressed image wins even when the down event lands
        // outside the bounds test.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            imageLevel.setImageResource(resTouchDown);
        }

        // A cancelled gesture gets no release, so the resting image is restored with the same rule
        // as above.
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if ((Integer.parseInt(selectedLevel) == Integer.parseInt("10")) ? Integer.parseInt(level) == Integer.parseInt("10") :
                    (Integer.parseInt(selectedLevel) == Integer.parseInt("11")) ? Integer.parseInt(level) == Integer.parseInt("11") :
                            state && ((Integer.parseInt(selectedLevel) >= Integer.parseInt(level)))) {
                imageLevel.setImageResource(resOn);
            } else {
                imageLevel.setImageResource(resOff);
            }
        }

        // Only a release inside counts as a selection; a release outside keeps the image drawn by
        // the outside branch and returns false, leaving the selection unchanged.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && isMotionInside) {
            return true;
        }
        return false;
    }

    // モードごとの風量設定をキャッシュする
    private HashMap<Integer, ItemHolder> levelCache;
    /**
     * Resets every button to its off image and then shows only the levels the device lists for
     * this mode; callers light the selection afterwards.
     */
    private void updateImages(OperationMode mode){
        imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_off);
        imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_off);
        imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_off);
        imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_off);
        imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_off);
        imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_off);
        imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_off);

        // Every button is hidden first, so a level missing from the mode's settings stays hidden.
        for (ImageView v : levelImages){
            v.setVisibility(View.GONE);
        }

        // The enum's code is the cache key; a null mode throws NullPointerException here.
        int key = mode.code;
        ItemHolder item = levelCache.get(key);
        // Together the two checks amount to a null test: a missing key and a stored null both lead
        // to a fetch.
        if (!levelCache.containsKey(key) || levelCache.get(key)==null) {
            // The object loaded for the first endpoint is cast to DeviceCapability, and its
            // fan-rate list for this mode drives the loop below.
            item = ((DeviceCapability) DeviceSession.getEventBus().load(unitInfo.endpoints.get(0))).getFanRateSettings(mode);
            //Unknownが入っている場合はキャッシュしない
            if (!item.items.contains(AirflowMode.Unknown)) {
                levelCache.put(key, item);
            }
        }


        // Each entry is unboxed as an Integer; values other than the seven known codes match no
        // case and are skipped.
        for(int i=0;i<item.items.size();i++){
            Integer level = (Integer) item.items.get(i);
            switch (level){
                case 5:
                    imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_off);
                    imageLevel5.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_off);
                    imageLevel4.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_off);
                    imageLevel3.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_off);
                    imageLevel2.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_off);
                    imageLevel1.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_off);
                    imageLevel10.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_off);
                    imageLevel11.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Expects updateImages to have run first, since it only turns images on. Modes not listed here
     * leave selectedLevel as it was and every button drawn off.
     */
    private void applyMode(OperationMode mode) {
        switch (mode) {
            case Auto:
            case Cool:
            case Heat:
            case Fan:
            case Humidity:
                updateFromState();
                break;
            // Dry selects auto without consulting controller and leaves enabled unchanged.
            case Dry:
                imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_on);
                selectedLevel="10";
                levelText.setText(labelFor(selectedLevel));
                break;
        }
    }

    /**
     * View ids map to levels as follows: schedule_circle_view 5, button_swing 4, button_rightarrow
     * 3, button_leftarrow 2, button_downarrow 1, button_uparrow 10, button_centerarrow 11. Events
     * for any other id are ignored, and a selection changes only when handleTouchUpdate reports a
     * release inside.
     */
    final void onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.schedule_circle_view:
                // Choosing 5 lights every numbered level from 1 to 5 and turns 10 and 11 off.
                if (handleTouchUpdate(event, imageLevel5, selectedLevel, "5", enabled,
                        R.drawable.btn_schedule_level_5_on, R.drawable.btn_schedule_level_5_touch,
                        R.drawable.btn_schedule_level_5_off)) {
                    imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_off);
                    imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_off);
                    imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                    imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_on);
                    imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_on);
                    imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_on);
                    imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_on);
                    selectedLevel="5";
                    levelText.setText(labelFor(selectedLevel));
                    enabled = true;
                }
                break;
            case R.id.button_swing:
                // Same bar pattern: levels 1 to 4 lit, 5 off, and 10 and 11 off.
                if (handleTouchUpdate(event, imageLevel4, selectedLevel, "4", enabled,
                        R.drawable.btn_schedule_level_4_on, R.drawable.btn_schedule_level_4_touch,
                        R.drawable.btn_schedule_level_4_off)) {
                    imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_off);
                    imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_off);
                    imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                    imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_on);
                    imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_on);
                    imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_on);
                    imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_off);
                    selectedLevel="4";
                    levelText.setText(labelFor(selectedLevel));
                    enabled = true;
                }
                break;
            case R.id.button_rightarrow:
                // Levels 1 to 3 lit; 4, 5, 10 and 11 off.
                if (handleTouchUpdate(event, imageLevel3, selectedLevel, "3", enabled,
                        R.drawable.btn_schedule_level_3_on, R.drawable.btn_schedule_level_3_touch,
                        R.drawable.btn_schedule_level_3_off)) {
                    imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_off);
                    imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_off);
                    imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                    imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_on);
                    imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_on);
                    imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_off);
                    imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_off);
                    selectedLevel="3";
                    levelText.setText(labelFor(selectedLevel));
                    enabled = true;
                }
                break;
            case R.id.button_leftarrow:
                if (handleTouchUpdate(event, imageLevel2, selectedLevel, "2", enabled,
                        R.drawable.btn_schedule_level_2_on, R.drawable.btn_schedule_level_2_touch,
                        R.drawable.btn_schedule_level_2_off)) {
                    imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_off);
                    imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_off);
                    imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                    imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_on);
                    imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_off);
                    imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_off);
                    imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_off);
                    selectedLevel="2";
                    levelText.setText(labelFor(selectedLevel));
                    enabled = true;
                }
                break;
            case R.id.button_downarrow:
                // Only level 1 is lit among the numbered buttons.
                if (handleTouchUpdate(event, imageLevel1, selectedLevel, "1", enabled,
                        R.drawable.btn_schedule_level_1_on, R.drawable.btn_schedule_level_1_touch,
                        R.drawable.btn_schedule_level_1_off)) {
                    imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_off);
                    imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_off);
                    imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                    imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_off);
                    imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_off);
                    imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_off);
                    imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_off);
                    selectedLevel="1";
                    levelText.setText(labelFor(selectedLevel));
                    enabled = true;
                }
                break;
            case R.id.button_uparrow:
                // Auto lights alone; clearing enabled keeps numbered buttons drawn off when later
                // touches redraw them from outside.
                if (handleTouchUpdate(event, imageLevel10, selectedLevel, "10", enabled,
                        R.drawable.btn_schedule_level_10_on, R.drawable.btn_schedule_level_10_touch,
                        R.drawable.btn_schedule_level_10_off)) {
                    imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_on);
                    imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_off);
                    imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_off);
                    imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_off);
                    imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_off);
                    imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_off);
                    imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_off);
                    selectedLevel="10";
                    levelText.setText(labelFor(selectedLevel));
                    enabled = false;
                }
                break;
            case R.id.button_centerarrow:
                // Same as auto but for code 11, which also lights alone and clears enabled.
                if(handleTouchUpdate(event,imageLevel11,selectedLevel,"11", enabled,
                                R.drawable.btn_schedule_level_11_on,R.drawable.btn_schedule_level_11_touch,
                                R.drawable.btn_schedule_level_11_off)) {
                    imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_off);
                    imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_on);
                    imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_off);
                    imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_off);
                    imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_off);
                    imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_off);
                    imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_off);
                    selectedLevel="11";
                    levelText.setText(labelFor(selectedLevel));
                    enabled = false;
                    // This break sits inside the if, but as the last case it changes nothing when
                    // the if is false.
                    break;
                }
        }
    }

    /**
     * Redraws the buttons offered for the given mode, then lights the saved level the same way a
     * touch would. The images, the text, enabled and selectedLevel are restored.
     */
    final void restoreSelection(String savedLevel, OperationMode savedWindDirection) {
        // Redraws every button off with visibility for the mode first, so each case below only
        // needs to turn images on.
        updateImages(savedWindDirection);
        // Assigned before the switch; the default branch then overwrites it through
        // updateFromState. Example: a saved "7" ends as "10" or "1" depending on controller.
        selectedLevel = savedLevel;

        // A null savedLevel throws NullPointerException at this switch.
        switch (savedLevel) {
            // Numbered levels light as a bar, matching what a touch on that level draws.
            case "5":
                imageLevel5.setImageResource(R.drawable.btn_schedule_level_5_on);
                imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_on);
                imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_on);
                imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_on);
                imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                levelText.setText(labelFor(savedLevel));
                enabled = true;
                break;
            case "4":
                imageLevel4.setImageResource(R.drawable.btn_schedule_level_4_on);
                imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_on);
                imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_on);
                imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                levelText.setText(labelFor(savedLevel));
                enabled = true;
                break;
            case "3":
                imageLevel3.setImageResource(R.drawable.btn_schedule_level_3_on);
                imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_on);
                imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                levelText.setText(labelFor(savedLevel));
                enabled = true;
                break;
            case "2":
                imageLevel2.setImageResource(R.drawable.btn_schedule_level_2_on);
                imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                levelText.setText(labelFor(savedLevel));
                enabled = true;
                break;
            case "1":
                imageLevel1.setImageResource(R.drawable.btn_schedule_level_1_on);
                levelText.setText(labelFor(savedLevel));
                enabled = true;
                break;
            // Codes 10 and 11 light alone and clear enabled, as a touch on them does.
            case "10":
                imageLevel10.setImageResource(R.drawable.btn_schedule_level_10_on);
                levelText.setText(labelFor(savedLevel));
                enabled = false;
                break;
            case "11":
                imageLevel11.setImageResource(R.drawable.btn_schedule_level_11_on);
                levelText.setText(labelFor(savedLevel));
                enabled = false;
                break;
            default:
                updateFromState();
                break;
        }
    }

    /**
     * Order matters: updateImages clears and shows the mode's buttons before applyMode lights a
     * single one.
     */
    final void refresh(OperationMode mode) {
        updateImages(mode);
        applyMode(mode);
    }
}
