/*
 * Holds fixed lists of layer, tab and bar IDs grouped by role. The lists are read-only, so adding
 * or removing an entry throws UnsupportedOperationException.
 */
package jp.co.peldarel.wwapp.layers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.peldarel.dknetlib.ScheduleConstants;

public final class LayerGroups extends ScheduleConstants
{
    public static final List<String> sensorLayerIds = Collections.unmodifiableList(Arrays.asList("sensor_info_layer", "operating_mode_layer", "circle_temperature_image_layer", "circle_temperature_text_layer", "gradiationbar360", "optional_function_layout"));

    /**
     * operating_mode_layer and the two circle temperature layers appear in both this list and
     * sensorLayerIds.
     */
    public static final List<String> circleLayerIds = Collections.unmodifiableList(Arrays.asList("operating_mode_layer", "circle_temperature_image_layer", "circle_temperature_text_layer", "circle_text_only"));

    // 節電
    public static final List<String> powerSavingLayerIds = Collections.unmodifiableList(Arrays.asList("power_saving_L_layer", "power_saving_M_layer", "power_saving_H_layer"));

    // 曜日
    public static final List<String> dayTabIds = Collections.unmodifiableList(Arrays.asList("sunday_tab", "monday_tab", "tuesday_tab", "wednesday_tab", "thursday_tab", "friday_tab", "saturday_tab"));
    /**
     * The bars follow the same Sunday-first order as dayTabIds, so one index picks a day's tab and
     * bar. For example, index 1 gives monday_tab and monday_bar.
     */
    public static final List<String> dayBarIds = Collections.unmodifiableList(Arrays.asList("sunday_bar", "monday_bar", "tuesday_bar", "wednesday_bar", "thursday_bar", "friday_bar", "saturday_bar"));
}
