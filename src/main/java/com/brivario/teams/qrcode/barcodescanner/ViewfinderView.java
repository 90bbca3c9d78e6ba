/*
 * Draws the overlay above the camera picture. It computes a centred square two thirds of the
 * smaller side, dims the four areas around it, marks its corners and writes a line of text under
 * it. getFramingRect recomputes the square from the current size and fills one reused Rect.
 * networkChange flips the offline flag and requests a redraw, which swaps the hint for the offline
 * note.
 */
package com.brivario.teams.qrcode.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera picture: the square the code is held in (the rest dimmed), its corner
 * marks, and a note under it while the device is offline (scanning then waits for the network).
 */
public class ViewfinderView extends View {

    /**
     * Drawn in place of HINT_TEXT while offline is true.
     */
    private static final String OFFLINE_TEXT = "网络不可用，请检查网络设置";
    private static final String HINT_TEXT = "将二维码放入框内，即可自动扫描";

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled again on each getFramingRect call; callers get this same object, so its values change
     * at the next call.
     */
    private final Rect frame = new Rect();
    /**
     * Starts false, so the hint is shown until networkChange(true) is called.
     */
    private boolean offline;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels; a 4 dp stroke is 12 px at density 3.
        float density = getResources().getDisplayMetrics().density;
        maskPaint.setColor(0x60000000);
        cornerPaint.setColor(Color.parseColor("#4273F6"));
        cornerPaint.setStrokeWidth(4 * density);
        textPaint.setColor(Color.WHITE);
        // Uses scaledDensity, so the text size follows the user's font-size setting.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows or hides the offline note. */
    public void networkChange(boolean offline) {
        this.offline = offline;
        // Only requests a redraw; onDraw then picks the text from the new flag.
        invalidate();
    }

    public boolean isOffline() {
        return offline;
    }

    /** The square, in this view's coordinates, that the decoder reads. */
    public Rect getFramingRect() {
        int width = getWidth();
        int height = getHeight();
        // For a 1080x1920 view, size = 720, left = 180 and top = 600, which gives the frame (180,
        // 600, 900, 1320).
        int size = Math.min(width, height) * 2 / 3;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        frame.set(left, top, left + size, top + size);
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width and height are 0 before layout, and there would be no frame to draw.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Rect f = getFramingRect();
        int width = getWidth();
        int height = getHeight();
        // The four rectangles are: full width above the frame, beside it on the left and right,
        // and full width below. They do not overlap, so the dimming is even.
        canvas.drawRect(0, 0, width, f.top, maskPaint);
        canvas.drawRect(0, f.top, f.left, f.bottom, maskPaint);
        canvas.drawRect(f.right, f.top, width, f.bottom, maskPaint);
        canvas.drawRect(0, f.bottom, width, height, maskPaint);

        // Each corner arm is a tenth of the side; a 720 px frame gets 72 px arms.
        float len = f.width() / 10f;
        canvas.drawLine(f.left, f.top, f.left + len, f.top, cornerPaint);
        canvas.drawLine(f.left, f.top, f.left, f.top + len, cornerPaint);
        canvas.drawLine(f.right, f.top, f.right - len, f.top, cornerPaint);
        canvas.drawLine(f.right, f.top, f.right, f.top + len, cornerPaint);
        canvas.drawLine(f.left, f.bottom, f.left + len, f.bottom, cornerPaint);
        canvas.drawLine(f.left, f.bottom, f.left, f.bottom - len, cornerPaint);
        canvas.drawLine(f.right, f.bottom, f.right - len, f.bottom, cornerPaint);
        canvas.drawLine(f.right, f.bottom, f.right, f.bottom - len, cornerPaint);

        // Centred horizontally, with the baseline two text heights below the frame's bottom edge.
        canvas.drawText(offline ? OFFLINE_TEXT : HINT_TEXT, width / 2f,
                f.bottom + textPaint.getTextSize() * 2, textPaint);
    }
}
