package app.core.base.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * 用 assets 里的字体把文字画到位图上，再按像素取点阵。
 */
public class FontRenderer {
    // A pixel counts as lit from about 40% glyph coverage; 50% breaks thin diagonals (A, W) at 6x8.
    private static final int ALPHA_THRESHOLD = 100;

    private Context context;

    public FontRenderer(Context context) {
        this.context = context;
    }

    /**
     * Each character gets a cell of cellWidth x cellHeight followed by gap blank columns. The strip
     * is padded with blank columns to at least width and to whole tiles of tileWidth columns.
     * Returns [tile][row]: one byte per row of a tile, most significant bit leftmost, 1 = lit.
     * For example "HI" with gap 1 fills 14 columns; width 56 pads that to 7 tiles of 8.
     */
    public byte[][] render(String text, String fontName, int gap, int cellWidth, int cellHeight, int tileWidth, int width) {
        int step = cellWidth + gap;
        int tiles = (Math.max(text.length() * step, width) + tileWidth - 1) / tileWidth;
        int columns = tiles * tileWidth;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
        // The font is monospaced: scale it so one advance is one cell wide.
        paint.setTextSize(100f);
        paint.setTextSize(100f * cellWidth / paint.measureText("H"));

        Bitmap bitmap = Bitmap.createBitmap(columns, cellHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The baseline leaves the bottom row for descenders.
        for (int i = 0; i < text.length(); i++) {
            canvas.drawText(text, i, i + 1, i * step, cellHeight - 1, paint);
        }

        byte[][] result = new byte[tiles][cellHeight];
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < cellHeight; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) >= ALPHA_THRESHOLD) {
                    result[x / tileWidth][y] |= 0x80 >> (x % tileWidth);
                }
            }
        }
        bitmap.recycle();
        return result;
    }
}
