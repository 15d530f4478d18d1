/*
 * Dims the whole activity window with a translucent layer, clears a rounded hole over a target
 * view, and joins that hole to a floating message view with an animated line and circle.
 * Builder.build() runs the constructor, which measures the target, adds the message view, places
 * it and registers a global layout listener. On each layout pass that listener recomputes
 * targetRect, the message position, isTop and the indicator's end points, then starts the one-time
 * size animation. onDraw reads these shared fields on every frame, and its clamping of targetRect
 * changes the rect that touch handling later tests. show() attaches the view to the decor view
 * with a fade-in, and dismiss() detaches it, removes the listener and notifies the GuideListener.
 */
package com.privilix.privilix.customView.showcaseviewlib;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.showcaseviewlib.config.DismissType;
import com.privilix.privilix.customView.showcaseviewlib.config.Gravity;
import com.privilix.privilix.customView.showcaseviewlib.listener.GuideListener;
import com.privilix.privilix.helpers.ConverterHelper;

/**
 * View for highlighting part of screen.
 */
@SuppressLint("ViewConstructor")
public class GuideView extends FrameLayout {

    /**
     * The background color of the GuideView.
     */
    private static final int BACKGROUND_COLOR = 0x99000000;

    /**
     * The background color for the indicator (circle and line).
     */
    private static final int LINE_INDICATOR_COLOR = Color.WHITE;
    private static final int CIRCLE_INDICATOR_COLOR = Color.WHITE;
    private static final int CIRCLE_INNER_INDICATOR_COLOR = Color.WHITE;

    /**
     * Size line between view and guide are allowed grow to.
     */
    private static final int INDICATOR_HEIGHT = 40;
    /**
     * These sizes are in dp; init() multiplies each by the display density, so with density 3 the
     * 40 dp INDICATOR_HEIGHT becomes 120 px.
     */
    private static final int CIRCLE_INDICATOR_SIZE = 6;
    private static final int STROKE_CIRCLE_INDICATOR_SIZE = 3;
    private static final int MARGIN_INDICATOR = 15;
    private static final int LINE_INDICATOR_WIDTH_SIZE = 3;
    /**
     * Pixel sizes set by init() from the dp constants; build() overwrites one only when the
     * matching Builder field is non-zero.
     */
    private float lineIndicatorWidthSize;
    /**
     * Current animated outer and inner circle radii, driven from 0 by startAnimationSize() up to
     * circleIndicatorSizeFinal and one dp less.
     */
    private float circleIndicatorSize = 0;
    private float circleInnerIndicatorSize = 0;
    private float circleIndicatorSizeFinal;
    private float strokeCircleWidth;
    private float marginGuide;
    private float indicatorHeight;
    private static final int SIZE_ANIMATION_DURATION = 350;
    /**
     * Set true only when the line animation ends, after which startAnimationSize() returns without
     * starting anything on later layout passes.
     */
    private boolean isPerformedAnimationSize = false;

    /**
     * The padding between text and edge of the guide view
     */
    private int messageViewPadding;

    /**
     * The duration for the appearing animation.
     */
    private static final int APPEARING_ANIMATION_DURATION = 200;

    /**
     * Paint for background, text and channel.
     */
    private final Paint selfPaint = new Paint();
    private final Paint paintLine = new Paint();
    private final Paint paintCircle = new Paint();
    private final Paint paintCircleInner = new Paint();
    /**
     * Paint a transparent space for highlighted target.
     */
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Xfermode to clear the shapeHolder space.
     */
    private final Xfermode X_FER_MODE_CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Rect for the GuideView.
     */
    private final Rect selfRect = new Rect();

    /**
     * whether the guide if showing
     */
    private boolean mIsShowing;

    /**
     * Rect for target view space.
     */
    private RectF targetRect;

    /**
     * Listener notified when the guide is dismissed
     */
    private GuideListener mGuideListener;

