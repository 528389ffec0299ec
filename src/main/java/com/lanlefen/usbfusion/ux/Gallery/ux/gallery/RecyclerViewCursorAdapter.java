package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a Cursor: adapter position n is cursor row n. The cursor
 * is moved to the row before the cursor-taking getItemViewType and onBindViewHolder are called.
 * Until a valid (non-null, open) cursor is swapped in, the adapter is empty.
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Cursor mCursor;

    protected RecyclerViewCursorAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    protected abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    protected abstract int getItemViewType(int position, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!isDataValid(mCursor)) {
            throw new IllegalStateException("Cannot bind view holder when cursor is in invalid state.");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position);
        }
        onBindViewHolder(holder, mCursor, position);
    }

    @Override
    public int getItemViewType(int position) {
        if (!isDataValid(mCursor) || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position);
        }
        return getItemViewType(position, mCursor);
    }

    @Override
    public int getItemCount() {
        return isDataValid(mCursor) ? mCursor.getCount() : 0;
    }

    /**
     * The row's _id when the cursor has that column, otherwise the position.
     */
    @Override
    public long getItemId(int position) {
        if (!isDataValid(mCursor) || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position);
        }
        int idColumn = mCursor.getColumnIndex("_id");
        return idColumn >= 0 ? mCursor.getLong(idColumn) : position;
    }

    /**
     * The old cursor is not closed; its owner closes it.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return;
        }
        mCursor = newCursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    protected boolean isDataValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed();
    }
}
