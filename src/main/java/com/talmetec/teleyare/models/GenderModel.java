package com.talmetec.teleyare.models;

/**
 * A gender choice: 0 unknown, 1 male, 2 female, the codes Social stores.
 */
public class GenderModel {

    private String title;
    private int value;

    public GenderModel(String title, int value) {
        this.title = title;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * ArrayAdapter shows each item's toString(), which is the title.
     */
    @Override
    public String toString() {
        return title;
    }
}
