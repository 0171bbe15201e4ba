/*
 * Checks SystemFontProvider against the run's system root. A systemfont URI naming an installed
 * family gives that family's regular font file, and variation settings give a distinct font.
 * Another scheme, an empty authority or an unknown family gives null.
 */
package typeface

import android.net.Uri
import android.os.Environment
import fonts.FontRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer

/** System fonts come from the run's system root: one family, sans-serif, bold listed before regular. */
@RunWith(RobolectricTestRunner::class)
class SystemFontProviderTest {
    private fun font(uri: String, variations: String? = null) = SystemFontProvider().createFont(FontRequest(Uri.parse(uri), variations))

    @Test
    fun anInstalledFamilyResolvesAndVariationsApplyToACopy() {
        val plain = font("systemfont://sans-serif")
        // The plain request must yield exactly the bytes of fonts/Sans-Regular.ttf, even though
        // bold is listed first.
        assertEquals(ByteBuffer.wrap(File(Environment.getRootDirectory(), "fonts/Sans-Regular.ttf").readBytes()), plain!!.buffer)
        val bold = font("systemfont://sans-serif", "'wght' 700")
        assertNotNull(bold)
        assertNotSame(plain, bold)
    }

    @Test
    fun otherSchemesMissingAuthoritiesAndUnknownFamiliesGiveNone() {
        assertNull(font("https://sans-serif"))
        // With three slashes the authority is empty and the family name sits in the path, so
        // nothing is found.
        assertNull(font("systemfont:///sans-serif"))
        assertNull(font("systemfont://no-such-family"))
    }
}
