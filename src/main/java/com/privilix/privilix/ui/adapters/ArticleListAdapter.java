/*
 * Binds a Realm query of articles to news rows in a RecyclerView, each row having an optional
 * picture, a title and a release date. onBindViewHolder hands each article and its index to the
 * holder's setNews. setNews sets the row margins, wires the click to OnArticleListener and decides
 * whether the picture and date are shown. It starts a Glide load only when the picture URL differs
 * from the one last loaded into that holder. openItem marks one position as opened and rebinds
 * every row, so the opened row shows its picture and date.
 */
package com.privilix.privilix.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.privilix.privilix.R;
import com.privilix.privilix.customView.appViews.NewsViews;
import com.privilix.privilix.entities.Article;
import com.privilix.privilix.helpers.ConverterHelper;
import com.privilix.privilix.helpers.DateHelper;
import com.privilix.privilix.helpers.Utils;
import com.privilix.privilix.interfaces.OnArticleListener;

import io.realm.RealmResults;

public class ArticleListAdapter extends RecyclerView.Adapter<ArticleListAdapter.ViewHolder> {
    private final io.realm.RealmResults<Article> articles;
    private final OnArticleListener onArticleListener;
    /**
     * Position of the opened row, or -1 when no row is opened.
     */
    private int openedArticle=-1;
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * URL last sent to Glide for this holder. A match skips a reload when the holder is
         * rebound with the same article.
         */
        private String openPicture;
        private final LinearLayout rlMain;
        private final ImageView ivImage;
        private final TextView tvName;
        private final TextView tvDate;
        private final ProgressBar progressBar;
        private FrameLayout flImage;

        ViewHolder(View view) {
            super(view);
            rlMain=view.findViewById(R.id.rl_main);
            ivImage=view.findViewById(R.id.iv_image);
            tvName=view.findViewById(R.id.ltv_name);
            tvDate=view.findViewById(R.id.ltv_date);
            progressBar=view.findViewById(R.id.pb_download);
            flImage=view.findViewById(R.id.fl_image);
        }

        void setNews(final Article article, final int position) {
            setLayoutParams(position,itemView);
            // Forwards the article id and the position captured at bind time. Any exception from
            // the listener, including one from a null listener, is caught and logged.
            View.OnClickListener onClickListener=view -> {
                try {
                    onArticleListener.onItemClick(article.getId(),position);
                }catch (Exception e){
                    e.printStackTrace();
                }
            };
            rlMain.setOnClickListener(onClickListener);
            // The opened row always shows its picture frame and date. Other rows alternate by
            // index: with openedArticle at -1, position 3 is odd and hides the frame and spinner,
            // while position 4 shows the frame.
            if (openedArticle==position){
                flImage.setVisibility(View.VISIBLE);
                tvDate.setVisibility(View.VISIBLE);
            }else {
                if (position%2 != 0) {
                    flImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }else
                    flImage.setVisibility(View.VISIBLE);
            }
            // isValid guards against a Realm image object that is no longer usable. Without a
            // valid, non-empty URL the frame and spinner are hidden.
            if (article.getImage()!=null && article.getImage().isValid()) {
                if (article.getImage().getUrl() != null && !"".equals(article.getImage().getUrl())) {
                    // Same URL as the last load: no new request is made and only the spinner is
                    // set. It shows only while the frame is visible and the image view has neither
                    // a drawable nor a background.
                    if (openPicture!=null && openPicture.equals(article.getImage().getUrl())){
                        if (ivImage.getDrawable()==null){
                            if (flImage.getVisibility()==View.VISIBLE) {
                                if (ivImage.getBackground()!=null){
                                    progressBar.setVisibility(View.GONE);
                                }else{
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                                progressBar.setVisibility(View.GONE);
                        }else{
                            progressBar.setVisibility(View.GONE);
                        }
                    }else{
                        // New URL: remember it before loading, show the spinner only if the frame
                        // is visible, and pass the spinner and the bg_no_photo fallback to the
                        // Glide helper.
                        openPicture =article.getImage().getUrl();
                        if (flImage.getVisibility()==View.VISIBLE)
                            progressBar.setVisibility(View.VISIBLE);
                        else
                            progressBar.setVisibility(View.GONE);
                        RequestOptions requestOptions= Utils.getGlideOptionsFitCenter(true,false);
                        Utils.loadImageWithGlide(ivImage, article.getImage().getUrl(), progressBar, requestOptions, R.drawable.bg_no_photo);
                    }
                } else {
                    flImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                flImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            // A null title or date sets empty text so that a recycled row does not keep the
            // previous article's values.
            if (article.getTitle()!=null)
                tvName.setText(article.getTitle());
            else tvName.setText("");

            if (article.getReleasedAt()!=null)
                tvDate.setText(DateHelper.fromServerToNormalDate(article.getReleasedAt()));
            else tvDate.setText("");
        }
    }

    public ArticleListAdapter(RealmResults<Article> articles, OnArticleListener onArticleListener) {
        this.articles = articles;
        this.onArticleListener = onArticleListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout itemView= NewsViews.getNewsItem(parent.getContext());
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setNews(articles.get(position),position);
    }

    @Override
    public int getItemCount() {
        // A null result set counts as an empty list.
        return articles != null ? articles.size() : 0;
    }

    public void openItem(int articlePosition){
        this.openedArticle=articlePosition;
        // Rebinds all rows, since both the old and the new opened row change state.
        notifyDataSetChanged();
    }

    /**
     * Builds fresh params on each bind: 10.2dp side margins, and a 12.8dp top margin only for
     * position 0. Every other position resets the top margin to 0, so a holder recycled from the
     * first row loses the gap.
     */
    private void setLayoutParams(int position,View itemView) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin= ConverterHelper.getPxFromDp(itemView.getContext(),10.2f);
        layoutParams.rightMargin= ConverterHelper.getPxFromDp(itemView.getContext(),10.2f);
        layoutParams.bottomMargin= ConverterHelper.getPxFromDp(itemView.getContext(),0);
        if (position==0)
            layoutParams.topMargin= ConverterHelper.getPxFromDp(itemView.getContext(),12.8f);
        else
            layoutParams.topMargin= ConverterHelper.getPxFromDp(itemView.getContext(),0);
        itemView.setLayoutParams(layoutParams);
    }
}
