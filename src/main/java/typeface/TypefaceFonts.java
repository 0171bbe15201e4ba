package typeface;

import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the installed font file behind a system typeface, from the system font configuration
 * (etc/fonts.xml under the system root): the font of the typeface's family, weight and style, its
 * file name being the element's text before any child.
 */
final class TypefaceFonts {
    private TypefaceFonts() {
    }

    static Font getFont(Typeface typeface) {
        File root = Environment.getRootDirectory();
        try (InputStream input = new FileInputStream(new File(root, "etc/fonts.xml"))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            String family = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("family".equals(parser.getName())) {
                    family = parser.getAttributeValue(null, "name");
                } else if ("font".equals(parser.getName()) && family != null
                        && typeface.equals(Typeface.create(family, typeface.getStyle()))
                        && String.valueOf(typeface.getWeight()).equals(parser.getAttributeValue(null, "weight"))
                        && ((typeface.getStyle() & Typeface.ITALIC) != 0 ? "italic" : "normal").equals(parser.getAttributeValue(null, "style"))) {
                    parser.next();
                    return new Font.Builder(new File(new File(root, "fonts"), parser.getText().trim())).build();
                }
            }
        } catch (IOException | XmlPullParserException exception) {
            return null;
        }
        return null;
    }
}
