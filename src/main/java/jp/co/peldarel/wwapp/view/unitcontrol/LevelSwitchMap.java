/*
 * Gives each SwingLevel constant's ordinal a fixed switch number: Swing is 1 and Level1 to Level5
 * are 2 to 6. The array is sized by SwingLevel.values(), so any constant not listed keeps 0.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import jp.co.peldarel.dknetlib.device.unit.state.SwingLevel;

public final class LevelSwitchMap {
    public static final int[] $SwitchMap$jp$co$peldarel$dknetlib$device$unit$state$SwingLevel = new int[SwingLevel.values().length];

    static {
        $SwitchMap$jp$co$peldarel$dknetlib$device$unit$state$SwingLevel[SwingLevel.Swing.ordinal()] = 1;
        $SwitchMap$jp$co$peldarel$dknetlib$device$unit$state$SwingLevel[SwingLevel.Level1.ordinal()] = 2;
        $SwitchMap$jp$co$peldarel$dknetlib$device$unit$state$SwingLevel[SwingLevel.Level2.ordinal()] = 3;
        $SwitchMap$jp$co$peldarel$dknetlib$device$unit$state$SwingLevel[SwingLevel.Level3.ordinal()] = 4;
        $SwitchMap$jp$co$peldarel$dknetlib$device$unit$state$SwingLevel[SwingLevel.Level4.ordinal()] = 5;
        $SwitchMap$jp$co$peldarel$dknetlib$device$unit$state$SwingLevel[SwingLevel.Level5.ordinal()] = 6;
    }
}
