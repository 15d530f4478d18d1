/*
 * Builds the album list for the picker: onCreate binds it to an activity's LoaderManager,
 * loadAlbums restarts the loader, and each result reaches the AlbumCallbacks until onDestroy drops
 * them. The loader runs one MediaStore query over every picture and video of the allowed types,
 * then folds the rows into per-bucket counts in a MatrixCursor. The index of the chosen album is
 * kept across restarts through the saved-state Bundle. QUERY_URI, ORDER_BY and mediaSelection are
 * shared with AlbumMediaCollection, so both lists filter and sort alike.
 */
package com.privilix.privilix.customView.matisse.internal.model;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privilix.privilix.customView.matisse.MimeType;
import com.privilix.privilix.customView.matisse.internal.entity.Album;
import com.privilix.privilix.customView.matisse.internal.entity.Item;
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the device's albums from MediaStore in the background. The cursor handed to
 * {@link AlbumCallbacks#onAlbumLoad} has the {@link Album#COLUMNS}: first the "all" album (always
 * there, even with no media), then one row per bucket, newest first.
 */
public class AlbumCollection implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * A fixed id; AlbumMediaCollection numbers its loaders from 2, so the two never clash on one
     * LoaderManager.
     */
    private static final int LOADER_ID = 1;
    private static final String STATE_CURRENT_SELECTION = "state_current_selection";
    static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    static final String ORDER_BY = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

    private Context mContext;
    private LoaderManager mLoaderManager;
    private AlbumCallbacks mCallbacks;
    private int mCurrentSelection;

    public void onCreate(FragmentActivity activity, AlbumCallbacks callbacks) {
        // The application context is kept, so the collection holds no reference to the activity
        // itself.
        mContext = activity.getApplicationContext();
        mLoaderManager = LoaderManager.getInstance(activity);
        mCallbacks = callbacks;
    }

    /**
     * Call before reading getCurrentSelection; a null bundle leaves the index at 0, which is the
     * all album's row.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentSelection = savedInstanceState.getInt(STATE_CURRENT_SELECTION);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_SELECTION, mCurrentSelection);
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        // Cleared so that a load finishing after destroy reaches nobody; both loader callbacks
        // check for null.
        mCallbacks = null;
    }

    /** Queries afresh, so that a reload after a permission grant sees the media. */
    public void loadAlbums() {
        mLoaderManager.restartLoader(LOADER_ID, null, this);
    }

    public int getCurrentSelection() {
        return mCurrentSelection;
    }

    public void setStateCurrentSelection(int currentSelection) {
        mCurrentSelection = currentSelection;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args are ignored; the loader reads the spec's types when it is built, so a change to
        // mimeTypeSet shows on the next loadAlbums.
        return new AlbumLoader(mContext);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumReset();
        }
    }

    /**
     * The MediaStore selection of the pictures and videos of the spec's types that are not empty;
     * its arguments are added to args.
     */
    static String mediaSelection(List<String> args) {
        // The two media-type values go first, so they fill the first two placeholders; a caller
        // adding its own condition must add its args after this call. Example with JPEG and PNG:
        // "(media_type=? OR media_type=?) AND _size>0 AND mime_type IN (?,?)" with args 1, 3,
        // "image/jpeg", "image/png".
        args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        StringBuilder selection = new StringBuilder("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?) AND " + MediaStore.MediaColumns.SIZE + ">0 AND "
                + MediaStore.MediaColumns.MIME_TYPE + " IN (");
        // Empty before the first placeholder and a comma after it, giving "?,?,?" with no trailing
        // comma.
        String separator = "";
        for (MimeType mimeType : SelectionSpec.getInstance().mimeTypeSet) {
            selection.append(separator).append('?');
            args.add(mimeType.toString());
            separator = ",";
        }
        return selection.append(')').toString();
    }

    public interface AlbumCallbacks {
        void onAlbumLoad(Cursor cursor);

        void onAlbumReset();
    }

    /** Reads every picture and video once and counts them per bucket. */
    private static final class AlbumLoader extends CursorLoader {

        /**
         * Positions matter: loadInBackground reads by index, 0 the id, 1 the bucket id, 2 the
         * bucket name, 3 the MIME type.
         */
        private static final String[] PROJECTION = {MediaStore.Files.FileColumns._ID, Album.COLUMN_BUCKET_ID,
                Album.COLUMN_BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};

        AlbumLoader(Context context) {
            // super must come first in a constructor, so the selection and its args, which
            // mediaSelection builds together, are set just after it.
            super(context, QUERY_URI, PROJECTION, null, null, ORDER_BY);
            List<String> args = new ArrayList<>();
            setSelection(mediaSelection(args));
            setSelectionArgs(args.toArray(new String[0]));
        }

        @Override
        public Cursor loadInBackground() {
            Cursor media;
            try {
                media = super.loadInBackground();
            } catch (SecurityException e) {
                // Storage permission not granted yet: no albums but "all".
                media = null;
            }
            // LinkedHashMap keeps buckets in the order first seen; as rows come newest first, each
            // bucket's cover is its newest item and buckets are ordered by their newest item.
            Map<String, Object[]> buckets = new LinkedHashMap<>();
            String allCover = null;
            int total = 0;
            if (media != null) {
                while (media.moveToNext()) {
                    String cover = Item.contentUriOf(media.getLong(0), media.getString(3)).toString();
                    // Post-increment: the test sees the old count, so only the very first row, the
                    // newest overall, becomes the all album's cover, while total still ends as the
                    // row count.
                    if (total++ == 0) {
                        allCover = cover;
                    }
                    Object[] bucket = buckets.get(media.getString(1));
                    if (bucket == null) {
                        // Shaped like Album.COLUMNS: _id runs 1, 2, ... in first-seen order,
                        // leaving 0 for the all row, and the count starts at 0 and is raised just
                        // below, this row included. Example: rows in buckets A, B, A give A with
                        // _id 1 and count 2, B with _id 2 and count 1.
                        bucket = new Object[]{buckets.size() + 1L, media.getString(1), media.getString(2), cover, 0L};
                        buckets.put(media.getString(1), bucket);
                    }
                    bucket[4] = (Long) bucket[4] + 1;
                }
                // Closed here because only the MatrixCursor is handed on to the loader and its
                // callers.
                media.close();
            }
            MatrixCursor albums = new MatrixCursor(Album.COLUMNS);
            // The all row always comes first, with a null name and, when nothing was found, a null
            // cover; with total 0 the list is this row alone.
            albums.addRow(new Object[]{0L, Album.ALBUM_ID_ALL, null, allCover, (long) total});
            for (Object[] bucket : buckets.values()) {
                albums.addRow(bucket);
            }
            return albums;
        }
    }
}
