/*
 * Displays the cursor's image and video rows in a grid grouped by day, newest first, with a
 * full-width header above each day's items and a multi-select mode. On the first getItemCount
 * after a new cursor, the cursor is flattened into mCursorBeanList, where each entry is either a
 * day header or a pointer to one cursor row. Binding, view-type lookup and span sizing all index
 * that list by adapter position and move the shared mCursor to the mapped row before reading it.
 * Selection state is split across mSelectionItems, a selected flag on each header entry, and
 * isSelectAll. The click handlers keep these three in step and report changes through
 * AdapterCallback.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;
import com.lanlefen.usbfusion.ux.Gallery.model.SourceCursor;
import com.lanlefen.usbfusion.ux.Gallery.util.DateTimeUtil;
import com.lanlefen.usbfusion.ux.Utils.NotAutoCheckBox;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the MediaGrid click listener, so each cell reports thumbnail and checkbox taps back
 * here with its holder.
 */
public class AlbumMediaAdapter extends RecyclerViewCursorAdapter<RecyclerView.ViewHolder> implements MediaGrid.OnMediaGridClickListener {

    private static final String TAG = "AlbumMediaAdapter";

    /**
     * Header and statistics rows take a full grid row in updateSpanSize. Media rows take one span.
     */
    private static final int VIEW_TYPE_MEDIA = 1;
    private static final int VIEW_TYPE_DATE = 2;
    private static final int VIEW_TYPE_STATISTICS = 3;
    private Context mContext;

    private final Drawable mPlaceholder;
    private int mImageResize;
    private float thumbnailScale = 1.0f;
    private boolean mSelectMode = false;
    private boolean isSelectAll = false;
    private AdapterCallback mUICallback;
    /**
     * Maps a unique millisecond timestamp to the cursor position of an image or video row.
     * Timestamp collisions are bumped by 1 ms so every row keeps its own key.
     */
    private HashMap<Long, Integer> mDateWithPosMap = new HashMap<>();
    /**
     * Maps a header's adapter position to the number of media rows listed under that header.
     */
    private HashMap<Long, Integer> mDateItemCountMap = new HashMap<>();
    /**
     * Keys of mDateWithPosMap sorted newest first. Its order decides the order of the grid.
     */
    private ArrayList<Long> mDateList = new ArrayList<>();
    /**
     * Flattened grid contents. An entry's index equals its adapter position, and a media entry
     * holds the cursor position it shows.
     */
    private List<CursorBean> mCursorBeanList = new ArrayList<>();
    /**
     * Set once the current cursor has been flattened. swapCursor clears it, so the next
     * getItemCount rebuilds the list.
     */
    private boolean isProcessData = false;
    private boolean isGroupByDate = true;

    /**
     * Items currently selected, in the order they were added. It is exposed to callers and passed
     * to onSelectedItemChanged.
     */
    public ArrayList<MediaItem> mSelectionItems = new ArrayList<>();
    private String mStrToday;
    private String mStrYesterday;
    /**
     * Image and video totals from the last processData run. Both stay 0 when the cursor is empty
     * or has no image or video rows.
     */
    public int mImageCount;
    public int mVideoCount;
    /**
     * Cursor rows that are neither image nor video. They are left out of the grid and subtracted
     * from the cursor count when deciding whether everything is selected.
     */
    private int invaildCursorCount = 0;
    private RecyclerView mRecyclerView;

    public void setUICallback(AdapterCallback callback) {
        mUICallback = callback;
    }

    /**
     * Constructor of AlbumMediaAdapter
     *
     * @param context the current context
     */
    public AlbumMediaAdapter(Context context, RecyclerView mRecyclerView) {
        // Starts with no cursor. Rows come from a later swapCursor.
        super(null);
        mContext = context;
        mPlaceholder = new ColorDrawable(Color.parseColor("#EAEEF4"));
        this.mRecyclerView = mRecyclerView;
        mStrToday = mContext.getResources().getString(R.string.gallery_today);
        mStrYesterday = mContext.getResources().getString(R.string.gallery_yesterday);
    }

