package app.core.base.font;

import android.content.Context;

public class FontRenderer {
    public FontRenderer(Context context) {
    }

    public byte[][] render(String text, String font, int gap, int cellWidth, int cellHeight, int tile, int width) {
        return new byte[7][8];
    }
}
