/*
 * Wraps an Item with a fixed view type, header or regular item, chosen by createHeader or
 * createItem, plus a selection flag, so one list can hold both kinds and tell them apart through
 * getViewType.
 */
package com.talmetia.peacetv.model;

public class ItemWrapper {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    private final int viewType;
    private final Item item;
    /**
     * Starts false and is the only field that can change after construction.
     */
    private boolean selected;

    public ItemWrapper(int viewType, Item item) {
        this.viewType = viewType;
        this.item = item;
    }

    public int getViewType() {
        return viewType;
    }

    public Item getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static ItemWrapper createHeader(Item item) {
        return new ItemWrapper(VIEW_TYPE_HEADER, item);
    }

    public static ItemWrapper createItem(Item item) {
        return new ItemWrapper(VIEW_TYPE_ITEM, item);
    }
}
