/*
 * Feeds a live Realm list of stickers into a RecyclerView of fixed-size image cells and reports
 * the key of a tapped sticker through OnClickStickerItem. The constructor subscribes to the
 * results, so any Realm change triggers a full rebind. Each bind loads the sticker image through a
 * Glide helper whose listener puts in a no-photo background on failure and clears it on success.
 * The bind then sets the cell's size and margins.
 */
package com.privilix.privilix.ui.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.privilix.privilix.R;
import com.privilix.privilix.customView.appViews.ChatViews;
import com.privilix.privilix.entities.Sticker;
import com.privilix.privilix.helpers.ConverterHelper;
import com.privilix.privilix.helpers.Utils;

import io.realm.RealmResults;

public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must be non-null, since the constructor registers a change listener on it straight away.
     */
    private final RealmResults<Sticker> stickerRealmList;
    private final OnClickStickerItem onClickStickerItem;

    class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        MyViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.iv_sticker);
        }

        void setPhoto(Sticker sticker, int position) {
            // Precondition: sticker.getUrl() must be non-null here.
            String url= sticker.getUrl().getUrl();
            RequestOptions requestOptions = Utils.getGlideOptionsFitCenter(true, false);
            Utils.loadImageWithListener(imageView, url, requestOptions,new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // The fallback picture goes into the background so it does not compete with
                    // the drawable Glide sets. Returning false lets Glide still deliver the
                    // failure to its target.
                    imageView.setBackgroundResource(R.drawable.bg_no_photo);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Clearing the background drops a no-photo picture left from a failed load on
                    // a recycled cell. Returning false leaves the drawable for Glide to set.
                    imageView.setBackground(null);
                    return false;
                }
            });
            // Taps report the sticker's key, not its position.
            imageView.setOnClickListener(view -> onClickStickerItem.onSelectedStickerItem(sticker.getKey()));
            // Every cell is 68dp square, and only position 0 gets an 8dp left margin. New params
            // are set on each bind because a recycled cell may move between the first and later
            // positions.
            if (position==0){
                LinearLayout.LayoutParams linearLayoutParams =new LinearLayout.LayoutParams(ConverterHelper.getPxFromDp(itemView.getContext(),68), ConverterHelper.getPxFromDp(itemView.getContext(),68));
                linearLayoutParams.leftMargin=ConverterHelper.getPxFromDp(itemView.getContext(),8);
                linearLayoutParams.topMargin=ConverterHelper.getPxFromDp(itemView.getContext(),0);
                linearLayoutParams.rightMargin=ConverterHelper.getPxFromDp(itemView.getContext(),0);
                linearLayoutParams.bottomMargin=ConverterHelper.getPxFromDp(itemView.getContext(),0);
                itemView.setLayoutParams(linearLayoutParams);
            }else{
                LinearLayout.LayoutParams linearLayoutParams =new LinearLayout.LayoutParams(ConverterHelper.getPxFromDp(itemView.getContext(),68), ConverterHelper.getPxFromDp(itemView.getContext(),68));
                linearLayoutParams.leftMargin=ConverterHelper.getPxFromDp(itemView.getContext(),0);
                linearLayoutParams.topMargin=ConverterHelper.getPxFromDp(itemView.getContext(),0);
                linearLayoutParams.rightMargin=ConverterHelper.getPxFromDp(itemView.getContext(),0);
                linearLayoutParams.bottomMargin=ConverterHelper.getPxFromDp(itemView.getContext(),0);
                itemView.setLayoutParams(linearLayoutParams);
            }

        }
    }

    public StickersAdapter(RealmResults<Sticker> stickerRealmList, OnClickStickerItem onClickStickerItem) {
        this.stickerRealmList = stickerRealmList;
        this.onClickStickerItem=onClickStickerItem;
        // Any change to the results rebinds every cell; the change set is not used to target rows.
        this.stickerRealmList.addChangeListener((stickers, changeSet) -> this.notifyDataSetChanged());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView itemView=ChatViews.getChatStickerItem(parent.getContext());
        return new MyViewHolder(itemView);
    }

    /**
     * onCreateViewHolder only creates MyViewHolder, which is the type onBindViewHolder casts to.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((MyViewHolder) holder).setPhoto(stickerRealmList.get(position),position);
    }

    @Override
    public int getItemCount() {
        return stickerRealmList != null ? stickerRealmList.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so it changes when a sticker moves in the list.
        return i;
    }

    /**
     * Implemented by the caller to receive the key of the tapped sticker.
     */
    public interface OnClickStickerItem{
        void onSelectedStickerItem(String stickerKey);
    }

}