    /**
     * Toggles select mode. Leaving it clears isSelectAll, every header's selected flag and
     * mSelectionItems, but does not call onSelectedItemChanged.
     */
    public void changeSelectMode() {
        mSelectMode = !mSelectMode;
        if (!mSelectMode) {
            isSelectAll = false;
            for(CursorBean cursorBean: mCursorBeanList){
                cursorBean.setSelected(false);
            }
        }
        AlbumMediaAdapter.this.notifyDataSetChanged();
        if (!mSelectMode) {
            mSelectionItems.clear();
        }
    }

    public boolean isSelectMode() {
        return mSelectMode;
    }

    public boolean isSelectAll() {
        return isSelectAll;
    }

    @Override
    public void swapCursor(Cursor newCursor) {
        // Marks the flattened list stale before handing the cursor to the base class, so
        // getItemCount rebuilds it for the new rows.
        isProcessData = false;
        super.swapCursor(newCursor);
    }

    private void processData(Cursor cursor){
        if(mDateWithPosMap == null){
            return;
        }
        mDateWithPosMap.clear();
        mDateList.clear();
        mCursorBeanList.clear();
        mDateItemCountMap.clear();
        invaildCursorCount = 0;
        mImageCount = 0;
        mVideoCount = 0;
        // The maps and lists were cleared above, so an empty or missing cursor leaves an empty
        // grid.
        if(cursor == null || cursor.getCount() == 0){
            return;
        }


        int videoCount = 0;
        int imageCount = 0;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()){
            // The cursor must be a SourceCursor, or this cast throws.
            SourceCursor sourceCursor = (SourceCursor) cursor;
            MediaItem item = MediaItem.valueOf(sourceCursor);
            String mimeType = item.mimeType;
            if(MediaItem.isImage(mimeType)){
                imageCount++;
            }else  if(MediaItem.isVideo(mimeType)){
                videoCount++;
            }else {
                invaildCursorCount++;
                continue;
            }
            // The create date is treated as seconds and turned into milliseconds. For example,
            // three rows created at second 1000 get the keys 1000000, 1000001 and 1000002.
            long time = item.getCreateDate() * 1000L;
            if(time != 0) {
                while (mDateWithPosMap.containsKey(time)) {
                    time++;
                }
                mDateWithPosMap.put(time, cursor.getPosition());
            }else{
                time = DateTimeUtil.timeToMs(item.getCreateDate());
                while (mDateWithPosMap.containsKey(time)) {
                    time++;
                }
                mDateWithPosMap.put(time, cursor.getPosition());
            }
        }
        if(mDateWithPosMap.size() == 0){
            return;
        }
        // The map's key order is undefined, so the keys are copied into mDateList and sorted
        // explicitly.
        Long[] keys = mDateWithPosMap.keySet().toArray(new Long[0]);
        mDateList.addAll(Arrays.asList(keys));
        // Returns 1 when time2 is larger, so the larger timestamp sorts first and the newest items
        // lead the list.
        Collections.sort(mDateList, new Comparator<Long>() {
            @Override
            public int compare(Long time1, Long time2) {
                if (time2 - time1 == 0) {
                    return 0;
                } else if (time2 - time1 > 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // The list always opens with a header followed by at least one media row. Every later
        // header is also followed by a media row, so onCheckClicked can safely read the entry
        // right after a header.
        addDateView(0);
        addCursorView(0);
        LogUtils.d("processData mDateList.size() = " + mDateList.size());

        // headerPosition is the adapter position of the current group's header. count
        // starts at 1 for the item already added.
        long headerPosition = 0;
        int count = 1;
        for(int i = 1; i < mDateList.size(); i++) {
            // A new header is emitted only when a timestamp falls on a different day than the one
            // before it. Because the list is sorted, each day forms one contiguous group.
            if (!DateTimeUtil.isSameDayOfMillis(mDateList.get(i), mDateList.get(i - 1))) {
                mDateItemCountMap.put(headerPosition, count);
                addDateView(i);
                // The header was just appended, so its adapter position is the last index. count
                // restarts at 0 and the media row added below makes it 1.
                headerPosition = mCursorBeanList.size()-1;
                count = 0 ;
            }
            addCursorView(i);
            count++;

        }

        // The final group never meets a day change inside the loop, so its count is stored here.
        mDateItemCountMap.put(headerPosition, count);

        int row = 0;
        int item = 0;
        while(row < 3 && mDateItemCountMap.get(0l + item) != null){
            if(mDateItemCountMap.get(0l + item) <= 7){
                row++;
            }else if(mDateItemCountMap.get(0l + item) > 14){
                row+=3;
            }else{
                row+=2;
            }
            item+=mDateItemCountMap.get(0l + item)+1;
        }

        // The totals are published only after a full pass. The early return above leaves them at
        // 0.
        mVideoCount = videoCount;
        mImageCount = imageCount;
    }

    /**
     * Builds a header entry for mDateList[index]. Its adapter position is the list size before the
     * add, which matches its index.
     */
    private void addDateView(int index){
        CursorBean dateBean = new CursorBean();
        dateBean.setDateView(true);
        dateBean.setDateValue(mDateList.get(index));
        String time = getFormatDate(new Date(mDateList.get(index)));
        dateBean.setDateText(time);
        dateBean.setAdapterPosition(mCursorBeanList.size());
        mCursorBeanList.add(dateBean);
    }

    /**
     * Appends a media entry whose cursor position comes from looking up the sorted timestamp at
     * the given index.
     */
    private void addCursorView(int cursorPosition){
        CursorBean cursorBean = new CursorBean();
        cursorBean.setAdapterPosition(mCursorBeanList.size());
        cursorBean.setCursorPosition(mDateWithPosMap.get(mDateList.get(cursorPosition)));
        mCursorBeanList.add(cursorBean);
    }

    private void addStatisticsView(int imageCount, int vidoeCount){
        CursorBean statisticsBean = new CursorBean();
        statisticsBean.setStatisticsView(true);
        statisticsBean.setImageCount(imageCount);
        statisticsBean.setVideoCount(vidoeCount);
        statisticsBean.setAdapterPosition(mCursorBeanList.size());
        mCursorBeanList.add(statisticsBean);
    }



    @Override
    public int getItemCount() {
        // Returns 0 for an invalid cursor without flattening it.
        if (!isDataValid(mCursor)) {
            return 0;
        }

        if(isGroupByDate){
            // Flattening runs lazily here, once per cursor. The result is the header plus media
            // entry count, not the raw cursor count.
            if(!isProcessData){
                isProcessData = true;
                processData(mCursor);
            }

            return mCursorBeanList.size();
        }else {
            // Without grouping, adapter positions are plain cursor positions.
            return mCursor.getCount();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // An unknown view type yields null.
        if (viewType == VIEW_TYPE_MEDIA) {
            MediaGrid mediaGrid = (MediaGrid) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.gallery_media_grid_item, viewGroup, false);
            return new MediaViewHolder(mediaGrid);
        }else if(viewType == VIEW_TYPE_DATE){
            View dateView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.gallery_media_date_item, viewGroup, false);
            return new MediaDateViewHolder(dateView);
        }else if(viewType == VIEW_TYPE_STATISTICS){
            View statView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.gallery_media_stat_item, viewGroup, false);
            return new MediaStatViewHolder(statView);
        }
        return null;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Without grouping, the base class binds straight from the cursor position.
        if(!isGroupByDate){
            super.onBindViewHolder(viewHolder, position);
            return;
        }

        if (!isDataValid(mCursor)) {
            throw new IllegalStateException("Cannot bind view holder when cursor is in invalid state.");
        }
        // Header and statistics rows read their data from mCursorBeanList, so they are bound with
        // a null cursor.
        if(getItemViewType(position) == VIEW_TYPE_STATISTICS){
            onBindViewHolder(viewHolder, null, 0);
            return;
        }else if(getItemViewType(position) == VIEW_TYPE_DATE){
            onBindViewHolder(viewHolder, null, 0);
            return;
        }
        // Points mCursor at the cursor row mapped from this adapter position before the
        // cursor-based bind reads it.
        moveToPosition(position);
        Logger.d(TAG, "album_performance", "start onBindMediaViewHolder "+position+" "+mCursorBeanList.get(position).getCursorPosition());
        onBindViewHolder(viewHolder, mCursor, position);
        Logger.d(TAG, "album_performance", "end onBindMediaViewHolder "+position+" "+mCursorBeanList.get(position).getCursorPosition());
    }



    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
        if (viewHolder instanceof MediaViewHolder) {
            MediaViewHolder mediaViewHolder = (MediaViewHolder) viewHolder;
            if (cursor == null) {
                return;
            }
            SourceCursor innerCursor = (SourceCursor) cursor;
            MediaItem media = MediaItem.valueOf(innerCursor);

            // Rows that are neither image nor video are left unbound.
            if(!media.isVideo() && !media.isImage()){
                return;
            }

            Context context = mediaViewHolder.mMediaGrid.getContext();
            // Every cell gets the same cached thumbnail size and placeholder drawable.
            MediaGrid.PreBindInfo info = new MediaGrid.PreBindInfo(getImageResize(context), mPlaceholder, false, viewHolder);
            mediaViewHolder.mMediaGrid.preBindMedia(info);
            mediaViewHolder.mMediaGrid.bindMedia(media);
            mediaViewHolder.mMediaGrid.setOnMediaGridClickListener(this);
            mediaViewHolder.mMediaGrid.showCheckBox(mSelectMode);
            // In select-all mode, items are added to the selection as they are bound. This tops up
            // mSelectionItems for rows bound after setSelectAll ran.
            if (isSelectAll && mSelectMode) {
                MediaItem item = mediaViewHolder.mMediaGrid.getMedia();
                setSelected(item);
            }
            // The checkbox mirrors membership in mSelectionItems, so a recycled cell shows the
            // state of its new item.
            setCheckStatus(media, mediaViewHolder.mMediaGrid);
        }else if(viewHolder instanceof MediaDateViewHolder){
            MediaDateViewHolder mediaDateViewHolder = (MediaDateViewHolder) viewHolder;
            // The day's count comes from mDateItemCountMap keyed by this header's adapter
            // position.
            CursorBean cursorBean = mCursorBeanList.get(viewHolder.getAdapterPosition());
            mediaDateViewHolder.mTvDate.setText("");
            mediaDateViewHolder.mTvDate.setText(getDateStringByAdapterPosition(viewHolder.getAdapterPosition()));
            mediaDateViewHolder.mTvCount.setText("");
            mediaDateViewHolder.mTvCount.setText(getCountStringByAdapterPosition(viewHolder.getAdapterPosition()));
            mediaDateViewHolder.setOnCheckClickListener(this::onCheckClicked);
            mediaDateViewHolder.showCheckBox(mSelectMode);
            // A header shows as checked when its own flag is set or when select-all is active in
            // select mode.
            if(cursorBean.isSelected() || (isSelectAll && mSelectMode)){
                mediaDateViewHolder.setChecked(true);
            }else{
                mediaDateViewHolder.setChecked(false);
            }
            // Gives the header entry a weak handle to its current holder, so the entry does not
            // keep a recycled view alive.
            cursorBean.bindHolder(new WeakReference<RecyclerView.ViewHolder>(mediaDateViewHolder));
        }else if(viewHolder instanceof MediaStatViewHolder){
            MediaStatViewHolder mediaStatViewHolder = (MediaStatViewHolder) viewHolder;
            CursorBean cursorBean = mCursorBeanList.get(viewHolder.getAdapterPosition());
            int imageCount = cursorBean.getImageCount();
            int videoCount = cursorBean.getVideoCount();
            String imageCountStr = UIHelper.getString(mContext, R.array.gallery_photo, imageCount);
            String videoCountStr = UIHelper.getString(mContext, R.array.gallery_video_clips, videoCount);
            mediaStatViewHolder.mTvImageCount.setText(String.valueOf(cursorBean.getImageCount()));
            mediaStatViewHolder.mTvVideoCount.setText(String.valueOf(cursorBean.getVideoCount()));
            mediaStatViewHolder.mTvImageCountName.setText(imageCountStr);
            mediaStatViewHolder.mTvVideoCountName.setText(videoCountStr);
        }
    }

