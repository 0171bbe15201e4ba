package fonts;

import android.net.Uri;

/**
 * A font named by URI, with optional font variation settings such as "'wght' 700".
 */
public final class FontRequest {
    public final Uri uri;
    public final String variationSettings;

    public FontRequest(Uri uri, String variationSettings) {
        this.uri = uri;
        this.variationSettings = variationSettings;
    }
}
