package com.privilix.privilix.customView.matisse.internal.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.matisse.internal.entity.Album;
import com.privilix.privilix.customView.matisse.internal.entity.Item;
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec;
import com.privilix.privilix.customView.matisse.internal.model.SelectedItemCollection;
import com.privilix.privilix.customView.matisse.internal.utils.PathUtils;

/**
 * Shows the media cursor of AlbumMediaCollection in recyclerView: a camera cell for the capture
 * row, and for each picture or video its thumbnail (R.id.media_thumbnail) and check
 * (R.id.check_view) in itemLayout. Tapping the check adds the item to or takes it from the
 * selection; tapping the thumbnail is a media click.
 */
public class AlbumMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_CAPTURE = 1;
    private static final int VIEW_TYPE_MEDIA = 2;

    private final Context mContext;
    private final SelectedItemCollection mSelectedCollection;
    private final RecyclerView mRecyclerView;
    private final OnImageClickListener mImageClickListener;
    private final int mItemLayout;
    private Cursor mCursor;
    private CheckStateListener mCheckStateListener;
    private OnMediaClickListener mOnMediaClickListener;

    public AlbumMediaAdapter(Context context, SelectedItemCollection selectedCollection, RecyclerView recyclerView,
                             OnImageClickListener imageClickListener, @LayoutRes int itemLayout) {
        mContext = context;
        mSelectedCollection = selectedCollection;
        mRecyclerView = recyclerView;
        mImageClickListener = imageClickListener;
        mItemLayout = itemLayout;
    }

    public void swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        mCursor = cursor;
        notifyDataSetChanged();
    }

    public void registerCheckStateListener(CheckStateListener listener) {
        mCheckStateListener = listener;
    }

    public void registerOnMediaClickListener(OnMediaClickListener listener) {
        mOnMediaClickListener = listener;
    }

    public SelectedItemCollection getmSelectedCollection() {
        return mSelectedCollection;
    }

    /** Unchecks the selected item whose file is at path. */
    public void removeSelection(String path) {
        for (Item item : mSelectedCollection.asList()) {
            if (path.equals(PathUtils.getPath(mContext, item.contentUri))) {
                mSelectedCollection.remove(item);
            }
        }
        refreshCheckStates();
    }

    public void clearSelection() {
        mSelectedCollection.overwrite(null, SelectedItemCollection.COLLECTION_UNDEFINED);
        refreshCheckStates();
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return itemAt(position).isCapture() ? VIEW_TYPE_CAPTURE : VIEW_TYPE_MEDIA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType == VIEW_TYPE_CAPTURE ? R.layout.media_grid_capture : mItemLayout,
                parent, false);
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager && mRecyclerView.getWidth() > 0) {
            // In a grid each cell is a square column.
            int size = mRecyclerView.getWidth() / ((GridLayoutManager) layoutManager).getSpanCount();
            view.getLayoutParams().width = size;
            view.getLayoutParams().height = size;
        }
        if (viewType == VIEW_TYPE_CAPTURE) {
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(v -> {
                if (mImageClickListener != null) {
                    mImageClickListener.onImageCreate();
                }
            });
            return holder;
        }
        MediaViewHolder holder = new MediaViewHolder(view);
        holder.thumbnail.setOnClickListener(v -> {
            if (mOnMediaClickListener != null) {
                mOnMediaClickListener.onMediaClick(null, holder.item, holder.getAdapterPosition());
            }
        });
        holder.checkView.setOnClickListener(v -> onCheckClick(holder.item));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof MediaViewHolder)) {
            return;
        }
        MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        mediaHolder.item = itemAt(position);
        // The item layout gives its cell a fixed size, or the grid a square column.
        SelectionSpec.getInstance().imageEngine.loadThumbnail(mContext, holder.itemView.getLayoutParams().width,
                new ColorDrawable(ContextCompat.getColor(mContext, R.color.media_grid_placeholder)),
                mediaHolder.thumbnail, mediaHolder.item.contentUri);
        bindCheck(mediaHolder.checkView, mSelectedCollection, mediaHolder.item);
    }

    private Item itemAt(int position) {
        mCursor.moveToPosition(position);
        return Item.valueOf(mCursor);
    }

    private void onCheckClick(Item item) {
        if (!toggle(mContext, mSelectedCollection, item)) {
            return;
        }
        refreshCheckStates();
        if (mCheckStateListener != null) {
            mCheckStateListener.onUpdate();
        }
        if (mImageClickListener != null) {
            mImageClickListener.onImageClick(item);
        }
    }

    /** Rebinds the checks on screen: with countable numbers, one change moves the others. */
    private void refreshCheckStates() {
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            if (holder instanceof MediaViewHolder && ((MediaViewHolder) holder).item != null) {
                bindCheck(((MediaViewHolder) holder).checkView, mSelectedCollection, ((MediaViewHolder) holder).item);
            }
        }
    }

    /**
     * Checks or unchecks item in collection and tells the spec's OnCheckedListener. A full
     * selection refuses a new item with a toast; then false.
     */
    public static boolean toggle(Context context, SelectedItemCollection collection, Item item) {
        SelectionSpec spec = SelectionSpec.getInstance();
        boolean checked;
        if (collection.isSelected(item)) {
            collection.remove(item);
            checked = false;
        } else if (collection.add(item)) {
            checked = true;
        } else {
            Toast.makeText(context, context.getString(R.string.error_over_count, spec.maxSelectable),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (spec.onCheckedListener != null) {
            spec.onCheckedListener.onCheck(checked);
        }
        return true;
    }

    /** Shows item's check: its number in the selection when countable, else a tick. */
    public static void bindCheck(TextView checkView, SelectedItemCollection collection, Item item) {
        int number = collection.checkedNumOf(item);
        if (number > 0) {
            checkView.setText(SelectionSpec.getInstance().countable ? String.valueOf(number) : "\u2713");
        } else {
            checkView.setText("");
        }
        checkView.setSelected(number > 0);
        checkView.setBackgroundColor(ContextCompat.getColor(checkView.getContext(),
                number > 0 ? R.color.colorPrimary : R.color.media_check_unchecked));
    }

    private static class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView checkView;
        Item item;

        MediaViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.media_thumbnail);
            checkView = itemView.findViewById(R.id.check_view);
        }
    }

    /** Told after each change of the selection made in the grid. */
    public interface CheckStateListener {
        void onUpdate();
    }

    /** A tap on a thumbnail; album is null from the adapter, MediaSelectionFragment passes its own. */
    public interface OnMediaClickListener {
        void onMediaClick(Album album, Item item, int adapterPosition);
    }

    /** A tap on the camera cell (onImageCreate), and the item just checked or unchecked. */
    public interface OnImageClickListener {
        void onImageCreate();

        void onImageClick(Item item);
    }

    /** A screen that takes a photo when the camera cell is tapped. */
    public interface OnPhotoCapture {
        void capture();
    }
}
