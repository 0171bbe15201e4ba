// Stand-in for the weight a device gives a typeface made from a family and a style, which
// Robolectric's legacy typefaces leave at 0: bold is 700, any other 400.
package standin;

import android.graphics.Typeface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyTypeface;

@Implements(Typeface.class)
public class ShadowSystemTypeface extends ShadowLegacyTypeface {
    @Implementation
    protected int getWeight() {
        return (getStyle() & Typeface.BOLD) != 0 ? 700 : 400;
    }
}
