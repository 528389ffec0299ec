/*
 * Models one row of a sectioned service list: either a header row holding a title or a content row
 * wrapping one SSDPServiceInfo, as built by SectionEntity. Each row also carries an index and four
 * flags marking whether it starts or ends the "recent" or "current" group. Callers set and read
 * these; nothing here computes them.
 */
package com.lanlefen.usbfusion.ux.Discovery.Model;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;

public class ServiceSectionItem extends SectionEntity<SSDPServiceInfo> {

    /**
     * Public and also exposed through a getter and setter. Nothing here keeps it in step with the
     * row's actual position in a list.
     */
    public int index;
    /**
     * All four flags start false and change only through their setters, so a row counts as a group
     * boundary only once a caller has marked it.
     */
    private boolean mSectionRecentEnd = false;
    private boolean mSectionRecentStart = false;
    private boolean mSectionCurrentEnd = false;
    private boolean mSectionCurrentStart = false;

    /**
     * Content row: SectionEntity stores the service info as the item and leaves isHeader false.
     */
    public ServiceSectionItem(SSDPServiceInfo postsInfo) {
        super(postsInfo);
    }


    /**
     * Header row: the string becomes the header text, and no service info is attached.
     */
    public ServiceSectionItem(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public void setSectionCurrentEnd(boolean mSectionCurrentEnd) {
        this.mSectionCurrentEnd = mSectionCurrentEnd;
    }

    public boolean isSectionCurrentEnd() {
        return mSectionCurrentEnd;
    }

    public boolean isSectionCurrentStart() {
        return mSectionCurrentStart;
    }

    public void setSectionCurrentStart(boolean mSectionCurrentStart) {
        this.mSectionCurrentStart = mSectionCurrentStart;
    }

    public boolean isSectionRecentEnd() {
        return mSectionRecentEnd;
    }

    public void setSectionRecentEnd(boolean mSectionRecentEnd) {
        this.mSectionRecentEnd = mSectionRecentEnd;
    }

    public boolean isSectionRecentStart() {
        return mSectionRecentStart;
    }

    public void setSectionRecentStart(boolean mSectionRecentStart) {
        this.mSectionRecentStart = mSectionRecentStart;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
