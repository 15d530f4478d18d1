package com.privilix.privilix.customView.matisse.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.matisse.internal.entity.Album;
import com.privilix.privilix.customView.matisse.internal.entity.Item;
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec;
import com.privilix.privilix.customView.matisse.internal.model.AlbumMediaCollection;
import com.privilix.privilix.customView.matisse.internal.model.SelectedItemCollection;
import com.privilix.privilix.customView.matisse.internal.ui.adapter.AlbumMediaAdapter;

/**
 * Pages through the media of the album EXTRA_ALBUM, from EXTRA_ITEM, with a check to change the
 * selection given in EXTRA_DEFAULT_BUNDLE. Always returns RESULT_OK with that selection in
 * EXTRA_RESULT_BUNDLE, and EXTRA_RESULT_APPLY true when it was applied with the button, false on
 * back.
 */
public class AlbumPreviewActivity extends AppCompatActivity implements AlbumMediaCollection.AlbumMediaCallbacks {

    public static final String EXTRA_ALBUM = "extra_album";
    public static final String EXTRA_ITEM = "extra_item";
    public static final String EXTRA_DEFAULT_BUNDLE = "extra_default_bundle";
    public static final String EXTRA_RESULT_BUNDLE = "extra_result_bundle";
    public static final String EXTRA_RESULT_APPLY = "extra_result_apply";

    private final AlbumMediaCollection mAlbumMediaCollection = new AlbumMediaCollection();
    private final PreviewAdapter mAdapter = new PreviewAdapter();
    private SelectedItemCollection mSelectedCollection;
    private ViewPager2 mPager;
    private TextView mCheckView;
    private TextView mButtonApply;
    private boolean mPositioned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_preview);
        mSelectedCollection = new SelectedItemCollection(this);
        mSelectedCollection.onCreate(savedInstanceState != null
                ? savedInstanceState : getIntent().getBundleExtra(EXTRA_DEFAULT_BUNDLE));
        mPositioned = savedInstanceState != null;

        mPager = findViewById(R.id.pager);
        mCheckView = findViewById(R.id.check_view);
        mButtonApply = findViewById(R.id.button_apply);
        mPager.setAdapter(mAdapter);
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateViews();
            }
        });
        mCheckView.setOnClickListener(v -> {
            Item item = mAdapter.itemAt(mPager.getCurrentItem());
            if (item != null && AlbumMediaAdapter.toggle(this, mSelectedCollection, item)) {
                updateViews();
            }
        });
        mButtonApply.setOnClickListener(v -> sendResult(true));
        updateViews();

        mAlbumMediaCollection.onCreate(this, this);
        mAlbumMediaCollection.load(getIntent().getParcelableExtra(EXTRA_ALBUM), false);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mSelectedCollection.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlbumMediaCollection.onDestroy();
    }

    @Override
    public void onBackPressed() {
        sendResult(false);
    }

    private void sendResult(boolean apply) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_BUNDLE, mSelectedCollection.getDataWithBundle());
        intent.putExtra(EXTRA_RESULT_APPLY, apply);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateViews() {
        Item item = mAdapter.itemAt(mPager.getCurrentItem());
        if (item != null) {
            AlbumMediaAdapter.bindCheck(mCheckView, mSelectedCollection, item);
        }
        mButtonApply.setText(getString(R.string.button_apply, mSelectedCollection.count()));
        mButtonApply.setEnabled(mSelectedCollection.count() > 0);
    }

    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        mAdapter.swapCursor(cursor);
        if (!mPositioned) {
            // Open on the item that was tapped in the grid.
            Item tapped = getIntent().getParcelableExtra(EXTRA_ITEM);
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                if (mAdapter.itemAt(i).equals(tapped)) {
                    mPager.setCurrentItem(i, false);
                    break;
                }
            }
            mPositioned = true;
        }
        updateViews();
    }

    @Override
    public void onAlbumMediaReset() {
        mAdapter.swapCursor(null);
    }

    /** One page a picture or video frame, from the media cursor. */
    private class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Cursor mCursor;

        void swapCursor(Cursor cursor) {
            mCursor = cursor;
            notifyDataSetChanged();
        }

        Item itemAt(int position) {
            if (mCursor == null || !mCursor.moveToPosition(position)) {
                return null;
            }
            return Item.valueOf(mCursor);
        }

        @Override
        public int getItemCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SelectionSpec.getInstance().imageEngine.loadImage(AlbumPreviewActivity.this,
                    (ImageView) holder.itemView, itemAt(position).contentUri);
        }
    }
}
