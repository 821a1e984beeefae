// Replacement for the ArcSeekBar library (not served): a half-circle seek bar from 0 to max. A touch
// sets the progress from its angle and tells the progress listener; lifting the finger tells the
// stop-tracking listener.
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ArcSeekBar extends View {
    private static final float WIDTH = 20;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors;
    private int maxProgress = 100;
    private int progress;
    private ProgressListener onProgressChanged;
    private ProgressListener onStopTrackingTouch;

    /**
     * The attributes reach View only; the library's ArcSeekBar also reads its own styled
     * attributes, such as the maximum progress.
     */
    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(WIDTH);
    }

    public void setProgressGradient(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setOnProgressChangedListener(ProgressListener listener) {
        onProgressChanged = listener;
    }

    public void setOnStopTrackingTouch(ProgressListener listener) {
        onStopTrackingTouch = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() - WIDTH;
        float r = Math.min(cx, cy) - WIDTH;
        paint.setShader(null);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 180, 180, false, paint);
        paint.setShader(new LinearGradient(cx - r, 0, cx + r, 0, colors, null, Shader.TileMode.CLAMP));
        // Only the two arcs are drawn here; the library also draws a thumb at the progress end.
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 180, 180f * progress / maxProgress, false, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 0 at the arc's left end, max at its right end.
        double angle = Math.atan2(Math.max(0, getHeight() - WIDTH - event.getY()), event.getX() - getWidth() / 2f);
        progress = (int) Math.round((1 - angle / Math.PI) * maxProgress);
        invalidate();
        if (onProgressChanged != null) {
            onProgressChanged.invoke(progress);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && onStopTrackingTouch != null) {
            onStopTrackingTouch.invoke(progress);
        }
        return true;
    }
}
