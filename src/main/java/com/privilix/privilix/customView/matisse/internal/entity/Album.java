/*
 * Holds one row of the album list that AlbumCollection builds: the bucket id, the uri of its
 * cover, its name and how many items it holds. valueOf reads a row by column name, and the
 * Parcelable methods carry an album through a Bundle, as AlbumMediaCollection.load does. The "all"
 * album is told apart only by its id, ALBUM_ID_ALL, and takes its shown name from a string
 * resource instead of the cursor.
 */
package com.privilix.privilix.customView.matisse.internal.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.privilix.privilix.R;

/** One folder (MediaStore bucket) of the device gallery, or the "all" album that holds every one. */
public class Album implements Parcelable {

    /**
     * The string "-1"; AlbumCollection writes it as the bucket id of the first row, and isAll
     * compares against it.
     */
    public static final String ALBUM_ID_ALL = String.valueOf(-1);
    /** Columns of the album cursor that AlbumCollection builds; CursorAdapter needs the row's _id. */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BUCKET_ID = "bucket_id";
    public static final String COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_COUNT = "count";
    public static final String[] COLUMNS = {COLUMN_ID, COLUMN_BUCKET_ID, COLUMN_BUCKET_DISPLAY_NAME, COLUMN_URI, COLUMN_COUNT};

    private final String mId;
    private final Uri mCoverUri;
    private final String mDisplayName;
    /**
     * Not final, because addCaptureCount raises it after construction.
     */
    private long mCount;

    public Album(String id, Uri coverUri, String displayName, long count) {
        mId = id;
        mCoverUri = coverUri;
        mDisplayName = displayName;
        mCount = count;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them; the two must change
     * together.
     */
    private Album(Parcel source) {
        mId = source.readString();
        mCoverUri = source.readParcelable(Uri.class.getClassLoader());
        mDisplayName = source.readString();
        mCount = source.readLong();
    }

    /** The album at the cursor's current row. */
    public static Album valueOf(Cursor cursor) {
        // The all row's cover is null when no media was found, so the uri is parsed only when
        // there is one.
        String cover = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URI));
        return new Album(
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BUCKET_ID)),
                cover == null ? null : Uri.parse(cover),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BUCKET_DISPLAY_NAME)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_COUNT)));
    }

    public String getId() {
        return mId;
    }

    public Uri getCoverUri() {
        return mCoverUri;
    }

    /** Counts the camera cell that the "all" album shows first. */
    public void addCaptureCount() {
        mCount++;
    }

    public String getDisplayName(Context context) {
        // The all row has a null display name in the cursor, so the resource string takes its
        // place.
        return isAll() ? context.getString(R.string.album_name_all) : mDisplayName;
    }

    public boolean isAll() {
        return ALBUM_ID_ALL.equals(mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeParcelable(mCoverUri, 0);
        dest.writeString(mDisplayName);
        dest.writeLong(mCount);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
