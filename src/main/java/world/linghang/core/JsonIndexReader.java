/*
 * Captures a JSONArray and turns it into a one-argument Kotlin function. The function maps an
 * element index to the result of one of three static element readers, selected by kind.
 */
package world.linghang.core;

import org.json.JSONArray;

public final class JsonIndexReader implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final JSONArray array;

    public JsonIndexReader(JSONArray array, int kind) {
        this.kind = kind;
        this.array = array;
    }

    @Override
    public Object invoke(Object index) {
        // The index arrives boxed, so a null or non-Integer argument fails here before any reader
        // runs.
        int i = (Integer) index;
        switch (kind) {
            case 0:
                return NativeConfigurationPolicy.canonicalElement(array, i);
            case 1:
                return NativeLeaseAuthorizationState.Companion.canonicalElement(array, i);
            default:
                return NativeSignedConnectionProfile.canonicalArrayItem(array, i);
        }
    }
}