    /**
     * Toggles a whole day. The header's check and flag are flipped directly, then every media row
     * listed under the header is added or removed to match.
     */
    public void onCheckClicked(CheckBox checkBox, RecyclerView.ViewHolder holder){
        CursorBean cursorBean = mCursorBeanList.get(holder.getAdapterPosition());
        MediaDateViewHolder mediaDateViewHolder = (MediaDateViewHolder) holder;
        mediaDateViewHolder.setChecked(!mediaDateViewHolder.isChecked());
        cursorBean.setSelected(!cursorBean.isSelected());
        int currentPos = mediaDateViewHolder.getAdapterPosition();
        LogUtils.d("onCheckClicked mediaDateViewHolder holder pos="+currentPos);
        // The entry right after a header is always a media row, so this read cannot run past the
        // end of the list.
        currentPos++;
        int start = mCursorBeanList.get(currentPos).getCursorPosition();
        LogUtils.d("onCheckClicked mediaDateViewHolder start="+start);
        int end = findDataEndPosition(currentPos);
        LogUtils.d("onCheckClicked mediaDateViewHolder end="+end);
        SourceCursor cursor = (SourceCursor) mCursor;
        int i = currentPos;
        // Walks the day's media rows until the next header, a statistics row or the end of the
        // list. For each one it moves the shared cursor and rebuilds the MediaItem.
        while(i < mCursorBeanList.size() && !mCursorBeanList.get(i).isDateView() && !mCursorBeanList.get(i).isStatisticsView()){
            cursor.moveToPosition(mCursorBeanList.get(i).getCursorPosition());
            MediaItem item = MediaItem.valueOf((cursor));
            if(cursorBean.isSelected()) {
                setSelected(item);
                LogUtils.d("setSelectDate"+MediaItem.valueOf((SourceCursor)mCursor).getOriginalPath() + " duration: "+MediaItem.valueOf((SourceCursor)mCursor).getDuration() + " isVideo "+MediaItem.valueOf((SourceCursor)mCursor).isVideo());
            }else{
                // Removal happens regardless of select mode. Adding goes through setSelected,
                // which adds only in select mode and notifies the callback on each call.
                mSelectionItems.remove(item);
            }
            i++;
        }
        // Only the deselect path reports here, once for the whole day. It also clears select-all,
        // since at least one item is now unselected.
        if(!cursorBean.isSelected()){
            isSelectAll = false;
            if (mUICallback != null) {
                mUICallback.onSelectedItemChanged(mSelectionItems);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Starting from a media row, scans forward to the group's last media row and returns that
     * row's cursor position. The start must be a media row, or i - 1 points before the group.
     */
    private int findDataEndPosition(int start){
        int i =  start;
        while (i < mCursorBeanList.size() && !mCursorBeanList.get(i).isDateView() && !mCursorBeanList.get(i).isStatisticsView()){
            LogUtils.d("findDataEndPosition pos="+mCursorBeanList.get(i).getCursorPosition() + " isDateView=" +mCursorBeanList.get(i).isDateView() + " isStatisticsView=" +mCursorBeanList.get(i).isStatisticsView());
            i++;
        }

        return mCursorBeanList.get(i-1).getCursorPosition();
    }

    /**
     * Walks back from a media row to the nearest header and returns that header's adapter
     * position. Index 0 is always a header, so the walk stops there at the latest.
     */
    private int findDateStartPosition(int start){
        int i =  start;
        while (i >= 0 && !mCursorBeanList.get(i).isDateView()){
            i--;
        }

        return mCursorBeanList.get(i).getAdapterPosition();
    }

    /**
     * start is a header's adapter position; true only when every media row listed in that group
     * is in mSelectionItems.
     */
    private boolean isDateAllSelected(int start){
        // start + 1 is the first media row of the group, which the flattening guarantees exists.
        int startP = mCursorBeanList.get(start+1).getCursorPosition();
        int end = findDataEndPosition(start+1);
        SourceCursor cursor = (SourceCursor) mCursor;
        boolean isAllItemSelected = true;
        int i = start + 1;
        while(i < mCursorBeanList.size() && !mCursorBeanList.get(i).isDateView() && !mCursorBeanList.get(i).isStatisticsView()){
            // This moves the shared mCursor. Later reads must reposition it, as onBindViewHolder
            // does through moveToPosition.
            cursor.moveToPosition(mCursorBeanList.get(i).getCursorPosition());
            MediaItem item = MediaItem.valueOf(cursor);
            if(!mSelectionItems.contains(item)){
                isAllItemSelected = false;
            }

            i++;
        }

        return isAllItemSelected;
    }

    private void setCheckStatus(MediaItem item, MediaGrid mediaGrid) {
        if (mSelectionItems.contains(item)) {
            mediaGrid.setChecked(true);
        } else {
            mediaGrid.setChecked(false);
        }
    }

    /**
     * Passing false clears every selection and header flag and reports the empty list. Passing
     * true walks every cursor row, adds its images and videos, and then marks every header as
     * selected.
     */
    public void setSelectAll(boolean selectAll) {
        isSelectAll = selectAll;
        if (!selectAll) {
            mSelectionItems.clear();
            for(CursorBean cursorBean: mCursorBeanList){
                cursorBean.setSelected(false);
            }
            if (mUICallback != null) {
                mUICallback.onSelectedItemChanged(mSelectionItems);
            }
        } else {
            if (mCursor == null) {
                return;
            }
            int count = mCursor.getCount();
            if (count > 0) {
                // The loop stops before the last row, so the last row is handled after it. For a
                // count of 3, rows 0 and 1 are added inside the loop and row 2 below.
                mCursor.moveToFirst();
                while (!mCursor.isLast()) {
                    MediaItem item = MediaItem.valueOf((SourceCursor) mCursor);
                    if(item.isVideo() || item.isImage()) {
                        setSelected(item);
                        LogUtils.d("setSelectAll"+MediaItem.valueOf((SourceCursor)mCursor).getOriginalPath() + " duration: "+MediaItem.valueOf((SourceCursor)mCursor).getDuration() + " isVideo "+MediaItem.valueOf((SourceCursor)mCursor).isVideo());
                    }
                    mCursor.moveToNext();
                }
                if (MediaItem.valueOf((SourceCursor) mCursor).isVideo()|| MediaItem.valueOf((SourceCursor) mCursor).isImage()) {
                    MediaItem item = MediaItem.valueOf((SourceCursor) mCursor);
                    setSelected(item);
                }
            }

            // Header flags are set even outside select mode, though items are only added in it.
            for(CursorBean cursorBean: mCursorBeanList){
                if(cursorBean.isDateView()){
                    cursorBean.setSelected(true);
                }
            }
        }

        AlbumMediaAdapter.this.notifyDataSetChanged();
    }

    /**
     * Adds the item only in select mode and only once. The callback still fires on every call in
     * select mode, even when nothing changed.
     */
    public void setSelected(MediaItem item) {
        LogUtils.d("debug_album", "item="+item + " path" + item.getFilePath());

        if (mSelectMode) {
            if (mSelectionItems.contains(item)) {
                LogUtils.d("debug_album", "setSelected contains item");
            } else {
                mSelectionItems.add(item);
                LogUtils.d("debug_album", "setSelected add item");
            }
            if (mUICallback != null) {
                mUICallback.onSelectedItemChanged(mSelectionItems);
            }
        }
    }

    public int getCursorCount() {
        return mCursor.getCount();
    }

    @Override
    public void onThumbnailClicked(ImageView thumbnail, MediaItem item,  RecyclerView.ViewHolder holder) {
        if (mSelectMode) {
            isSelectAll = false;
            if (mSelectionItems.contains(item)) {
                mSelectionItems.remove(item);
            } else {
                mSelectionItems.add(item);
            }
            MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
            // The header flag follows the day's contents. It is set only when every media row
            // under that header is in the selection.
            int dateStart = findDateStartPosition(mediaViewHolder.getAdapterPosition());
            boolean isSelectDate = isDateAllSelected(dateStart);
            LogUtils.d( "findDateStartPosition="+dateStart + " isDateAllSelected="+isSelectDate);
            if(!isSelectDate){
                mCursorBeanList.get(dateStart).setSelected(false);
            }else {
                mCursorBeanList.get(dateStart).setSelected(true);
            }
            AlbumMediaAdapter.this.notifyDataSetChanged();

            // Select-all holds when the selection size equals the image and video row count. For
            // example, 10 cursor rows with 2 invalid need 8 selected items.
            if (mSelectionItems.size() == (mCursor.getCount() - invaildCursorCount)) {
                isSelectAll = true;
            } else {
                isSelectAll = false;
            }
            if (mUICallback != null) {
                mUICallback.onSelectedItemChanged(mSelectionItems);
            }
        } else {
            if (mUICallback != null) {
                mUICallback.onItemClicked(item);
            }
        }
    }

    /**
     * Removes the first selected item whose id matches.
     */
    public void  handleItemRemoved(long id){
        for(MediaItem item : mSelectionItems){
            if(item.getId() == id){
                mSelectionItems.remove(item);
                // The loop must stop right after removing, because continuing to iterate the
                // ArrayList after a removal throws ConcurrentModificationException.
                break;
            }
        }
    }

    @Override
    public void onCheckViewClicked(CheckBox checkBox, MediaItem media, RecyclerView.ViewHolder holder) {
        isSelectAll = false;
        if (mSelectionItems.contains(media)) {
            mSelectionItems.remove(media);
        } else {
            mSelectionItems.add(media);
        }

        MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
        int dateStart = findDateStartPosition(mediaViewHolder.getAdapterPosition());
        boolean isSelectDate = isDateAllSelected(dateStart);
        LogUtils.d( "findDateStartPosition="+dateStart + " isDateAllSelected="+isSelectDate);
        if(!isSelectDate){
            mCursorBeanList.get(dateStart).setSelected(false);
        }else {
            mCursorBeanList.get(dateStart).setSelected(true);
        }
        AlbumMediaAdapter.this.notifyDataSetChanged();
        if (mSelectionItems.size() == (mCursor.getCount() - invaildCursorCount)) {
            isSelectAll = true;
        } else {
            isSelectAll = false;
        }
        if (mUICallback == null) {
            return;
        }
        mUICallback.onSelectedItemChanged(mSelectionItems);
    }

    @Override
    public int getItemViewType(int position) {
        if (!isGroupByDate) {
            return super.getItemViewType(position);
        }

        if(isStatPosition(position)){
            return VIEW_TYPE_STATISTICS;
        }else if(isDatePosition(position)){
            return VIEW_TYPE_DATE;
        }else if(mCursor!= null && !mCursor.isClosed()){
            // The cursor is positioned before the cursor-based overload is asked. That overload
            // currently always answers VIEW_TYPE_MEDIA.
            moveToPosition(position);
            return getItemViewType(position, mCursor);
        }
        return super.getItemViewType(position);
    }

    /**
     * Throws if the adapter position is outside the flattened list, so flattening must already
     * have run.
     */
    private void moveToPosition(int adapterPosition) {
        mCursor.moveToPosition(mCursorBeanList.get(adapterPosition).getCursorPosition());
    }



    private boolean isDatePosition(int position){
        CursorBean bean = mCursorBeanList.get(position);
        return bean.isDateView();
    }

    private boolean isStatPosition(int position){
        CursorBean bean = mCursorBeanList.get(position);
        return bean.isStatisticsView();
    }

    private String getDateStringByAdapterPosition(int position){
        return mCursorBeanList.get(position).getDateText();
    }

    private String getCountStringByAdapterPosition(int position){
        // The position must be a header's adapter position, or the lookup returns null and
        // unboxing throws NullPointerException.
        int count = mDateItemCountMap.get(0l + position);
        return UIHelper.getString(mContext, R.array.gallery_item_count, count);
    }

    @Override
    public long getItemId(int position) {
        if (!isGroupByDate) {
            return super.getItemId(position);
        }

        if (!isDataValid(mCursor)) {
            throw new IllegalStateException("Cannot lookup item id when cursor is in invalid state.");
        }
        return position;
    }

    @Override
    public int getItemViewType(int position, Cursor cursor) {
        return VIEW_TYPE_MEDIA;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        updateSpanSize();
    }

    /**
     * The RecyclerView must use a GridLayoutManager. The span count is read once, so headers and
     * statistics rows keep that width until this is called again.
     */
    public void  updateSpanSize(){
        GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        int spanCount = layoutManager.getSpanCount();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(getItemViewType(position) == VIEW_TYPE_DATE || getItemViewType(position) == VIEW_TYPE_STATISTICS){
                    return spanCount;
                }else {
                    return 1;
                }
            }
        });
    }

