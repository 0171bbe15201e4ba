package typeface;

import fonts.FontRequest;

import provider.FontProvider;

import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;

public final class SystemFontProvider extends FontProvider {
    @Override
    public final Font createFont(FontRequest request) {
        // A "systemfont://<family>" URI names an installed system font family
        Uri uri = request.uri;
        // A URI with no authority yields a null family and is rejected.
        String family = Objects.equals(uri.getScheme(), "systemfont") ? uri.getAuthority() : null;
        if (family == null) return null;
        Typeface requested = Typeface.create(family, Typeface.NORMAL);
        // Used only for comparison, so that a silently substituted default is detected.
        Typeface fallback = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        // An unknown family resolves to the default typeface, so treat that as not found
        if (requested != null && requested.equals(fallback)) requested = null;
        if (requested == null) return null;
        Font font = TypefaceFonts.getFont(requested);
        String variations = request.variationSettings;
        // A missing font returns null. With no variation settings the resolved font is returned
        // unchanged.
        if (font == null || TextUtils.isEmpty(variations)) return font;
        try {
            // Rebuild from the resolved font so the variation settings apply to a copy.
            return new Font.Builder(font).setFontVariationSettings(variations).build();
        } catch (IOException exception) {
            Log.e("TypefaceCompatApi31Impl", "Failed to clone Font instance. Fall back to provider font.");
            // A failed rebuild falls back to the resolved font, which was found.
            return font;
        }
    }
}
