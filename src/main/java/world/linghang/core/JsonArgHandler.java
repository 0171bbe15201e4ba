/*
 * Captures an owner object and a JSON container so that a later one-argument call can supply a key
 * or an index. That key or index is passed, with the captured pair, to a member or element handler
 * on LinghangLeaseControl or NativeExecutionIntent.
 */
package world.linghang.core;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonArgHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public JsonArgHandler(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object value) {
        // Kinds 0 and 2 read a String key from a JSONObject. Kinds 1 and higher read an Integer
        // index from a JSONArray. A value of the wrong type throws ClassCastException.
        switch (kind) {
            case 0:
                return LinghangLeaseControl.canonicalMember((LinghangLeaseControl) first, (JSONObject) second, (String) value);
            case 1:
                return LinghangLeaseControl.canonicalElement((LinghangLeaseControl) first, (JSONArray) second, (Integer) value);
            case 2:
                return NativeExecutionIntent.canonicalEntry((NativeExecutionIntent) first, (JSONObject) second, (String) value);
            default:
                return NativeExecutionIntent.canonicalElement((NativeExecutionIntent) first, (JSONArray) second, (Integer) value);
        }
    }
}
