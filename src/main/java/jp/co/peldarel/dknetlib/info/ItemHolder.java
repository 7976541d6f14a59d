/*
 * Keeps a list of items plus one current item. containsItem uses equals, and current need not be
 * in the list.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.ArrayList;

public final class ItemHolder<T> {
    public T current;
    public ArrayList<T> items = new ArrayList<>();

    public final void addItem(T t) {
        items.add(t);
    }

    public final boolean containsItem(T t) {
        return items.contains(t);
    }
}