    private Gravity mGravity;
    private DismissType dismissType;
    private View target;
    /**
     * The whole view contains description text
     */
    private GuideMessageView mMessageView;
    private float density;
    /**
     * Top of the message view as computed by resolveMessageViewLocation(); the layout listener
     * derives stopY from it.
     */
    private int yMessageView = 0;
    private boolean client;
    /**
     * True when the message is placed below the target, false when it is placed above.
     */
    private boolean isTop;
    /**
     * Limits applied to targetRect in onDraw, each widened by 24 dp: its top never goes above
     * maxTop + 24 dp and its bottom never goes below minBottom + 24 dp.
     */
    private int maxTop;
    private int minBottom;
    private String dateText;
    private Bitmap iconUrl;
    /**
     * Select the cutout shape in onDraw, checked in the order media, bot, atm, client; the first
     * true flag wins.
     */
    private boolean media;
    private boolean bot;
    private boolean atm;
    /**
     * Y coordinates of the indicator: startYLineAndCircle is the circle centre and moving line
     * end, stopY is the fixed line end near the message.
     */
    private float startYLineAndCircle;
    private float stopY;
    /**
     * Kept in a field so dismiss() can unregister the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The Builder sets mGravity and dismissType only after this constructor returns, so the
     * placement made here always takes the non-centred branch; the layout listener applies the
     * chosen gravity later.
     */
    private GuideView(Context context, View target, View.OnClickListener likeBtnListener, View.OnClickListener copyBtnListener
            , View.OnClickListener backBtnListener, boolean client, int maxTop, int minBottom, String dateText, Bitmap iconUrl, boolean media,
                      boolean bot, boolean atm) {
        super(context);

        // FrameLayout skips onDraw by default, and without this line the overlay, line and cutout
        // would never be painted.
        setWillNotDraw(false);
        // Drawing into a hardware layer lets the CLEAR xfermode in onDraw make pixels of this
        // view's own layer transparent, so the screen beneath shows through the hole.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        this.target = target;
        this.client = client;
        this.maxTop = maxTop;
        this.minBottom = minBottom;
        this.dateText = dateText;
        this.iconUrl = iconUrl;
        this.media = media;
        this.bot = bot;
        this.atm = atm;

        density = context.getResources().getDisplayMetrics().density;

        // Must run before the message view is padded, because messageViewPadding is set there.
        init();

        // target rect
        int[] location = new int[2];
        // Screen coordinates are used directly as this view's drawing coordinates. Before the
        // target is laid out its width and height are 0, and the layout listener rebuilds the rect
        // later.
        this.target.getLocationOnScreen(location);
        targetRect = new RectF(location[0], location[1],
                location[0] + this.target.getWidth(), location[1] + this.target.getHeight());
        mMessageView = new GuideMessageView(getContext(), likeBtnListener, copyBtnListener, backBtnListener);
        // init message text view

        mMessageView.setPadding(messageViewPadding, messageViewPadding, messageViewPadding, messageViewPadding);
        mMessageView.setColor(Color.WHITE);

        addView(mMessageView, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        );

        // The message view has not been measured yet, so its width and height read as 0 here; the
        // layout listener repeats this placement once real sizes exist.
        setMessageLocation(resolveMessageViewLocation());

        // re-calculate the rects after layout
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself and re-adds itself at the end, so it stays
                // registered and reruns all of this on every later layout pass until dismiss().
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener first means the setX/setY calls below cannot retrigger
                    // it during this same callback.
                    removeLayoutListenerPost16(getViewTreeObserver(), this);
                } else {
                    removeLayoutListenerPre16(getViewTreeObserver(), this);
                }
                setMessageLocation(resolveMessageViewLocation());

                // target rect
                int[] location = new int[2];
                GuideView.this.target.getLocationOnScreen(location);
                targetRect = new RectF(location[0], location[1],
                        location[0] + GuideView.this.target.getWidth(), location[1] + GuideView.this.target.getHeight());

                // The area the translucent background fills, inside this view's padding.
                selfRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

