/*
 * Runs a popup where the user picks the vertical air-direction level of one air-conditioner unit,
 * and keeps the bottom-bar direction icon in step with that choice. The constructor loads three
 * maps from level code to drawable name (on, off and hold), chosen by stepType. bindValues
 * inflates the layout, registers one icon per offered level, makes this object their touch
 * listener, then paints the icons and the label from getCurrentLevel. onTouch shows the hold icon
 * while an icon is pressed. A release inside a different icon commits "f_dir_ud", records
 * chosenLevel, and refreshes the label and, if setDirectionIcon has stored one, the bottom-bar
 * icon.
 */
package jp.co.peldarel.wwapp.view.unitcontrol

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.peldarel.dknetlib.info.DeviceSession
import jp.co.peldarel.dknetlib.info.impl.BaseResult
import jp.co.peldarel.dknetlib.info.impl.MessageType
import jp.co.peldarel.dknetlib.a.a.state.AirConditionerState
import jp.co.peldarel.dknetlib.a.a.state.FanLevel
import jp.co.peldarel.dknetlib.convert.DeviceNode

/**
 * stepType 6 selects the level-5 icon maps and bottom-bar map. In setDirectionIcon, only the
 * values 2 and 6 get a level-specific icon. node is the unit whose state is read from the session
 * listener registry.
 */
