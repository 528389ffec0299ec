/*
 * Holds per-row state for a gallery list. It keeps flags for date and statistics rows, the row's
 * date value and text, and its positions in the adapter and in the cursor. It also keeps a
 * selection flag, image and video counts, and a weak link to the ViewHolder showing the row.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class CursorBean {

    /**
     * Both row flags default to false, so a new bean counts as neither kind until a caller sets
     * one.
     */
    private boolean isDateView = false;
    private long dateValue = 0;
    private String dateText = "";
    private boolean isStatisticsView = false;
    /**
     * -1 means not yet assigned, for both positions.
     */
    private int adapterPosition = -1;
    private int cursorPosition = -1;
    /**
     * Package-private, so classes in this package can read or write it without the accessors.
     */
    boolean isSelected = false;
    private int imageCount;
    private int videoCount;

    /**
     * Weak, so the bean does not keep a recycled holder alive. getHolder returns null before
     * bindHolder is called, and get() on the reference can return null after the holder is
     * collected.
     */
    private WeakReference<RecyclerView.ViewHolder> mWeakHolder;

    public void setDateValue(long dateValue) {
        this.dateValue = dateValue;
    }

    public boolean isDateView() {
        return isDateView;
    }

    public long getDateValue() {
        return dateValue;
    }

    public void setDateView(boolean dateView) {
        isDateView = dateView;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(int cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    public void setStatisticsView(boolean statisticsView) {
        isStatisticsView = statisticsView;
    }

    public boolean isStatisticsView() {
        return isStatisticsView;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public void setSelected(boolean b) {
        this.isSelected = b;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void bindHolder(WeakReference<RecyclerView.ViewHolder> holderRef) {
        this.mWeakHolder = holderRef;
    }

    public WeakReference<RecyclerView.ViewHolder> getHolder() {
        return this.mWeakHolder;
    }
}
