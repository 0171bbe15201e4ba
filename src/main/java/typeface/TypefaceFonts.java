package typeface;

import android.graphics.Typeface;
import android.graphics.fonts.Font;

final class TypefaceFonts {
    private TypefaceFonts() {
    }

    static Font getFont(Typeface typeface) {
        return null;
    }
}
