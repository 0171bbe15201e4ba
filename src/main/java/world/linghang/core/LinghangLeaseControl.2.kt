package world.linghang.core

import android.content.Context
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import world.linghang.core.NativeSignedConnectionProfile.Rejected

// Reads a bundled JSON asset, rejecting anything larger than the limit or unreadable.
@Throws(Rejected::class)
private fun profileAsset(context: Context, name: String, limit: Int): JSONObject =
    try {
        context.assets.open(name).use { input ->
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before writing, so at most limit bytes are ever buffered; an asset of
                // exactly limit bytes is accepted.
                if (bytes.size() + read > limit) throw Rejected()
                bytes.write(buffer, 0, read)
            }
            NativeStrictJson.objectValue(String(bytes.toByteArray(), Charsets.UTF_8), limit)
        }
    } catch (e: Exception) {
        // Any failure, including a missing asset or the size check above, surfaces as a fresh
        // Rejected.
        throw Rejected()
    }

@Throws(Rejected::class)
fun profileAuthorizationKeys(context: Context): JSONObject =
    profileAsset(context, "network-authorization-public-keys.json", 32 * 1024)

@Throws(Rejected::class)
fun profileConfigurationPolicy(context: Context): JSONObject =
    profileAsset(context, "network-configuration-policy.json", 64 * 1024 * 1024)
