/*
 * Implements a whiteboard mixing strokes drawn locally by touch with strokes received as payloads,
 * all rendered into an offscreen bitmap that onDraw copies to screen. Finished local strokes go
 * into strokesList and out through DataCallBack.onPayload under a fresh UUID, receiving their
 * cmdid later through a callback. Incoming payloads become scaled remote strokes in
 * cacheStrokeList, merged by drawPayload only while no gesture is running. Undo, eraser and the
 * clear methods report removed cmdids through onDelete, holding back strokes without a cmdid in
 * pendingDeletes. Changes end in drawStrokes, which repaints everything and passes a snapshot to
 * BitmapCallBack.
 */
package com.selbemex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selbemex.R;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.entities.Point;
import com.selbemex.entities.Strokes;
import com.selbemex.entities.WhiteboardPayload;
import com.selbemex.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WhiteBoardView extends View {

    private ActionListener actionListener;
    private DataCallBack dataCallBack;
    private BitmapCallBack bitmapCallBack;
    private View.OnClickListener clickListener;

    private final String TAG = "WhiteBoardView";

    /**
     * PEN and ERASER are the two values MODE takes; MODE decides whether a touch draws a new
     * stroke or erases local ones.
     */
    private int PEN = 1; //画笔
    private int ERASER = 2; //橡皮擦

    private int MODE = PEN;

    /**
     * When false, onTouchEvent returns false so touches pass on and nothing is drawn or erased.
     */
    private boolean touchabled; //可操作
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while set, remote strokes wait in
     * cacheStrokeList because drawStrokes would wipe the live path, which exists only on
     * cacheCanvas until the finger lifts.
     */
    private boolean isDrawing; //绘图中

    /**
     * downX and downY stay at the down point for tap detection; preX and preY track the last point
     * that advanced the path.
     */
    private float downX, downY, preX, preY;// 触碰事件记录

    //宽高
    private int view_width = 0;
    private int view_height = 0;

    //画笔设置
    private int paintColor; //画笔颜色
    private float paintWidth; //画笔宽度
    private Paint paint = null; //当前的画笔
    private Paint remotePaint = null; //远端画笔
    private Paint bmpPaint = null; //缓存画笔

    //画布相关
    private Bitmap cacheBitmap = null; //缓存图片（临时）
    private Canvas cacheCanvas = null; //缓存图片画布（主要）
    private Path currentPath; //当前绘图路径

    //点集
    private List<Point> points;

    //笔画集合
    private List<Strokes> strokesList;
    //缓存笔画
    private List<Strokes> cacheStrokeList;
    //当前笔画
    private Strokes currentStrokes;

    //橡皮擦准确度
    private float accuracy = 50; //匹配橡皮擦命中的误差值


    public WhiteBoardView(Context context, int width, int height, int penColor, float penWidth) {
        super(context);
        points = new ArrayList<>();
        init(width, height, penColor, penWidth);
    }

    public WhiteBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        points = new ArrayList<>();
        // Without XML attributes the size falls back to the display's full pixel size, the pen to
        // black and width 10.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.whiteboard);
        width = typedArray.getLayoutDimension(R.styleable.whiteboard_view_width, width);
        height = typedArray.getLayoutDimension(R.styleable.whiteboard_view_height, height);
        int color = typedArray.getColor(R.styleable.whiteboard_pen_color, Color.BLACK);
        float whiteboard_pen_width = typedArray.getFloat(R.styleable.whiteboard_pen_width, 10);
        typedArray.recycle();
        init(width, height, color, whiteboard_pen_width);
    }

    public void init(int viewWidth, int viewHeight, int penColor, float penWidth) {
        this.view_width = viewWidth;
        this.view_height = viewHeight;
        this.paintColor = penColor;
        this.paintWidth = penWidth;
        this.touchabled = true;
        // Width and height must be positive, as Bitmap.createBitmap throws
        // IllegalArgumentException otherwise; the bitmap keeps this size regardless of later
        // layout.
        this.cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        this.cacheCanvas = new Canvas();
        this.cacheCanvas.setBitmap(cacheBitmap);

        this.strokesList = new ArrayList<>();
        this.cacheStrokeList = new ArrayList<>();

        bmpPaint = new Paint();
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(penColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penWidth);
        paint.setAntiAlias(true);
        paint.setDither(true);

        // No color or width is set here; drawStrokes sets both from each remote stroke before
        // drawing it.
        remotePaint = new Paint(Paint.DITHER_FLAG);
        remotePaint.setStyle(Paint.Style.STROKE);
        remotePaint.setStrokeJoin(Paint.Join.ROUND);
        remotePaint.setStrokeCap(Paint.Cap.ROUND);
        remotePaint.setAntiAlias(true);
        remotePaint.setDither(true);
    }

    /**
     * Each entry is replayed as a remote stroke with its key as cmdid, in the map's key iteration
     * order, which becomes the drawing order.
     */
    public void initByPayloads(Map<Integer, WhiteboardPayload> map) {
        Set<Integer> integers = map.keySet();
        for (Integer i : integers) {
            updateByPaload(i, map.get(i));
        }
    }

    public void setTouchabled(boolean touchabled) {
        this.touchabled = touchabled;
    }

    public void setPen() {
        this.MODE = PEN;
    }


    /**
     * Changing color or width returns to pen mode, clears any transfer mode and stores the value
     * used for new strokes and restored on each touch.
     */
    public void setPenColor(int color) {
        this.MODE = PEN;
        paint.setXfermode(null);
        paint.setStrokeWidth(paintWidth);
        paint.setColor(color);
        this.paintColor = color;
    }

    public void setPenWidth(float width) {
        this.MODE = PEN;
        paint.setXfermode(null);
        paint.setStrokeWidth(width);
        paint.setColor(paintColor);
        this.paintWidth = width;
    }

    public void setPathEraser() {
        this.MODE = ERASER;
    }

    public void setEraserAccuracy(float value) {
        this.accuracy = value;
    }

    public void fallback() {
        if (!strokesList.isEmpty()) {
            // Undo scans from the newest stroke and removes only the latest local one, skipping
            // remote strokes. A stroke whose cmdid is not yet known is reported to onDelete once
            // the onPayload callback has answered.
            for (int i = strokesList.size() - 1; i >= 0; i--) {
                Strokes strokes = strokesList.get(i);
                if (strokes.isLocal()) {
                    if (this.dataCallBack != null) {
                        if (strokesMap.containsValue(strokes)) {
                            pendingDeletes.add(strokes);
                        } else {
                            this.dataCallBack.onDelete(strokes.getCmdid());
                        }
                    }
                    strokesList.remove(i);
                    drawStrokes();
                    break;
                }
            }
        }
    }

    //清空画布
    public void clear() {
        // Both lists are emptied without any onDelete report, and strokes awaiting a cmdid stay in
        // strokesMap.
        this.strokesList.clear();
        this.cacheStrokeList.clear();
        this.cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.cacheBitmap.eraseColor(Color.TRANSPARENT);
        this.invalidate();
        if (this.bitmapCallBack != null) {
            this.bitmapCallBack.onBitmap(BitmapUtil.createBitmapFromView(this));
        }
    }

    /**
     * Writes the bitmap from BitmapUtil.createBitmapFromView as PNG, replacing any file at path;
     * PNG is lossless, so the quality value 100 is ignored.
     */
    public void save(String path) throws IOException {
        File file = new File(path);
        FileOutputStream fo = new FileOutputStream(file);
        this.getViewBitmap().compress(Bitmap.CompressFormat.PNG, 100, fo);
        fo.flush();
        fo.close();
    }

    public void clearLocal() {
        if (!this.cacheStrokeList.isEmpty()) {
            Iterator<Strokes> iterator = this.cacheStrokeList.iterator();
            while (iterator.hasNext()) {
                Strokes strokes = iterator.next();
                // Only local strokes are dropped here, and each one is reported through onDelete.
                if (strokes.isLocal()) {
                    if (this.dataCallBack != null) {
                        this.dataCallBack.onDelete(strokes.getCmdid());
                    }
                    iterator.remove();
                }
            }
        }

        if (!this.strokesList.isEmpty()) {
            Iterator<Strokes> iterator = this.strokesList.iterator();
            while (iterator.hasNext()) {
                Strokes strokes = iterator.next();
                if (strokes.isLocal()) {
                    if (this.dataCallBack != null) {
                        if (strokesMap.containsValue(strokes)) {
                            pendingDeletes.add(strokes);
                        } else {
                            this.dataCallBack.onDelete(strokes.getCmdid());
                        }
                    }
                    iterator.remove();
                }
            }
            // drawPayload runs only when strokesList had entries; besides redrawing, it merges any
            // waiting remote strokes.
            drawPayload();
        }
    }

    /**
     * Counterpart of clearLocal for remote strokes; these always carry a cmdid from their payload,
     * so each onDelete is reported at once.
     */
    public void clearPayload() {
        if (!this.cacheStrokeList.isEmpty()) {
            Iterator<Strokes> iterator = this.cacheStrokeList.iterator();
            while (iterator.hasNext()) {
                Strokes strokes = iterator.next();
                if (!strokes.isLocal()) {
                    if (this.dataCallBack != null) {
                        this.dataCallBack.onDelete(strokes.getCmdid());
                    }
                    iterator.remove();
                }
            }
        }
        if (!this.strokesList.isEmpty()) {
            Iterator<Strokes> iterator = this.strokesList.iterator();
            while (iterator.hasNext()) {
                Strokes strokes = iterator.next();
                if (!strokes.isLocal()) {
                    if (this.dataCallBack != null) {
                        this.dataCallBack.onDelete(strokes.getCmdid());
                    }
                    iterator.remove();
                }
            }
            drawPayload();
        }
    }

    /**
     * Removes every stroke carrying cmdid from both lists, local or remote, duplicates included,
     * without reporting onDelete.
     */
    public void deleteByCmdid(int cmdid) {
        if (!this.cacheStrokeList.isEmpty()) {
            Iterator<Strokes> iterator = this.cacheStrokeList.iterator();
            while (iterator.hasNext()) {
                Strokes strokes = iterator.next();
                if (strokes.getCmdid() == cmdid) {
                    iterator.remove();
                }
            }
        }
        if (!this.strokesList.isEmpty()) {
            Iterator<Strokes> iterator = this.strokesList.iterator();
            while (iterator.hasNext()) {
                Strokes strokes = iterator.next();
                if (strokes.getCmdid() == cmdid) {
                    iterator.remove();
                }
            }
            drawPayload();
        }
    }

    private void addStroke(int cmdid, WhiteboardPayload payload) {
        //画布宽高
        int width = payload.getWidth();
        // Coordinates and pen width are scaled by the ratio of this view's width to the sender's,
        // and y uses the same factor: sender width 1080 and view width 720 give ratio 0.667,
        // mapping (540, 300) to (360, 200) and width 6 to 4.
        float ratio = 1f * this.view_width / width;

        List<Point> pointList = payload.getArray();
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
        Strokes strokes = new Strokes(false, new ArrayList<>(), Color.parseColor(payload.getPenColor()), payload.getPenWidth() * ratio);
        Path path = new Path();
        float x = 0, y = 0, preX = 0, preY = 0;
        //path画线
        for (int i = 0; i < pointList.size(); i++) {
            x = pointList.get(i).getX() * ratio;
            y = pointList.get(i).getY() * ratio;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                float dx = Math.abs(x - preX);
                float dy = Math.abs(y - preY);
                // Points from the second onward are kept for eraser hit testing, even ones too
                // close to advance the curve.
                strokes.getPoints().add(new Point(x, y));
                //移动距离过小时不更新上一个点
                if (dx < 5 && dy < 5) {
                    continue;
                }
                //画点集
                path.quadTo(preX, preY, (x + preX) / 2, (y + preY) / 2);
            }
            preX = x;
            preY = y;
        }
        strokes.setPath(path);
        strokes.setCmdid(cmdid);
        this.cacheStrokeList.add(strokes);
    }

    private void drawPayload() {
        // While a gesture is in progress this retries every 500 ms until it ends.
        if (!this.isDrawing) {
            this.strokesList.addAll(this.cacheStrokeList);
            this.cacheStrokeList.clear();
            this.drawStrokes();
        } else {
            this.postDelayed(this::drawPayload, 500);
        }
    }

    public void updateByPaload(int cmdid, WhiteboardPayload payload) {
        Log.d(TAG, "updateByPaload begin cmdid:" + cmdid);
        this.addStroke(cmdid, payload);
        //绘图中时延迟合并远端笔画
        if (isDrawing) {
            // addStroke has already queued the stroke, so the delayed drawPayload picks it up
            // along with any others waiting.
            this.postDelayed(this::drawPayload, 500);
            return;
        }
        this.drawPayload();
        Log.d(TAG, "updateByPaload end cmdid:" + cmdid);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.touchabled) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        // drawStrokes leaves the last stroke's width and color on the shared paint.
        paint.setColor(paintColor); //恢复画笔颜色
        paint.setStrokeWidth(paintWidth);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                if (this.actionListener != null) {
                    this.actionListener.onActionDown();
                }
                // In eraser mode no stroke object is created; the down point is still recorded for
                // the tap check.
                if (MODE == PEN) {
                    currentStrokes = new Strokes(true, new ArrayList<>(), this.paintColor, this.paintWidth);
                    currentPath = new Path();
                    currentPath.moveTo(x, y);
                }
                this.downX = x;
                this.downY = y;
                this.preX = x;
                this.preY = y;
                this.addPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - preX);
                float dy = Math.abs(y - preY);
                if (MODE == ERASER) {
                    // Erasing runs on every move event regardless of distance.
                    this.handlePath(x, y);
                } else {
                    // Moves under 5 px on both axes are ignored so the path is not crowded with
                    // tiny segments; each accepted move draws the whole current path onto the
                    // cache.
                    if (dx >= 5 || dy >= 5) {
                        this.currentPath.quadTo(preX, preY, (x + preX) / 2, (y + preY) / 2);
                        this.cacheCanvas.drawPath(this.currentPath, paint);
                        this.preX = x;
                        this.preY = y;
                        currentStrokes.getPoints().add(new Point(x, y));
                        this.addPoint(x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                float mx = Math.abs(x - downX);
                float my = Math.abs(y - downY);
                // A tap is a release within 5 px of the down point with fewer than 2 recorded
                // points and a click listener set; it goes to the listener and no stroke is
                // stored.
                if (mx < 5 && my < 5 && this.points.size() < 2 && this.clickListener != null) {
                    this.clickListener.onClick(this);
                } else {
                    if (MODE == PEN) {
                        this.currentStrokes.setPath(this.currentPath);
                        this.strokesList.add(currentStrokes);
                        // The UUID ties this stroke to its payload until the onPayload callback
                        // answers with the stroke's cmdid.
                        UUID uuid = UUID.randomUUID();
                        strokesMap.put(uuid, this.currentStrokes);
                        WhiteboardPayload payload = this.getPayload();
                        if (this.dataCallBack != null) {
                            this.dataCallBack.onPayload(uuid, payload, os -> {
                                // The callback's first argument is taken as the cmdid. If the
                                // stroke was undone or erased meanwhile, it sits in pendingDeletes
                                // and its delete is reported now with the new id.
                                int cmdid = (int) os[0];
                                strokesMap.get(uuid).setCmdid(cmdid);
                                if (pendingDeletes.remove(strokesMap.get(uuid)) && dataCallBack != null) {
                                    dataCallBack.onDelete(cmdid);
                                }
                                strokesMap.remove(uuid);
                                Log.d(TAG, "onPayload callback cmdid:" + cmdid);
                            });
                        }
                        this.drawStrokes();
                    }
                    if (this.actionListener != null) {
                        this.actionListener.onActionUp();
                    }
                }
                this.points.clear();
                isDrawing = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // The unfinished stroke was never added to strokesList, so this redraw removes its
                // partial path from the cache.
                this.points.clear();
                isDrawing = false;
                this.drawStrokes();
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Local strokes sent out but still waiting for a cmdid, keyed by the UUID passed to onPayload;
     * entries leave when the callback runs.
     */
    private HashMap<UUID, Strokes> strokesMap = new HashMap<>();
    /**
     * Local strokes removed before their cmdid arrived; the onPayload callback reports their
     * onDelete.
     */
    private final List<Strokes> pendingDeletes = new ArrayList<>();

    private void handlePath(float x, float y) {
        if (!this.strokesList.isEmpty()) {
            Iterator<Strokes> iterator = this.strokesList.iterator();
            while (iterator.hasNext()) {
                Strokes strokes = iterator.next();
                // Only local strokes can be erased. With accuracy 50, a point at (100, 100) is hit
                // by a touch at (140, 70) but not at (160, 100).
                if (strokes.isLocal()) {
                    List<Point> points = strokes.getPoints();
                    for (Point point : points) {
                        float dx = Math.abs(point.getX() - x);
                        float dy = Math.abs(point.getY() - y);
                        if (dx < this.accuracy && dy < this.accuracy) {
                            iterator.remove();
                            if (this.dataCallBack != null) {
                                if (strokesMap.containsValue(strokes)) {
                                    pendingDeletes.add(strokes);
                                } else {
                                    this.dataCallBack.onDelete(strokes.getCmdid());
                                }
                            }
                            this.drawStrokes();
                            // This break leaves only the point loop, so one move can erase several
                            // strokes; iterator.remove keeps the outer iteration valid.
                            break;
                        }
                    }
                }
            }
        }

    }

    public void setBackground(Bitmap bitmap) {
        // Integer division of width by height decides whether BitmapUtil.formatBitmap16_9 reshapes
        // the bitmap first; a zero height throws ArithmeticException.
        if (bitmap.getWidth() / bitmap.getHeight() != 1) { //非1:1
            bitmap = BitmapUtil.formatBitmap16_9(bitmap);
        }
        this.setBackground(new BitmapDrawable(bitmap));
    }

    private void drawStrokes() {
        // The cache is cleared and every stroke repainted with its own width and color, which is
        // how removals from strokesList show up on screen.
        this.cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.cacheBitmap.eraseColor(Color.TRANSPARENT);
        for (Strokes strokes : this.strokesList) {
            if (strokes.isLocal()) {
                paint.setStrokeWidth(strokes.getWidth());
                paint.setColor(strokes.getColor());
                this.cacheCanvas.drawPath(strokes.getPath(), paint);
            } else {
                remotePaint.setStrokeWidth(strokes.getWidth());
                remotePaint.setColor(strokes.getColor());
                this.cacheCanvas.drawPath(strokes.getPath(), remotePaint);
            }
        }
        if (this.bitmapCallBack != null) {
            this.bitmapCallBack.onBitmap(BitmapUtil.createBitmapFromView(this));
        }
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The View draws its background before onDraw, so strokes appear on top of any background
        // bitmap.
        canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    private String getHexString(int color) {
        // Integer.toHexString of an ARGB int, e.g. Color.BLACK gives "#ff000000", which
        // Color.parseColor on the receiving side reads as #AARRGGBB.
        return '#' + Integer.toHexString(color);
    }

    private void addPoint(float x, float y) {
        Point point = new Point(x, y);
        this.points.add(point);
    }

    /**
     * Receivers scale by the width sent here, as addStroke does.
     */
    private WhiteboardPayload getPayload() {
        WhiteboardPayload payload = new WhiteboardPayload();
        payload.setPenWidth(this.paintWidth);
        payload.setPenColor(getHexString(paintColor));
        payload.setWidth(this.view_width);
        payload.setHeight(this.view_height);
        payload.setArray(points);
        return payload;
    }

    public int getViewWidth() {
        return this.view_width;
    }

    public int getViewHeight() {
        return this.view_height;
    }


    public Bitmap getCanvasBitmap() {
        // Returns the live cache bitmap itself, so later drawing and clearing change it.
        return cacheBitmap;
    }

    public Bitmap getViewBitmap() {
        return BitmapUtil.createBitmapFromView(this);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setDataCallBack(DataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    public void setBitmapCallBack(BitmapCallBack bitmapCallBack) {
        this.bitmapCallBack = bitmapCallBack;
    }

    public interface ActionListener {
        void onActionDown();
        void onActionUp();
    }

    public interface DataCallBack {
        /**
         * The callback hands back the assigned cmdid as its first argument; onDelete receives the
         * cmdids of strokes removed on this side.
         */
        void onPayload(UUID uuid, WhiteboardPayload payload, VCCallback callback);

        void onDelete(int cmdid);
    }

    public interface BitmapCallBack {
        void onBitmap(Bitmap bitmap);
    }

}
