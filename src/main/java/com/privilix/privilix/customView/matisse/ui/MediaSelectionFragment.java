package com.privilix.privilix.customView.matisse.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.matisse.internal.entity.Album;
import com.privilix.privilix.customView.matisse.internal.entity.Item;
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec;
import com.privilix.privilix.customView.matisse.internal.model.AlbumMediaCollection;
import com.privilix.privilix.customView.matisse.internal.ui.adapter.AlbumMediaAdapter;
import com.privilix.privilix.interfaces.SelectionProvider;

/**
 * The media grid of one album. Its activity is a SelectionProvider whose selection the grid
 * checks; it hears check changes if it is a CheckStateListener, thumbnail taps (with this album)
 * if it is an OnMediaClickListener, and camera taps if it is an OnPhotoCapture.
 */
public class MediaSelectionFragment extends Fragment implements AlbumMediaCollection.AlbumMediaCallbacks,
        AlbumMediaAdapter.OnImageClickListener, AlbumMediaAdapter.OnMediaClickListener {

    public static final String EXTRA_ALBUM = "extra_album";
    private static final int SPAN_COUNT = 3;

    private final AlbumMediaCollection mAlbumMediaCollection = new AlbumMediaCollection();
    private AlbumMediaAdapter mAdapter;
    private SelectionProvider mSelectionProvider;

    public static MediaSelectionFragment newInstance(Album album) {
        MediaSelectionFragment fragment = new MediaSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ALBUM, album);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mSelectionProvider = (SelectionProvider) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), SPAN_COUNT));
        mAdapter = new AlbumMediaAdapter(requireContext(), mSelectionProvider.provideSelectedItemCollection(),
                recyclerView, this, R.layout.media_grid_item);
        if (getActivity() instanceof AlbumMediaAdapter.CheckStateListener) {
            mAdapter.registerCheckStateListener((AlbumMediaAdapter.CheckStateListener) getActivity());
        }
        mAdapter.registerOnMediaClickListener(this);
        recyclerView.setAdapter(mAdapter);

        mAlbumMediaCollection.onCreate(requireActivity(), this);
        mAlbumMediaCollection.load(album(), SelectionSpec.getInstance().capture);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAlbumMediaCollection.onDestroy();
    }

    /** Redraws the checks after the activity changed the selection. */
    public void refreshMediaGrid() {
        mAdapter.notifyDataSetChanged();
    }

    private Album album() {
        return requireArguments().getParcelable(EXTRA_ALBUM);
    }

    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onAlbumMediaReset() {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onImageCreate() {
        if (getActivity() instanceof AlbumMediaAdapter.OnPhotoCapture) {
            ((AlbumMediaAdapter.OnPhotoCapture) getActivity()).capture();
        }
    }

    @Override
    public void onImageClick(Item item) {
        // The activity hears selection changes through its CheckStateListener.
    }

    @Override
    public void onMediaClick(Album album, Item item, int adapterPosition) {
        if (getActivity() instanceof AlbumMediaAdapter.OnMediaClickListener) {
            ((AlbumMediaAdapter.OnMediaClickListener) getActivity()).onMediaClick(album(), item, adapterPosition);
        }
    }
}
