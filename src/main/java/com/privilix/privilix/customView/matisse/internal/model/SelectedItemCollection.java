package com.privilix.privilix.customView.matisse.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.privilix.privilix.customView.matisse.internal.entity.Item;
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec;
import com.privilix.privilix.customView.matisse.internal.utils.PathUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The media items the user has checked, in the order checked, at most the spec's maxSelectable. */
public class SelectedItemCollection {

    public static final String STATE_SELECTION = "state_selection";
    public static final String STATE_COLLECTION_TYPE = "state_collection_type";
    /** What the selection holds: nothing, pictures only, videos only, or both. */
    public static final int COLLECTION_UNDEFINED = 0;
    public static final int COLLECTION_IMAGE = 1;
    public static final int COLLECTION_VIDEO = 2;
    public static final int COLLECTION_MIXED = 3;

    private final Context mContext;
    private Set<Item> mItems = new LinkedHashSet<>();
    private int mCollectionType = COLLECTION_UNDEFINED;

    public SelectedItemCollection(Context context) {
        mContext = context;
    }

    /** Restores the selection saved in bundle, if any. */
    public void onCreate(Bundle bundle) {
        if (bundle == null) {
            mItems = new LinkedHashSet<>();
        } else {
            List<Item> saved = bundle.getParcelableArrayList(STATE_SELECTION);
            mItems = saved == null ? new LinkedHashSet<>() : new LinkedHashSet<>(saved);
            mCollectionType = bundle.getInt(STATE_COLLECTION_TYPE, COLLECTION_UNDEFINED);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(STATE_SELECTION, new ArrayList<>(mItems));
        outState.putInt(STATE_COLLECTION_TYPE, mCollectionType);
    }

    /** The selection as saved by onSaveInstanceState, to hand to another screen. */
    public Bundle getDataWithBundle() {
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        return bundle;
    }

    /** Adds item unless the selection is full; false when refused. */
    public boolean add(Item item) {
        if (maxSelectableReached()) {
            return false;
        }
        boolean added = mItems.add(item);
        refineCollectionType();
        return added;
    }

    public boolean remove(Item item) {
        boolean removed = mItems.remove(item);
        refineCollectionType();
        return removed;
    }

    /** Replaces the selection, e.g. with the one a preview screen returns. */
    public void overwrite(ArrayList<Item> items, int collectionType) {
        mItems = items == null ? new LinkedHashSet<>() : new LinkedHashSet<>(items);
        mCollectionType = mItems.isEmpty() ? COLLECTION_UNDEFINED : collectionType;
    }

    public List<Item> asList() {
        return new ArrayList<>(mItems);
    }

    public List<Uri> asListOfUri() {
        List<Uri> uris = new ArrayList<>();
        for (Item item : mItems) {
            uris.add(item.contentUri);
        }
        return uris;
    }

    /** The file paths of the selected items; an item whose path can't be found is left out. */
    public List<String> asListOfString() {
        List<String> paths = new ArrayList<>();
        for (Item item : mItems) {
            String path = PathUtils.getPath(mContext, item.contentUri);
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    public boolean isSelected(Item item) {
        return mItems.contains(item);
    }

    public int count() {
        return mItems.size();
    }

    public boolean maxSelectableReached() {
        return mItems.size() >= SelectionSpec.getInstance().maxSelectable;
    }

    /** The item's place in the selection, from 1; 0 when it is not selected. */
    public int checkedNumOf(Item item) {
        int number = 1;
        for (Item selected : mItems) {
            if (selected.equals(item)) {
                return number;
            }
            number++;
        }
        return 0;
    }

    private void refineCollectionType() {
        boolean hasImage = false;
        boolean hasVideo = false;
        for (Item item : mItems) {
            hasImage |= item.isImage();
            hasVideo |= item.isVideo();
        }
        if (hasImage && hasVideo) {
            mCollectionType = COLLECTION_MIXED;
        } else if (hasImage) {
            mCollectionType = COLLECTION_IMAGE;
        } else if (hasVideo) {
            mCollectionType = COLLECTION_VIDEO;
        } else {
            mCollectionType = COLLECTION_UNDEFINED;
        }
    }
}
