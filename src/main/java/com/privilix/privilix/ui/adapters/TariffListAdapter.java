/*
 * Shows tariffs in a RecyclerView. Each row is built in code by TariffViews and bound by the inner
 * ViewHolder, which shows the name, an optional price with a ruble sign, and a description that
 * the about label opens and closes. Opening measures the description's natural height, grows its
 * height from zero and fades it in. Closing fades it out while shrinking the height to zero, then
 * sets it to GONE. That visibility is the only open/closed state, so each bind resets the row to
 * closed before wiring the click handlers.
 */
package com.privilix.privilix.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.appViews.TariffViews;
import com.privilix.privilix.customView.pageIndicator.AnimatorListener;
import com.privilix.privilix.entities.TariffsList;

import java.util.ArrayList;

public class TariffListAdapter extends RecyclerView.Adapter<TariffListAdapter.ViewHolder> {

    private final OnTariffClickListener onTariffClickListener;
    /**
     * May be null. getItemCount then reports zero, and setContent replaces it.
     */
    private ArrayList<TariffsList> tariffs;

    public TariffListAdapter(ArrayList<TariffsList> tariffs, OnTariffClickListener onTariffClickListener) {
        this.onTariffClickListener = onTariffClickListener;
        this.tariffs = tariffs;
    }

    @NonNull
    @Override
    public TariffListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row comes from code rather than XML, so TariffViews must give its children the ids
        // the ViewHolder looks up.
        LinearLayout view = TariffViews.getTariffItem(parent.getContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TariffListAdapter.ViewHolder holder, int position) {
        holder.setTariffs(tariffs.get(position));
    }

    @Override
    public int getItemCount() {
        return tariffs != null ? tariffs.size() : 0;
    }

    public void setContent(ArrayList<TariffsList> tariffs) {
        // A null or empty list is ignored and the current rows stay, so this method cannot clear
        // the list.
        if (tariffs == null || tariffs.size() == 0) {
            return;
        }
        this.tariffs = tariffs;

        // Rebinds every row, and each bind resets the row's description to closed.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final TextView tvPrice;
        private final TextView tvDescription;
        private final TextView tvAbout;
        private final ImageView ivArrow;

        ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_tariff_name);
            tvDescription = view.findViewById(R.id.tv_tariff_description);
            tvPrice = view.findViewById(R.id.tv_tariff_price);
            tvAbout = view.findViewById(R.id.tv_tariff_about);
            ivArrow = view.findViewById(R.id.iv_arrow);
        }

        void setTariffs(TariffsList tariffsList) {
            tvName.setText(tariffsList.getName());

            // A null or empty price hides the price view instead of showing a lone currency sign.
            if (tariffsList.getPrice() != null && !"".equals(tariffsList.getPrice())) {
                // A trailing unit is swapped for the ruble sign, for example "100руб." becomes
                // "100 ₽", while "100" has " ₽" appended.
                String price = tariffsList.getPrice().contains("руб.") ?
                        tariffsList.getPrice().replace("руб.", " \u20BD") :
                        tariffsList.getPrice() + " \u20BD";

                tvPrice.setText(price);
                tvPrice.setVisibility(View.VISIBLE);
            } else {
                tvPrice.setVisibility(View.GONE);
            }

            tvDescription.setText(tariffsList.getDescription());

            // A recycled holder starts collapsed with a wrapped height.
            tvDescription.clearAnimation();
            // The listener is cleared before cancel so a stale fade listener from an earlier open
            // or close cannot fire on the recycled view.
            tvDescription.animate().setListener(null).cancel();
            tvDescription.setVisibility(View.GONE);
            // startAnimation leaves a fixed pixel height, so it is reset here to let the text size
            // itself again.
            tvDescription.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tvAbout.setTextColor(ContextCompat.getColor(tvAbout.getContext(), R.color.color_gray_979797));
            tvAbout.setBackgroundResource(R.drawable.tariff_close_bg);

            tvAbout.setOnClickListener(v -> {
                // GONE means closed, and both the toggle and the description's own click rely on
                // this.
                if (tvDescription.getVisibility() == View.GONE) {
                    // One-shot listener: after the next layout pass the opening animation runs
                    // again with the laid-out width. The immediate call below measures with
                    // whatever width the view has now, which is zero if it was never laid out.
                    tvDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            tvDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            startAnimation();
                        }
                    });
                    startAnimation();
                    tvAbout.setTextColor(ContextCompat.getColor(tvAbout.getContext(), R.color.color_white_ffffff));
                    tvAbout.setBackgroundResource(R.drawable.tariff_open_bg);
                } else {
                    cancelAnimation();
                    tvAbout.setTextColor(ContextCompat.getColor(tvAbout.getContext(), R.color.color_gray_979797));
                    tvAbout.setBackgroundResource(R.drawable.tariff_close_bg);
                }
            });

            // Tapping the open description also closes it and restores the closed label style.
            tvDescription.setOnClickListener(v -> {
                cancelAnimation();
                tvAbout.setTextColor(ContextCompat.getColor(tvAbout.getContext(), R.color.color_gray_979797));
                tvAbout.setBackgroundResource(R.drawable.tariff_close_bg);
            });

            // Passes the tariff bound in this call. A null listener makes the arrow do nothing.
            ivArrow.setOnClickListener(v -> {
                if (onTariffClickListener != null) {
                    onTariffClickListener.onTariffClick(tariffsList);
                }
            });
        }

        private void startAnimation() {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setAlpha(0.0f);

            // Measures at most the current width with unlimited height, so the wrapped text
            // reports its full height as the animation target.
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(tvDescription.getWidth(), View.MeasureSpec.AT_MOST);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tvDescription.measure(widthSpec, heightSpec);

            final int targetHeight = tvDescription.getMeasuredHeight();

            // Starts at height zero so the first frame shows the description closed, not at full
            // size.
            tvDescription.getLayoutParams().height = 0;
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Height follows the interpolated time, for example a 200px target at time 0.5
                    // gives 100px. requestLayout makes each step take effect.
                    tvDescription.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                    tvDescription.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            anim.setDuration(350);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The fade runs alongside the height growth: alpha rises to 0.7 over 350ms,
                    // then the end callback continues it to 1.
                    tvDescription.animate()
                            .alpha(0.7f)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(350)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    tvDescription.animate()
                                            .alpha(1)
                                            .setInterpolator(new DecelerateInterpolator())
                                            .setDuration(350);
                                }
                            });
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            tvDescription.startAnimation(anim);
        }


        /**
         * Shrinks the description from its last measured height to zero while fading it out, then
         * hides it. Both take 350ms.
         */
        private void cancelAnimation() {
            ValueAnimator anim = ValueAnimator.ofInt(tvDescription.getMeasuredHeight(), 0);
            anim.addUpdateListener(valueAnimator -> {
                tvDescription.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                tvDescription.requestLayout();
            });
            anim.setDuration(350);

            anim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {

                }

                @Override
                public void onAnimationStart(Animator animation, boolean isReverse) {

                }
            });

            tvDescription.animate()
                    .alpha(0.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(350)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Setting GONE marks the description closed for the next toggle click.
                            tvDescription.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // The height animation begins when the fade begins, so the two run
                            // together.
                            anim.start();
                        }
                    });
        }
    }

    /**
     * Receives the tariff of the row whose arrow was tapped.
     */
    public interface OnTariffClickListener {
        void onTariffClick(TariffsList tariffsList);
    }
}
