/*
 * An item with a settable index, a name and a numeric code.
 */
package jp.co.peldarel.dknetlib.info;

public interface IndexedItem {
    int getIndex();

    void setIndex(int index);

    String getName();

    int getCode();
}
