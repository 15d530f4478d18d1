// Stand-in for the audiowave library's AudioWaveView (rm.com:audiowave, not served): draws the wave
// of the bytes it is given as bars, the played part (progress, 0 to 100) in a darker colour. Only
// the members the app calls.
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioWaveView extends View {

    private static final float BAR_WIDTH_DP = 2f;
    private static final float BAR_GAP_DP = 1f;

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] rawData = new byte[0];
    private int progress;

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.parseColor("#B0B0B0"));
        progressPaint.setColor(Color.parseColor("#303030"));
    }

    /** The samples to draw; each bar shows the mean loudness of its share of them. */
    public void setRawData(byte[] rawData) {
        this.rawData = rawData != null ? rawData : new byte[0];
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Percent played, 0 to 100. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float barWidth = BAR_WIDTH_DP * density;
        float step = barWidth + BAR_GAP_DP * density;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int bars = (int) (width / step);
        if (bars <= 0 || height <= 0 || rawData.length == 0) return;
        int played = bars * progress / 100;
        float centerY = getPaddingTop() + height / 2f;
        for (int bar = 0; bar < bars; bar++) {
            int from = (int) ((long) rawData.length * bar / bars);
            int to = Math.max(from + 1, (int) ((long) rawData.length * (bar + 1) / bars));
            long sum = 0;
            for (int i = from; i < to && i < rawData.length; i++) sum += Math.abs(rawData[i]);
            float level = sum / (float) (to - from) / 128f;
            // Every bar keeps a sliver of height, so silence still shows the line.
            float half = Math.max(density, level * height / 2f);
            float left = getPaddingLeft() + bar * step;
            canvas.drawRect(left, centerY - half, left + barWidth, centerY + half, bar < played ? progressPaint : wavePaint);
        }
    }
}
