package provider;

import android.graphics.fonts.Font;

import fonts.FontRequest;

/**
 * Resolves a font request to a font, or null when it names none.
 */
public abstract class FontProvider {
    public abstract Font createFont(FontRequest request);
}
