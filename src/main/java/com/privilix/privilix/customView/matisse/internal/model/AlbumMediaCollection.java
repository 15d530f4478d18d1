/*
 * Loads the items of one album for the picker grid: onCreate binds it to an activity's
 * LoaderManager, each load restarts its loader with the album and capture flag packed in a Bundle,
 * and results go to the AlbumMediaCallbacks until onDestroy clears them. The loader reuses
 * AlbumCollection's uri, sort order and media filter, narrowed to one bucket unless the album is
 * all. A refused or empty query yields an empty cursor, and when capture applies a one-row
 * MatrixCursor is merged in front of it.
 */
package com.privilix.privilix.customView.matisse.internal.model;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privilix.privilix.customView.matisse.internal.entity.Album;
import com.privilix.privilix.customView.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one album's pictures and videos from MediaStore in the background. The cursor handed to
 * {@link AlbumMediaCallbacks#onAlbumMediaLoad} has the {@link Item#COLUMNS}, newest first, led by
 * a camera row ({@link Item#ITEM_ID_CAPTURE}) when capture is on and the album is "all".
 */
public class AlbumMediaCollection implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARGS_ALBUM = "args_album";
    private static final String ARGS_ENABLE_CAPTURE = "args_enable_capture";
    /** Each collection has its own loader, so that two of them on one activity never meet. */
    private static int sNextLoaderId = 2;

    /**
     * Taken from the static counter when the collection is made, so ids run 2, 3, 4 and so on and
     * never equal AlbumCollection's 1.
     */
    private final int mLoaderId = sNextLoaderId++;
    private Context mContext;
    private LoaderManager mLoaderManager;
    private AlbumMediaCallbacks mCallbacks;

    public void onCreate(FragmentActivity activity, AlbumMediaCallbacks callbacks) {
        mContext = activity.getApplicationContext();
        mLoaderManager = LoaderManager.getInstance(activity);
        mCallbacks = callbacks;
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(mLoaderId);
        }
        mCallbacks = null;
    }

    public void load(Album target, boolean enableCapture) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_ALBUM, target);
        args.putBoolean(ARGS_ENABLE_CAPTURE, enableCapture);
        // restartLoader drops the previous load, so switching albums does not deliver the old
        // album's cursor.
        mLoaderManager.restartLoader(mLoaderId, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Album album = args.getParcelable(ARGS_ALBUM);
        // Capture is honoured only for the all album, whatever the caller passed.
        return new AlbumMediaLoader(mContext, album, album.isAll() && args.getBoolean(ARGS_ENABLE_CAPTURE));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumMediaLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumMediaReset();
        }
    }

    public interface AlbumMediaCallbacks {
        void onAlbumMediaLoad(Cursor cursor);

        void onAlbumMediaReset();
    }

    private static final class AlbumMediaLoader extends CursorLoader {

        private final boolean mEnableCapture;

        AlbumMediaLoader(Context context, Album album, boolean enableCapture) {
            super(context, AlbumCollection.QUERY_URI, Item.COLUMNS, null, null, AlbumCollection.ORDER_BY);
            List<String> args = new ArrayList<>();
            String selection = AlbumCollection.mediaSelection(args);
            if (!album.isAll()) {
                // Appended after mediaSelection, so the bucket id is the last argument and fills
                // the last placeholder.
                selection += " AND " + Album.COLUMN_BUCKET_ID + "=?";
                args.add(album.getId());
            }
            setSelection(selection);
            setSelectionArgs(args.toArray(new String[0]));
            mEnableCapture = enableCapture;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor media;
            try {
                media = super.loadInBackground();
            } catch (SecurityException e) {
                // Storage permission not granted yet: the album shows no media.
                media = null;
            }
            if (media == null) {
                // An empty cursor with the item columns replaces null, so the callbacks and the
                // MergeCursor below always get a cursor.
                media = new MatrixCursor(Item.COLUMNS);
            }
            if (!mEnableCapture) {
                return media;
            }
            MatrixCursor capture = new MatrixCursor(Item.COLUMNS);
            // The camera row: id ITEM_ID_CAPTURE, null MIME type, size and duration 0;
            // Item.valueOf turns it into an item whose isCapture is true.
            capture.addRow(new Object[]{Item.ITEM_ID_CAPTURE, null, 0L, 0L});
            // The camera row comes first and every media row follows, so position 0 is the camera
            // cell and each media position shifts by one.
            return new MergeCursor(new Cursor[]{capture, media});
        }
    }
}
