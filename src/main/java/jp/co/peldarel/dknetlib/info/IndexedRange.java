/*
 * A start and end pair, as passed to ExtendedListener.onExtended.
 */
package jp.co.peldarel.dknetlib.info;

public interface IndexedRange {
    int getStart();

    int getEnd();
}
