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
        int index;
        // Kinds 0 and 1 pair a LinghangLeaseControl with a JSONObject key or JSONArray index;
        // other kinds pair a NativeExecutionIntent the same way.
        switch (kind) {
            case 0:
                String key = (String) value;
                return LinghangLeaseControl.canonicalMember((LinghangLeaseControl) first, (JSONObject) second, key);
            case 1:
                index = (Integer) value;
                return LinghangLeaseControl.canonicalElement((LinghangLeaseControl) first, (JSONArray) second, index);
            case 2:
                String entryKey = (String) value;
                return NativeExecutionIntent.canonicalEntry((NativeExecutionIntent) first, (JSONObject) second, entryKey);
            // Every kind past 2 reads value as an Integer index.
            default:
                int itemIndex = (Integer) value;
                return NativeExecutionIntent.canonicalElement((NativeExecutionIntent) first, (JSONArray) second, itemIndex);
        }
    }
}
