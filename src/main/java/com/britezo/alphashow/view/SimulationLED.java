package com.britezo.alphashow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.model.ByteGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * LED屏预览：8 行 dotCount 列的圆点，帧的列首尾相接，每 scrollDelay 毫秒左移一列。
 * 只读静态字段，每次绘制都重新读取。
 */
public class SimulationLED extends View {
    public static List<ByteGrid> frameList;             // null 表示关屏，所有点都不亮
    public static int dotCount = 56;                    // 点的列数
    public static float dotSpacingX = 1f;               // 点之间的横向间距，以半径计
    public static float dotSpacingY = 1f;               // 点之间的纵向间距，以半径计
    public static float dotRadius = 4f;                 // 点的半径
    // Sets the top margin: the first dot row starts getHeight() / curveDivisor below the top.
    // The dot columns fill the width, so they are centred across.
    public static float curveDivisor = 8f;
    public static int scrollDelay = 240;                // 每左移一列的毫秒数
    public static String ledColor = "#990000";          // 亮点颜色

    private static final int ROWS = 8;
    private static final int DIM_COLOR = 0xFF3A1010;    // 暗点颜色

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int scrollOffset;
    private boolean stepPending;
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            stepPending = false;
            scrollOffset++;
            invalidate();
        }
    };

    public SimulationLED(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All frames' tiles in order; each tile is 8 columns, one byte per row.
        List<byte[]> tiles = new ArrayList<>();
        if (frameList != null) {
            for (ByteGrid frame : frameList) {
                for (byte[] tile : frame.getData()) {
                    tiles.add(tile);
                }
            }
        }
        int columns = tiles.size() * 8;
        int litColor = Color.parseColor(ledColor);

        float stepX = dotRadius * (2 + dotSpacingX);
        float stepY = dotRadius * (2 + dotSpacingY);
        float left = (getWidth() - (dotCount * stepX - dotRadius * dotSpacingX)) / 2 + dotRadius;
        float top = getHeight() / curveDivisor + dotRadius;
        for (int c = 0; c < dotCount; c++) {
            int x = columns > 0 ? (scrollOffset + c) % columns : 0;
            for (int r = 0; r < ROWS; r++) {
                boolean lit = columns > 0 && (tiles.get(x / 8)[r] & (0x80 >> (x % 8))) != 0;
                paint.setColor(lit ? litColor : DIM_COLOR);
                canvas.drawCircle(left + c * stepX, top + r * stepY, dotRadius, paint);
            }
        }

        // One pending step at a time, so extra redraws neither add steps nor put them off.
        if (!stepPending) {
            stepPending = true;
            postDelayed(scrollStep, scrollDelay);
        }
    }
}