    public interface AdapterCallback {

        void onItemClicked(MediaItem item);

        void onSelectedItemChanged(ArrayList<MediaItem> items);
    }

    /**
     * Computed once and then cached. The value is screen width minus 2 × spacing_3 per gap between
     * columns and 2 × spacing_8 for the outer margins, divided by the span count and scaled. For
     * example, 1080 px width, spacing_3 = 9, spacing_8 = 24 and 4 spans give 1080 − 54 − 48 = 978,
     * then 978 / 4 → 244.
     */
    private int getImageResize(Context context) {
        if (mImageResize == 0) {
            GridLayoutManager lm = (GridLayoutManager) mRecyclerView.getLayoutManager();
            int spanCount = lm.getSpanCount();
            mImageResize = context.getResources().getDisplayMetrics().widthPixels;
            mImageResize -= 2 * context.getResources().getDimensionPixelSize(R.dimen.spacing_3) * (spanCount - 1);
            mImageResize -=  2 * context.getResources().getDimensionPixelSize(R.dimen.spacing_8);
            mImageResize = (int) (mImageResize / (float) spanCount);
            mImageResize = (int) (mImageResize * thumbnailScale);
        }
        return mImageResize;
    }

    /**
     * Picks the header label. Today's date gives the today string and yesterday's gives the
     * yesterday string. Another day in the current year gives month and day, and any other year
     * gives the full date.
     */
    private String getFormatDate(Date date){
        Calendar today = Calendar.getInstance();
        Calendar dataTime = Calendar.getInstance();
        dataTime.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        // Because yesterday is derived by adding −1 day to a calendar, comparing year and
        // day-of-year also matches correctly across a new year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if(today.get(Calendar.YEAR) == dataTime.get(Calendar.YEAR) && today.get(Calendar.MONTH) == dataTime.get(Calendar.MONTH)
            && today.get(Calendar.DAY_OF_YEAR) ==  dataTime.get(Calendar.DAY_OF_YEAR) ){
            return mStrToday;
        }else if(yesterday.get(Calendar.YEAR) == dataTime.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) ==  dataTime.get(Calendar.DAY_OF_YEAR) ){
            return mStrYesterday;
        }else if(today.get(Calendar.YEAR) == dataTime.get(Calendar.YEAR)){
            // Dropping the first five characters "yyyy-" of the yyyy-MM-dd text leaves "MM-dd".
            return sf.format(date).substring(5);
        }else {
            return sf.format(date);
        }
    }


    /**
     * The item view itself is the MediaGrid, so the inflated layout's root must be one.
     */
    private static class MediaViewHolder extends RecyclerView.ViewHolder {

        private MediaGrid mMediaGrid;

        MediaViewHolder(View itemView) {
            super(itemView);
            mMediaGrid = (MediaGrid) itemView;
        }
    }

    /**
     * Holds a day header's date text, item count and checkbox. Tapping the checkbox is forwarded
     * to the listener, which sets the checked state itself.
     */
    private static class MediaDateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTvDate;
        private TextView mTvCount;
        private OnCheckListener mListener;
        private NotAutoCheckBox mCheckView;
        boolean isSelected = false;

        public MediaDateViewHolder(View itemView) {
            super(itemView);
            mTvDate= itemView.findViewById(R.id.tvDate);
            mTvCount= itemView.findViewById(R.id.tvCount);
            mCheckView = (NotAutoCheckBox) itemView.findViewById(R.id.check_view);
            mCheckView.setOnClickListener(this);
        }

        public void setChecked(boolean checked){
            mCheckView.setChecked(checked);
        }

        public boolean isChecked(){
            return mCheckView.isChecked();
        }

        public void showCheckBox(boolean show){
            mCheckView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void setSelected(boolean selected){
            isSelected = selected;
        }

        public boolean isSelected(){
            return isSelected;
        }

        public interface OnCheckListener {

            void onCheckClicked(CheckBox checkBox, RecyclerView.ViewHolder holder);
        }

        public void setOnCheckClickListener(OnCheckListener l) {
            mListener = l;
        }


        /**
         * Only taps on the checkbox are forwarded. The header's other views do not trigger
         * selection.
         */
        @Override
        public void onClick(View v) {
            if(mListener != null && v == mCheckView){
                mListener.onCheckClicked(mCheckView, MediaDateViewHolder.this);
            }
        }
    }

    /**
     * Holds the four text views of a statistics row: the image and video counts and their labels.
     */
    private static class MediaStatViewHolder extends RecyclerView.ViewHolder{

        private TextView mTvImageCount;
        private TextView mTvVideoCount;
        private TextView mTvImageCountName;
        private TextView mTvVideoCountName;


        public MediaStatViewHolder(View itemView) {
            super(itemView);
            mTvImageCount = itemView.findViewById(R.id.tvImageCount);
            mTvVideoCount = itemView.findViewById(R.id.tvVideoCount);
            mTvImageCountName = itemView.findViewById(R.id.tvImageCountName);
            mTvVideoCountName = itemView.findViewById(R.id.tvVideoCountName);
        }
    }

}
