/*
 * Captures a JSONObject and turns it into a one-argument Kotlin function. The function maps a
 * String key to the result of one of three static member readers picked by kind.
 */
package world.linghang.core;

import org.json.JSONObject;

public final class JsonKeyReader implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final JSONObject json;

    /**
     * Unlike the sibling wrappers, this constructor takes kind first and the captured JSON second.
     */
    public JsonKeyReader(int kind, JSONObject json) {
        this.kind = kind;
        this.json = json;
    }

    @Override
    public Object invoke(Object key) {
        String k = (String) key;
        switch (kind) {
            case 0:
                return NativeConfigurationPolicy.canonicalMember(json, k);
            case 1:
                return NativeLeaseAuthorizationState.Companion.canonicalEntry(json, k);
            // Any kind above 1 uses the NativeSignedConnectionProfile reader.
            default:
                return NativeSignedConnectionProfile.canonicalObjectMember(json, k);
        }
    }
}
