// Stand-in for the Tune attribution SDK (see Tune.java).
package com.tune;

public class TuneEventItem {

    private final String itemName;

    public TuneEventItem(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public String toString() {
        return itemName;
    }
}