                // Casts to whole pixels. When the message sits above the target (isTop false), the
                // magnitude is negated, so the line starts above targetRect.top.
                marginGuide = isTop ? (int) Math.abs(marginGuide) : (int) -Math.abs(marginGuide);
                // Example: with isTop true, a bottom of 500, density 2 (12 dp = 24 px) and
                // marginGuide 30, the circle starts at 554; with isTop false it is targetRect.top
                // - 30.
                startYLineAndCircle = (isTop ? targetRect.bottom + ConverterHelper.getPxFromDp(getContext(), 12) : targetRect.top) + marginGuide;
                // The line's far end lies indicatorHeight past the message top, e.g. yMessageView
                // 600 and indicatorHeight 80 give 680.
                stopY = yMessageView + indicatorHeight;
                startAnimationSize();
                getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    @SuppressWarnings("deprecation")
    private void removeLayoutListenerPre16(ViewTreeObserver obs, ViewTreeObserver.OnGlobalLayoutListener listener) {
        obs.removeGlobalOnLayoutListener(listener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void removeLayoutListenerPost16(ViewTreeObserver obs,
                                            ViewTreeObserver.OnGlobalLayoutListener listener) {
        obs.removeOnGlobalLayoutListener(listener);
    }

    /**
     * Runs in two stages: first startYLineAndCircle slides from stopY to its target position, so
     * the line grows toward the target, and only when that ends does the circle grow from radius
     * 0.
     */
    private void startAnimationSize() {
        if (!isPerformedAnimationSize) {
            // "SizeAnimation" animation start to size view

            ValueAnimator sizeSphere = ValueAnimator.ofFloat(0, circleIndicatorSizeFinal);
            sizeSphere.addUpdateListener(animation -> {
                circleIndicatorSize = (float) sizeSphere.getAnimatedValue();
                // The filled inner circle stays one dp smaller than the stroked outer one, so a
                // thin ring remains visible around it.
                circleInnerIndicatorSize = (float) sizeSphere.getAnimatedValue() - density;
                postInvalidate();
            });
            ValueAnimator startAnimationToTarget = ValueAnimator.ofFloat(stopY, startYLineAndCircle);
            startAnimationToTarget.addUpdateListener(animation -> {
                startYLineAndCircle = (float) startAnimationToTarget.getAnimatedValue();
                postInvalidate();
            });
            startAnimationToTarget.setDuration(SIZE_ANIMATION_DURATION);
            startAnimationToTarget.start();
            // The end callback still arrives even though the listener is added after start(); it
            // chains the circle animation and sets the done flag.
            startAnimationToTarget.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    sizeSphere.setDuration(SIZE_ANIMATION_DURATION);
                    sizeSphere.start();
                    isPerformedAnimationSize = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

    }

    /**
     * Example at density 2: line width 6, margin 30, indicator height 80, padding 10 and final
     * circle radius 12 px.
     */
    private void init() {
        lineIndicatorWidthSize = LINE_INDICATOR_WIDTH_SIZE * density;
        marginGuide = MARGIN_INDICATOR * density;
        indicatorHeight = INDICATOR_HEIGHT * density;
        messageViewPadding = (int) (5 * density);
        strokeCircleWidth = STROKE_CIRCLE_INDICATOR_SIZE * density;
        circleIndicatorSizeFinal = CIRCLE_INDICATOR_SIZE * density;
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name and returns its pixel size,
     * or 0 when the resource is not found.
     */
    private int getNavigationBarSize() {
        Resources resources = getContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Any orientation other than portrait, including undefined, counts as landscape.
     */
    private boolean isLandscape() {
        return this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The drawing order matters: background, then line and circles, then the cutouts. The CLEAR
     * shapes therefore erase any part of the line or circle that falls inside the target area. The
     * Paints are reconfigured on every frame.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null) return;
        selfPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccentBlack70));
        selfPaint.setStyle(Paint.Style.FILL);
        selfPaint.setAntiAlias(true);
        // draw background
        canvas.drawRect(selfRect, selfPaint);

        // line
        paintLine.setStyle(Paint.Style.FILL);
        paintLine.setColor(LINE_INDICATOR_COLOR);
        paintLine.setStrokeWidth(lineIndicatorWidthSize);
        paintLine.setAntiAlias(true);
        // circle
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setColor(CIRCLE_INDICATOR_COLOR);
        paintCircle.setStrokeCap(Paint.Cap.ROUND);
        paintCircle.setStrokeWidth(strokeCircleWidth);
        paintCircle.setAntiAlias(true);
        // circle inner
        paintCircleInner.setStyle(Paint.Style.FILL);
        paintCircleInner.setColor(CIRCLE_INNER_INDICATOR_COLOR);
        paintCircleInner.setAntiAlias(true);
        // center
        float centerLine = targetRect.right / 2 + targetRect.left / 2;

        // line from the indicator start to stopY
        canvas.drawLine(centerLine, startYLineAndCircle, centerLine, stopY, paintLine);
        // draw sphere
        canvas.drawCircle(centerLine, startYLineAndCircle, circleIndicatorSize, paintCircle);
        canvas.drawCircle(centerLine, startYLineAndCircle, circleInnerIndicatorSize, paintCircleInner);

        // Clamps the shared targetRect in place, so the clamp persists for touch tests until the
        // next layout pass rebuilds the rect. Example at density 2 with maxTop 200: a top of 150
        // becomes 248.
        targetRect.top = targetRect.top < maxTop + ConverterHelper.getPxFromDp(getContext(), 24) ? maxTop + ConverterHelper.getPxFromDp(getContext(), 24) : targetRect.top;
        targetRect.bottom = targetRect.bottom > minBottom + ConverterHelper.getPxFromDp(getContext(), 24) ? minBottom + ConverterHelper.getPxFromDp(getContext(), 24) : targetRect.bottom;


        // eliminate target area
        targetPaint.setXfermode(X_FER_MODE_CLEAR);
        targetPaint.setAntiAlias(true);

        // The rounded rect drawn after this chain clears the whole target with 15 dp corners. Each
        // rectangle here squares off the corners it reaches. Media's rectangle, inset 15 dp left
        // and right, reaches no corner, so all four stay rounded.
        if (media) {
            canvas.drawRect(targetRect.left + ConverterHelper.getPxFromDp(getContext(), 15), targetRect.top, targetRect.right - ConverterHelper.getPxFromDp(getContext(), 15), targetRect.bottom - ConverterHelper.getPxFromDp(getContext(), 15), targetPaint);
        } else if (bot) {
            // The first rectangle reaches the bottom-right corner and the second both top corners,
            // leaving only the bottom-left corner rounded.
            canvas.drawRect(targetRect.left + ConverterHelper.getPxFromDp(getContext(), 15), targetRect.top + ConverterHelper.getPxFromDp(getContext(), 15), targetRect.right, targetRect.bottom, targetPaint);
            canvas.drawRect(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom - ConverterHelper.getPxFromDp(getContext(), 15), targetPaint);
        } else if (atm) {
            // These rectangles reach the bottom-right and top-right corners, so only the left
            // corners stay rounded.
            canvas.drawRect(targetRect.left + ConverterHelper.getPxFromDp(getContext(), 15), targetRect.top + ConverterHelper.getPxFromDp(getContext(), 15), targetRect.right, targetRect.bottom, targetPaint);
            canvas.drawRect(targetRect.left + ConverterHelper.getPxFromDp(getContext(), 15), targetRect.top, targetRect.right, targetRect.bottom - ConverterHelper.getPxFromDp(getContext(), 15), targetPaint);
        } else if (client) {
            // Targets narrower than 30 dp get a 10 dp left inset instead of 15; either way the
            // rectangle squares the top-right corner. The final else branch squares the top-left
            // corner instead.
            if (targetRect.width() < ConverterHelper.getPxFromDp(getContext(), 30))
                canvas.drawRect(targetRect.left + ConverterHelper.getPxFromDp(getContext(), 10), targetRect.top, targetRect.right, targetRect.bottom - ConverterHelper.getPxFromDp(getContext(), 15), targetPaint);
            else
                canvas.drawRect(targetRect.left + ConverterHelper.getPxFromDp(getContext(), 15), targetRect.top, targetRect.right, targetRect.bottom - ConverterHelper.getPxFromDp(getContext(), 15), targetPaint);
        } else
            canvas.drawRect(targetRect.left, targetRect.top, targetRect.right - ConverterHelper.getPxFromDp(getContext(), 15), targetRect.bottom - ConverterHelper.getPxFromDp(getContext(), 15), targetPaint);

        canvas.drawRoundRect(targetRect, ConverterHelper.getPxFromDp(getContext(), 15), ConverterHelper.getPxFromDp(getContext(), 15), targetPaint);

        targetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        targetPaint.setStyle(Paint.Style.FILL);
        targetPaint.setColor(Color.WHITE);


        // The icon is drawn only when a bitmap was supplied and client is false.
        if (iconUrl != null) {
            Drawable resIcon = new BitmapDrawable(getResources(), iconUrl);
            int myColour;
            if (client)
                myColour = ContextCompat.getColor(getContext(), R.color.colorAccentWhite);
            else
                myColour = ContextCompat.getColor(getContext(), R.color.colorAccentRed);


            // The first three rows ignore the icon's own red, green and blue and take each channel
            // from the constant offset column, while the fourth row passes alpha through, so the
            // icon becomes a flat silhouette in one tint.
            float[] mat = new float[]
                    {
                            0, 0, 0, 0, (myColour & 0x00ff0000) / 0xffff,
                            0, 0, 0, 0, (myColour & 0x0000ff00) / 0xff,
                            0, 0, 0, 0, (myColour & 0x000000ff),
                            0, 0, 0, 1, 0
                    };

            ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(mat);

            resIcon.setColorFilter(matrixColorFilter);
            if (!client) {
                // Places the icon at its bitmap pixel size, left-aligned with the target and 5.5
                // dp below the clamped targetRect bottom.
                resIcon.setBounds((int) (targetRect.left), (int) (targetRect.bottom + ConverterHelper.getPxFromDp(getContext(), 5.5f)),
                        (int) (targetRect.left + iconUrl.getWidth()), (int) (targetRect.bottom + ConverterHelper.getPxFromDp(getContext(), 5.5f) + iconUrl.getHeight()));
                resIcon.draw(canvas);
            }
        }

    }

    /**
     * If the guide view is showing.
     *
     * @return true if showing, otherwise false.
     */
    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * remove the guide view.
     */
    public void dismiss() {
        // Unregistering first stops further layout passes from repositioning or re-animating a
        // view that is being removed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            removeLayoutListenerPost16(getViewTreeObserver(), layoutListener);
        } else {
            removeLayoutListenerPre16(getViewTreeObserver(), layoutListener);
        }
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(GuideView.this);
        mIsShowing = false;
        if (mGuideListener != null) {
            mGuideListener.onDismiss(target);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are relative to this view and are compared with rects built from screen
        // coordinates.
        float x = event.getX(), y = event.getY();
        // Only ACTION_DOWN is handled, and returning true consumes it so the rest of the gesture
        // also comes here; other actions return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (dismissType) {
                case outside:
                    // In outside mode a touch inside the message view leaves the guide open, so
                    // its buttons can still be used.
                    if (!isViewContains(mMessageView, x, y)) {
                        dismiss();
                    }
                    break;
                case targetView:
                    // Tests the clamped targetRect from onDraw. Touches outside it are consumed
                    // and do nothing.
                    if (targetRect.contains(x, y)) {
                        // Forwards the tap to the highlighted view before closing, because the
                        // overlay took the touch event.
                        target.performClick();
                        dismiss();
                    }
                    break;
                case anywhere:
                    dismiss();
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * whether (x, y) lays inside the viewRect
     */
    private boolean isViewContains(View view, float x, float y) {
        // Edges are inclusive: a point exactly on left + width still counts as inside.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int width = view.getWidth();
        int height = view.getHeight();
        return !(x < left || x > left + width || y < top || y > top + height);
    }

    /**
     * Moves the message view by setting its X and Y, then requests a redraw so the indicator is
     * repainted in step.
     */
    private void setMessageLocation(Point point) {
        mMessageView.setX(point.x);
        mMessageView.setY(point.y);
        postInvalidate();
    }

    /**
     * Update the location of the guide view.
     * <p/>
     * Invoke this method when the {@link #target} change it location or size.
     * Let the GuideView calculate the relative locations and sizes.
     */
    public void updateGuideViewLocation() {
        // The new layout pass fires the global layout listener, which recomputes targetRect, the
        // message position and the indicator end points.
        requestLayout();
    }

    /**
     * Example for the centred case: a target left of 100 and width 200 with a 300-wide message
     * gives x = 100 - 150 + 100 = 50; otherwise the message's right edge aligns with the target's
     * right edge. The left clamp runs after the right clamp, so it wins when the message is wider
     * than this view.
     */
    private Point resolveMessageViewLocation() {
        int x;
        if (mGravity == Gravity.center)//setCenterHorizontal
            x = (int) (targetRect.left - mMessageView.getWidth() / 2 + target.getWidth() / 2);
        else
            x = (int) targetRect.right - mMessageView.getWidth();
        if (isLandscape()) {
            // In landscape the message is shifted left by the navigation bar height.
            x -= getNavigationBarSize();
        }

        if (mMessageView.getWidth() + x > getWidth())
            x = getWidth() - mMessageView.getWidth();


        if (x < 0) {
            x = 0;
        }

        // Example: a view height of 2000, indicator height 80 and target top 1000 give 1080 >
        // 1000, so the message goes above at 1000 - message height - 80.
        if (targetRect.top + indicatorHeight > getHeight() / 2) {
            // Will be shown above
            isTop = false;
            yMessageView = (int) (targetRect.top - mMessageView.getHeight() - indicatorHeight);
        } else {
            // Will be shown below target
            isTop = true;
            // Below the target, the message starts indicatorHeight past the target's bottom,
            // measured from targetRect.top plus the live target height.
            yMessageView = (int) (targetRect.top + target.getHeight() + indicatorHeight);
        }

        // Keeps the message on screen when there is not enough room above the target.
        if (yMessageView < 0) {
            yMessageView = 0;
        }
        return new Point(x, yMessageView);
    }

    /**
     * To display the guide view.
     */
    public void show() {
        // Fills the decor view so the background and touch handling cover the whole window.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(false);

        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(this);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(APPEARING_ANIMATION_DURATION);
        // fillAfter keeps the view fully opaque once the 200 ms fade-in finishes.
        alphaAnimation.setFillAfter(true);
        startAnimation(alphaAnimation);
        mIsShowing = true;
    }

    /**
     * The Builder to build the GuideView.
     *
     */
    public static class Builder {
        private Context context;
        private View targetView;
        private Gravity gravity;
        private DismissType dismissType;
        private GuideListener guideListener;
        private float lineIndicatorHeight;
        private float lineIndicatorWidthSize;
        private float circleIndicatorSize;
        private float circleInnerIndicatorSize;
        private float strokeCircleWidth;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setTitle() {
            return this;
        }

        public GuideView build(View.OnClickListener likeBtnListener, View.OnClickListener copyBtnListener
                , View.OnClickListener backBtnListener, boolean client, int maxTop, int minBottom, String dateText, Bitmap iconUrl, boolean media,
                               boolean bot, boolean atm) {
            // build() can be called more than once; each call creates a separate GuideView that
            // has not yet been shown.
            GuideView guideView = new GuideView(context, targetView, likeBtnListener, copyBtnListener, backBtnListener, client, maxTop, minBottom, dateText, iconUrl, media, bot, atm);
            // When unset, gravity defaults to auto and dismissType to targetView; auto takes the
            // right-aligned branch in resolveMessageViewLocation().
            guideView.mGravity = gravity == null ? Gravity.auto : gravity;
            guideView.dismissType = dismissType == null ? DismissType.targetView : dismissType;
            float density = context.getResources().getDisplayMetrics().density;
            if (guideListener != null)
                guideView.mGuideListener = guideListener;
            // A value of zero means "not set", so the dp default from init() stays; a non-zero
            // value is converted from dp with the same density.
            if (lineIndicatorHeight != 0)
                guideView.indicatorHeight = lineIndicatorHeight * density;
            if (lineIndicatorWidthSize != 0)
                guideView.lineIndicatorWidthSize = lineIndicatorWidthSize * density;
            if (circleIndicatorSize != 0)
                guideView.circleIndicatorSize = circleIndicatorSize * density;
            if (circleInnerIndicatorSize != 0)
                guideView.circleInnerIndicatorSize = circleInnerIndicatorSize * density;
            if (strokeCircleWidth != 0)
                guideView.strokeCircleWidth = strokeCircleWidth * density;
            return guideView;
        }
    }

}
