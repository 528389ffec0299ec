/*
 * Stands in for SectionEntity of BaseRecyclerViewAdapterHelper 2.x (com.chad.library), which no
 * registry reachable here serves. Written from this app's call sites: only the members it calls.
 */
package com.chad.library.adapter.base.entity;

import java.io.Serializable;

/**
 * One row of a sectioned list: either a section header with its text, or an entry holding t.
 */
public abstract class SectionEntity<T> implements Serializable {
    public boolean isHeader;
    public T t;
    public String header;

    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    public SectionEntity(T t) {
        this.isHeader = false;
        this.t = t;
    }
}
