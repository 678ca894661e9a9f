/*
 * Draws a crop box that the user can move and resize over the view, and passes its position and
 * size to data's setters. init reads a descriptor array from data.getEpdArray() to pick the
 * starting scale and size. onDraw rebuilds rect from startX, startY, width and height on each
 * frame. onTouchEvent moves or resizes the box, and its hit test reads the rect left by the last
 * draw.
 */
package com.example.myapplication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropView extends View {
    int[] epdArray = new int[100];
    /**
     * The box's origin and size, in view pixels. init replaces width and height from the
     * descriptor, and touch handling changes all four later.
     */
    private float startX = 400, startY = 600, width = 128, height = 296;
    private float scale = 4f;
    private float minWidth = 100, minHeight = 100;
    private float lastX, lastY;
    private boolean isDragging = false;
    private boolean isResizing = false;
    private float lSize = 50;
    private final Paint rectPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint lPaint = new Paint();
    private final Paint rectBorderPaint = new Paint();
    /**
     * Sizes taken from the descriptor before scaling.
     */
    public int width0, height0;
    private int epdInch;
    int imageView_width;
    int imageView_height;
    Rect rect;

    public CropView(Context context) {
        super(context);
        init();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors, so every instance gets its paints and its starting box
     * here.
     */
    private void init() {
        // 设置矩形框的样式
        rectPaint.setStyle(Paint.Style.FILL);

        rectBorderPaint.setStyle(Paint.Style.STROKE);
        rectBorderPaint.setColor(Color.GRAY);
        rectBorderPaint.setStrokeWidth(5);

        // 设置线段的样式
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(5);
        // L形的颜色
        lPaint.setColor(Color.GRAY);
        lPaint.setStrokeWidth(12);
        epdArray = data.getEpdArray();
        // Two entries are joined as high and low bytes. For example, entries 0 and 128 give
        // 0*256+128 = 128, and with scale 4 the width becomes 512.
        width0 = epdArray[0] * 256 + epdArray[1];
        height0 = epdArray[2] * 256 + epdArray[3];
        epdInch = epdArray[6];

        // These checks run in order, so the width0 >= 750 case overrides any earlier choice. That
        // case uses scale 1 and swaps the sides, so width takes height0.
        if (epdInch < 370) {
            scale = 4f;
            width = width0 * scale;
            height = height0 * scale;
        }
        if (epdInch >= 370 && epdInch <= 420) {
            scale = 2f;
            width = width0 * scale;
            height = height0 * scale;
            startX = 200;
            startY = 400;
        }
        if (width0 >= 750) {
            scale = 1f;
            width = height0 * scale;
            height = width0 * scale;
            startX = 200;
            startY = 400;
        }
        imageView_width = data.getImageView_width();
        imageView_height = data.getImageView_height();

        // Publishes the starting box before any touch arrives.
        data.setX((int) startX);
        data.setY((int) startY);
        data.setW((int) width);
        data.setH((int) height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient spans the view, whose size is known only once it is laid out.
        Shader shader = new LinearGradient(0, 0, getWidth(), getHeight(), new int[]{Color.argb(100, 255, 255, 0), Color.argb(50, 0, 0, 0)}, new float[]{0.5f, 1f}, Shader.TileMode.CLAMP);
        rectPaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilt on every draw from the float fields, truncated to ints. isTouchInsideRectangle
        // tests touches against it.
        rect = new Rect((int) startX, (int) startY, (int) (startX + width), (int) (startY + height));

        // 绘制矩形框
        canvas.drawRect(rect, rectPaint);

        // 绘制矩形的边框
        canvas.drawRect(rect, rectBorderPaint);

        // 绘制水平线段
        float lineY1 = startY + height / 3;
        // The grid lines sit at thirds. A height of 300 puts them at startY+100 and startY+200.
        float lineY2 = startY + 2 * height / 3;
        canvas.drawLine(startX, lineY1, startX + width, lineY1, linePaint);
        canvas.drawLine(startX, lineY2, startX + width, lineY2, linePaint);

        // 绘制垂直线段
        float lineX1 = startX + width / 3;
        float lineX2 = startX + 2 * width / 3;
        canvas.drawLine(lineX1, startY, lineX1, startY + height, linePaint);
        canvas.drawLine(lineX2, startY, lineX2, startY + height, linePaint);

        // 绘制四个L形
        //L 1
        canvas.drawLine(startX, startY, startX + lSize, startY, lPaint);
        // Each corner mark runs lSize pixels along both edges of its corner, in the thicker lPaint
        // stroke.
        canvas.drawLine(startX, startY, startX, startY + lSize, lPaint);
        //L 2
        canvas.drawLine(startX + width - lSize, startY, startX + width, startY, lPaint);
        canvas.drawLine(startX + width, startY, startX + width, startY + lSize, lPaint);
        //L 3
        canvas.drawLine(startX, startY + height - lSize, startX, startY + height, lPaint);
        canvas.drawLine(startX, startY + height, startX + lSize, startY + height, lPaint);
        //L 4
        canvas.drawLine(startX + width - lSize, startY + height, startX + width, startY + height, lPaint);
        canvas.drawLine(startX + width, startY + height - lSize, startX + width, startY + height, lPaint);


    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isTouchInsideRectangle(currentX, currentY)) {
                    lastX = currentX;
                    lastY = currentY;

                    // A touch within 80 px of the right edge and 120 px of the bottom edge starts
                    // a resize. Any other touch inside the box starts a drag. With startX 400 and
                    // width 512, the resize zone begins at x > 832.
                    if (currentX > startX + width - 80 && currentY > startY + height - 120) {
                        isResizing = true;
                    } else if (currentX >= startX && currentX <= startX + width && currentY >= startY && currentY <= startY + height) {
                        isDragging = true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The offsets are measured from the previous event, and lastX and lastY are
                // updated after each move. Steps therefore add up even when a change is rejected.
                float deltaX = currentX - lastX;
                float deltaY = currentY - lastY;

                if (isResizing) {
                    // Resize the rectangle while maintaining the aspect ratio
                    float newWidth = width + deltaX;
                    // The height scales by the same ratio to keep the aspect ratio. Going from
                    // width 500 to 600 gives scale0 1.2, so a height of 300 becomes 360.
                    float scale0 = newWidth / width;
                    float newHeight = height * scale0;

                    // A resize is dropped if either side would go below its minimum, the box would
                    // pass the view's bottom or the finger leaves the allowed area. The size then
                    // stays unchanged.
                    if (newWidth >= minWidth && newHeight >= minHeight && currentX <= getWidth()-100 && currentY <= getHeight() && startY + newHeight <= getHeight()) {
                        width = newWidth;
                        height = newHeight;
                    }
                } else if (isDragging) {
                    // Drag the rectangle to a new position
                    float newX = startX + deltaX;
                    float newY = startY + deltaY;

                    // A move is accepted only when the whole box stays inside the view. Otherwise
                    // both coordinates stay unchanged.
                    if (newX >= 0 && newX + width <= getWidth() && newY >= 0 && newY + height <= getHeight()) {
                        startX = newX;
                        startY = newY;
                    }
                }

                invalidate();
                lastX = currentX;
                lastY = currentY;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                isResizing = false;
                break;
        }
        // These values are written after every event, including down and up, so data always holds
        // the current box.
        data.setX((int) startX);
        data.setY((int) startY);
        data.setW((int) width);
        data.setH((int) height);
        // Returning true consumes the gesture, so the move and up events keep arriving.
        return true;
    }

    /**
     * All four bounds are inclusive, so a touch exactly on the border counts as inside.
     */
    private boolean isTouchInsideRectangle(float x, float y) {
        return x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom;
    }
}