class VerticalDirectionControl(remoFragment: UnitDetailFragment, private val stepType: Int, private val node: DeviceNode) :
    BasePopup(remoFragment), View.OnTouchListener {

    /**
     * Level codes offered by the popup, set on each bindValues. A size of 6 picks the six-icon
     * layout and any other size the two-icon layout. Entries are compared as Int and used as map
     * keys through toString().
     */
    private var selectedValues: ArrayList<Any>? = null
    private var levelLabel: TextView? = null
    /**
     * Icon views keyed by level code string, e.g. "1". Filled only for views found in the inflated
     * layout.
     */
    private val iconViews = HashMap<String, ImageView>()
    /**
     * Drawable id last painted on each level's icon by applyIconState. refreshIcons reads an entry
     * for every selected value, so applyIconState must run first.
     */
    private val iconResourceIds = HashMap<String, Int>()
    // Direction level selected by each icon, keyed by the icon's view id
    private var levelByViewId = HashMap<Int, FanLevel>()
    /**
     * These hold level code string to drawable name. The safe cast leaves a map null when the
     * loaded object is not a HashMap, and every lookup then yields a null icon name.
     */
    private val onIconNames: HashMap<String, String>?
    private val offIconNames: HashMap<String, String>?
    private val holdIconNames: HashMap<String, String>?
    // The level last sent from here and the bottom-bar icon that shows it, until the next sync
    // builds a new control from the unit's answer
    private var chosenLevel: String? = null
    private var directionIcon: ImageView? = null

    init {
        val defaultLevelName = "vertical_direction_level_0"
        val level5Name = "vertical_direction_level_5"
        val onSuffix = "_on_icon_popup_window"
        val offSuffix = "_off_icon_popup_window"
        val holdSuffix = "_hold_icon_popup_window"
        val onXmlName: String
        val offXmlName: String
        val holdXmlName: String
        // Any stepType other than 6 falls back to the level_0 resources.
        if (stepType == 6) {
            onXmlName = level5Name + onSuffix
            offXmlName = level5Name + offSuffix
            holdXmlName = level5Name + holdSuffix
        } else {
            onXmlName = defaultLevelName + onSuffix
            offXmlName = defaultLevelName + offSuffix
            holdXmlName = defaultLevelName + holdSuffix
        }
        onIconNames = XmlMapLoader.loadMap(
            activity,
            resources.getIdentifier(onXmlName, "xml", activity.packageName)
        ) as? HashMap<String, String>
        offIconNames = XmlMapLoader.loadMap(
            activity,
            resources.getIdentifier(offXmlName, "xml", activity.packageName)
        ) as? HashMap<String, String>
        holdIconNames = XmlMapLoader.loadMap(
            activity,
            resources.getIdentifier(holdXmlName, "xml", activity.packageName)
        ) as? HashMap<String, String>
    }

    /**
     * The result is truncated, not rounded: 13 dp at density 2.75 gives 35.75, so 35 px.
     */
    private fun dpToPx(dp: Float): Int {
        return (dp * activity.resources.displayMetrics.density).toInt()
    }

    /**
     * Paints the on icon for selectedLevel only when its Int value is among selectedValues, and
     * the off icon for every other offered level. For values [0, 1] and "1", level 1 gets on and
     * level 0 gets off. A level that is not offered leaves all icons off. Each painted id is
     * cached for refreshIcons.
     */
    private fun applyIconState(selectedLevel: String) {
        val selectedValues = selectedValues
        val iconName: String?
        val iconResourceId: Int
        var iconName1: String?
        var iconResourceId1: Int
        if (selectedValues != null && selectedValues.contains(selectedLevel.toInt())) {
            iconName = onIconNames?.get(selectedLevel)
            iconResourceId = resources.getIdentifier(iconName, "drawable", activity.packageName)
            iconViews.get(selectedLevel)?.setImageResource(iconResourceId)
            iconResourceIds.put(selectedLevel, iconResourceId)
        }
        val selectedValues1 = selectedValues
        if (selectedValues1 != null) {
            val size = selectedValues1.size
            var value: Any
            var str: String
            var index = 0
            while (index < size) {
                value = selectedValues1.get(index)
                str = value.toString()
                if (str != selectedLevel) {
                    iconName1 = offIconNames?.get(str)
                    iconResourceId1 = resources.getIdentifier(iconName1, "drawable", activity.packageName)
                    // Each offered value needs a registered icon, or the !! throws.
                    iconViews.get(str)!!.setImageResource(iconResourceId1)
                    iconResourceIds.put(str, iconResourceId1)
                }
                index++
            }
        }
    }

    /**
     * Repaints every offered icon with its cached id, undoing a hold icon shown during a press
     * that did not end in a selection.
     */
    private fun refreshIcons() {
        val selectedValues = selectedValues
        var iconResourceId: Int
        if (selectedValues != null) {
            val size: Int = selectedValues.size
            var value: Any
            var str: String
            var index = 0
            while (index < size) {
                value = selectedValues.get(index)
                str = value.toString()
                iconResourceId = iconResourceIds.get(str)!!
                iconViews.get(str)!!.setImageResource(iconResourceId)
                index++
            }
        }
    }

    /**
     * Maps the level code to a string resource for the label. Codes outside Swing and Level1 to
     * Level5 take the else resource. Does nothing before bindValues has found the label view.
     */
    private fun updateLabel(selectedLevel: String) {
        val levelLabel = levelLabel
        if (levelLabel != null) {
            val level: FanLevel = FanLevel.Lookup.fromCode(selectedLevel.toInt())
            val textId: Int
            when (level) {
                FanLevel.Swing -> textId = 2131624013
                FanLevel.Level1 -> textId = 2131624014
                FanLevel.Level2 -> textId = 2131624015
                FanLevel.Level3 -> textId = 2131624016
                FanLevel.Level4 -> textId = 2131624017
                FanLevel.Level5 -> textId = 2131624018
                else -> textId = 2131624012
            }
            levelLabel.text = activity.getString(textId)
        }
    }

    /**
     * Prefers the level chosen here. Otherwise it uses the fan level in the unit's control state,
     * and falls back to the Off code when there is no state or no level.
     */
    fun getCurrentLevel(): String {
        chosenLevel?.let { return it }
        val airConditionerState =
            DeviceSession.getListenerRegistry().findListener(this.node as BaseResult?, MessageType.DKControlInfo) as? AirConditionerState
                ?: return FanLevel.Off.code.toString()
        return airConditionerState.status?.fanLevel?.code?.toString() ?: FanLevel.Off.code.toString()
    }

    /**
     * Returns without any change while a popup is already showing. Order matters: selectedValues
     * must be set before the icons are painted, the icons must be registered before
     * applyIconState, and levelLabel must be set before updateLabel.
     */
    fun bindValues(v: View, values: ArrayList<Any>) {
        var view: View?
        val levelLabel: TextView?
        if (BasePopup.isShowing) {
            return
        }
        this.selectedValues = values
        val verticalAirDirection = 2131361909
        contentView = inflater.inflate(verticalAirDirection, null as ViewGroup?) as LinearLayout
        val selectedValues = this.selectedValues
        // Six values give Swing plus Levels 5 down to 1. Any other count gives only Off and Swing.
        val levelIds: Array<Pair<Int, FanLevel>> = if (selectedValues != null && selectedValues.size == 6) {
            arrayOf(
                Pair(2131231520, FanLevel.Swing),
                Pair(2131231380, FanLevel.Level5),
                Pair(2131231379, FanLevel.Level4),
                Pair(2131231378, FanLevel.Level3),
                Pair(2131231377, FanLevel.Level2),
                Pair(2131231376, FanLevel.Level1)
            )
        } else {
            arrayOf(
                Pair(2131231519, FanLevel.Off),
                Pair(2131231520, FanLevel.Swing)
            )
        }
        levelByViewId = hashMapOf(*levelIds)
        // A view id missing from the layout, or not an ImageView, is skipped and gets no icon
        // entry.
        levelByViewId.forEach { (viewId, level) ->
            val iconView: ImageView? = contentView.findViewById<View>(viewId) as? ImageView
            if (iconView != null) {
                iconView.visibility = View.VISIBLE
                iconViews.put(level.code.toString(), iconView)
                iconView.setOnTouchListener(this@VerticalDirectionControl)
            }
        }
        applyIconState(getCurrentLevel())
        val selectedValues2 = this.selectedValues
        val itemCount = selectedValues2?.size
        // Six items give a 13 dp left margin to each icon except Swing. Two items give Off a 32 dp
        // right margin and the other icon a 32 dp left margin. Any other count gives 0.
        val marginDp = if (itemCount == 6) 13 else if (itemCount == 2) 32 else 0
        selectedValues2?.forEach {
            val level = it as? Int
            val code = it.toString()
            // Every offered value must match an icon registered above, or the !! throws.
            val fanIcon = iconViews[code]!!
            val marginParams = fanIcon.layoutParams as? ViewGroup.MarginLayoutParams
            when {
                itemCount == 2 && level == FanLevel.Off.code -> {
                    marginParams?.setMargins(0, 0, dpToPx(marginDp.toFloat()), 0)
                }
                // The Swing icon of the six-step layout keeps its layout params untouched
                itemCount == 6 && level == FanLevel.Swing.code -> {
                    return@forEach
                }
                else -> {
                    marginParams?.setMargins(dpToPx(marginDp.toFloat()), 0, 0, 0)
                }
            }
            fanIcon.layoutParams = marginParams
        }
        levelLabel = contentView.findViewById<View>(2131231175) as? TextView
        this.levelLabel = levelLabel
        updateLabel(getCurrentLevel())
        // Touches on this view are routed to handleSelectionTouch by onTouch.
        view = contentView.findViewById<View>(2131231171) as? TextView
        if (view != null) {
            view.setOnTouchListener(this)
        }
        showAnchored(v)
    }

    /**
     * Stores the view so that a later selection in onTouch can repaint it. The level comes from
     * chosenLevel if set, otherwise from the unit's state. The fixed fallback drawable is used
     * when stepType is not 2 or 6, when no level is known, when the map fails to load, or when the
     * map has no name for the code.
     */
    fun setDirectionIcon(verticalAirDirection: ImageView, mNode: DeviceNode, stepType: Int) {
        val xmlName: String
        val iconName: String?
        val airConditionerState =
            DeviceSession.getListenerRegistry().findListener(
                mNode as BaseResult?,
                MessageType.DKControlInfo
            ) as? AirConditionerState
        directionIcon = verticalAirDirection
        val level = chosenLevel?.let { FanLevel.Lookup.fromCode(it.toInt()) } ?: airConditionerState?.status?.fanLevel
        if ((stepType != 2) && (stepType != 6)) {
            verticalAirDirection.setImageResource(2131165811)
            return
        } else if (level == null) {
            verticalAirDirection.setImageResource(2131165811)
            return
        } else {
            // The bottom-menu map is reloaded from resources on every call.
            xmlName = if (stepType == 6) "vertical_direction_level_5_on_icon_bottom_menu" else "vertical_direction_level_0_on_icon_bottom_menu"
            val hashMap = XmlMapLoader.loadMap(
                activity,
                resources.getIdentifier(xmlName, "xml", activity.packageName)
            ) as? HashMap<String, String>
            if (hashMap == null) {
                verticalAirDirection.setImageResource(2131165811)
                return
            } else {
                iconName = hashMap.get(level.code.toString())
                if (iconName == null) {
                    verticalAirDirection.setImageResource(2131165811)
                } else {
                    verticalAirDirection.setImageResource(
                        resources.getIdentifier(
                            iconName,
                            "drawable",
                            activity.packageName
                        )
                    )
                }
                return
            }
        }
    }

    /**
     * Direction-icon ids go to the press-and-release handling below. The other two branches
     * delegate to the popup's shared handlers. Every branch returns true, so the event is always
     * consumed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val id: Int = v.getId()
        if (id != 2131231376 && id != 2131231377 && id != 2131231378 && id != 2131231379 && id != 2131231380 && id != 2131231519 && id != 2131231520) {
            if (id == 2131231171) {
                handleSelectionTouch(v, event)
                return true
            } else {
                handlePressHighlight(v, event)
                return true
            }
        } else {
            // The lookup expects an id registered by the latest bindValues, or the !! throws.
            val level = levelByViewId[id]!!
            val value = level.code.toString()
            val iconName = holdIconNames?.get(value)
            val fanIcon: ImageView? = iconViews.get(value)
            val iconResourceId = resources.getIdentifier(iconName, "drawable", activity.packageName)
            when (event.action) {
                // 0, 1, 2 and 3 are MotionEvent ACTION_DOWN, ACTION_UP, ACTION_MOVE and
                // ACTION_CANCEL.
                0 -> {
                    // Show the pressed (hold) icon while the finger is down
                    fanIcon?.setImageResource(iconResourceId)
                    return true
                }

                // A release counts as a selection only when the level differs from the current one
                // and the finger is still inside the icon. Releasing on the current level just
                // restores the cached icons.
                1 -> {
                    if (this.getCurrentLevel() != value) {
                        if (fanIcon == null) {
                            return true
                        } else if (ControlUtils.isTouchInside(event, fanIcon)) {
                            applyIconState(value)
                            // The setting is committed as the level's code string, e.g. "f_dir_ud"
                            // to "3" for Level3.
                            val mapOf: Map<String, String?> = mapOf(Pair("f_dir_ud", value))
                            this.host.commitSettings(HashMap(mapOf))
                            // Setting chosenLevel before setDirectionIcon lets the bottom-bar icon
                            // and later getCurrentLevel calls show the new level before the unit
                            // reports it.
                            chosenLevel = value
                            directionIcon?.let { setDirectionIcon(it, node, stepType) }
                            updateLabel(value)
                            return true
                        } else {
                            return true
                        }
                    } else {
                        refreshIcons()
                        return true
                    }
                }

                // Sliding out of the icon restores the cached icons. Sliding back in does not show
                // the hold icon again.
                2 -> {
                    if ((fanIcon == null) || ControlUtils.isTouchInside(event, fanIcon)) {
                        return true
                    } else {
                        refreshIcons()
                        return true
                    }
                }

                // A cancelled gesture restores the icons without committing anything.
                3 -> {
                    refreshIcons()
                    return true
                }

                else -> return true
            }
        }
    }

    companion object {
    }
}
