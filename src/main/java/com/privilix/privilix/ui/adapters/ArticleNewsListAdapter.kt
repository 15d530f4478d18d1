/*
 * Shows a list of NewsV2 articles in a RecyclerView and falls back to the parent adapter's
 * empty-state row when there are none. getItemCount and getItemViewType both switch on
 * articles.size: with articles every position is a NEWS_VIEW row bound by NewsViewHolder, and with
 * none the count, view type and holder come from EmptyRecyclerViewAdapter. openedArticle, set
 * through openItem, is shared by all holders and picks the row that forces its image and date
 * visible. setArticle swaps the whole list and redraws every row.
 */
package com.privilix.privilix.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.news.NewsV2
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnArticleListener

class ArticleNewsListAdapter(
    private var articles: ArrayList<NewsV2>,
    val onArticleListener: OnArticleListener
) : EmptyRecyclerViewAdapter("Нет новостей", R.drawable.icon_nonews) {
    /**
     * -1 marks that no row is opened, since positions start at 0.
     */
    private var openedArticle = -1;

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: RecyclerView.ViewHolder
        if (viewType == NEWS_VIEW) {
            val layout = LayoutInflater.from(parent.context).inflate(
                R.layout.item_news,
                parent,
                false
            )
            view = NewsViewHolder(layout)
        } else {
            // Any other view type is the parent's empty-state holder.
            view = super.onCreateViewHolder(parent, viewType)
        }
        return view
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding dispatches on holder class, matching the types built in onCreateViewHolder.
        if (holder is NewsViewHolder) {
            (holder as NewsViewHolder).setNews(articles[position], position)
        } else if (holder is EmptyRecyclerViewAdapter.EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With any article present every position is an article row; only an empty list uses the
        // parent's view type.
        return if (articles.size > 0) NEWS_VIEW else super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        val size = articles.size
        // A size of 0 hands the count to the parent so its empty-state row can show.
        return if (size <= 0) super.getItemCount() else size
    }

    /**
     * Redraws all rows because the previously opened row must rebind and lose its open state too.
     */
    fun openItem(position: Int) {
        openedArticle = position;
        notifyDataSetChanged()
    }

    fun setArticle(articles: ArrayList<NewsV2>) {
        this.articles = articles
        notifyDataSetChanged()
    }

    inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * URL whose loading this holder started, so a recycled holder rebound to the same picture
         * skips a new load.
         */
        private var openPicture: String? = null
        private val rlMain: LinearLayout = itemView.findViewById(R.id.rl_main)
        private val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        private val tvName: TextView = itemView.findViewById(R.id.ltv_name)
        private val tvDate: TextView = itemView.findViewById(R.id.ltv_date)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.pb_download)
        private val flImage: FrameLayout = itemView.findViewById(R.id.fl_image)

        fun setNews(article: NewsV2?, position: Int) {
            // The !! throws on a null article outside the try; invalid or unmanaged Realm objects
            // are left unbound.
            if (article!!.isValid && article.isManaged) {
                try {
                    // The listener captures the article id and position of this bind.
                    val onClick: View.OnClickListener = object : View.OnClickListener {
                        override fun onClick(view: View) {
                            try {
                                onArticleListener.onItemClick(article.id, position)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                    rlMain.setOnClickListener(onClick)
                    // With nothing opened rows 0, 2 and 4 show the image frame and rows 1 and 3
                    // hide it; openItem(3) makes row 3 show its frame and date as well.
                    when {
                        openedArticle == position -> {
                            flImage.visibility = View.VISIBLE
                            tvDate.visibility = View.VISIBLE
                        }
                        position % 2 != 0 -> {
                            flImage.visibility = View.GONE
                            progressBar.visibility = View.GONE
                        }
                        else -> {
                            flImage.visibility = View.VISIBLE
                        }
                    }
                    when {
                        // No usable image hides the frame and spinner whatever the first `when`
                        // chose.
                        article.img == null || !article.img.isValid || null == article.img.url || "" == article.img.url -> {
                            flImage.visibility = View.GONE
                            progressBar.visibility = View.GONE
                        }
                        // Same URL as this holder already loaded: no reload, and the spinner shows
                        // only while the frame is visible and the image view has neither a
                        // drawable nor a background.
                        openPicture != null && openPicture == article.img.url -> {
                            if (ivImage.drawable == null) {
                                if (flImage.visibility == View.VISIBLE) {
                                    if (ivImage.background == null) {
                                        progressBar.visibility = View.VISIBLE
                                    } else {
                                        progressBar.visibility = View.GONE
                                    }
                                } else {
                                    progressBar.visibility = View.GONE
                                }
                            } else {
                                progressBar.visibility = View.GONE
                            }
                        }
                        else -> {
                            // A new URL is remembered before loading, and the spinner shows only
                            // if the frame is visible.
                            openPicture = article.img.url
                            if (flImage.visibility == View.VISIBLE) {
                                progressBar.visibility = View.VISIBLE
                            } else {
                                progressBar.visibility = View.GONE
                            }
                            val options = Utils.getGlideOptionsFitCenter(true, false)
                            // The progress bar and R.drawable.balloon_bg_article are handed to
                            // Utils.loadImageWithGlide along with the fit-center options.
                            Utils.loadImageWithGlide(
                                ivImage,
                                article.img.url,
                                progressBar,
                                options,
                                R.drawable.balloon_bg_article
                            )
                        }
                    }
                    // Title and date are always overwritten, with empty text for null, so a
                    // recycled row never keeps the previous article's text.
                    tvName.text = if (article.title != null) article.title else ""
                    if (article.releasedAt != null) {
                        tvDate.text = DateHelper.convertDiscussionDate(article.releasedAt)
                    } else {
                        tvDate.text = ""
                    }
                } catch (ignore: Exception) {
                }
            }
        }
    }

    companion object {
        /**
         * View type getItemViewType returns for article rows.
         */
        private const val NEWS_VIEW = 0
    }
}
