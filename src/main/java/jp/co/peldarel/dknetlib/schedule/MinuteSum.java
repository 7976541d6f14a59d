/*
 * Stores a list of integers together with their total, computed once in the constructor.
 */
package jp.co.peldarel.dknetlib.schedule;

import java.util.ArrayList;

/*
 * MinuteSum  --  a list of values together with their sum
 */
public final class MinuteSum {
    public MinuteSum(ArrayList<Integer> values) {
        this.values = values;
        this.sum();
    }
    public ArrayList<Integer> values;
    private int total;
    /**
     * total is not refreshed if the list changes later, and a null element throws when it is
     * unboxed.
     */
    private int sum() {
        this.total = 0;
        for (int current : values) {
            this.total += current;
        }
        return this.total;
    }
}
