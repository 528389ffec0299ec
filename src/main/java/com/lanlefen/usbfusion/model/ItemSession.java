/*
 * Describes one selectable entry with an id, a label given as text or as a resource id, a resource
 * id, and shown and enabled flags. Constructors that take a list append the new item to it as
 * their last step, so items built in sequence fill the list in that order.
 */
package com.lanlefen.usbfusion.model;

import java.util.List;

public class ItemSession {
    public int id;
    public String name;
    public int nameId;
    public int resId;
    public boolean isShown;
    /**
     * Items start enabled and not shown.
     */
    public boolean enable = true;

    public boolean isShown() {
        return isShown;
    }

    public void setShown(boolean shown) {
        isShown = shown;
    }

    public ItemSession(int id) {
        this.id = id;
    }

    public ItemSession(String name, int resId, List<ItemSession> list) {
        this.name = name;
        this.resId = resId;
        // Adds this item to the caller's list, which must not be null; id stays 0 in this form.
        list.add(this);
    }

    public ItemSession(int id, String name, int resId) {
        this.id = id;
        this.name = name;
        this.resId = resId;
    }

    public ItemSession(int id, String name, int resId, List<ItemSession> list) {
        this.id = id;
        this.name = name;
        this.resId = resId;
        list.add(this);
    }

    public ItemSession(int id, int nameId, int resId) {
        this.id = id;
        this.nameId = nameId;
        this.resId = resId;
    }

    public ItemSession(int id, List<ItemSession> list) {
        this.id = id;
        list.add(this);
    }
}
