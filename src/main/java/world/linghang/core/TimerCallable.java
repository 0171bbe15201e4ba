/*
 * Carries the arguments for one of two deferred calls in a single Kotlin no-argument function:
 * running a background timer entry, or stopping a core that the VPN service owns. Each constructor
 * fixes kind and places its inputs into the shared name, first, second, third and flag fields.
 * invoke then casts those fields back according to kind.
 */
package world.linghang.core;

import org.json.JSONObject;

public final class TimerCallable implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final String name;
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;

    /**
     * Kind 0 layout: first is the timer set, name the timer id, second the entry, third the
     * callback, and flag whether the timer repeats.
     */
    public TimerCallable(NativeBackgroundTimers source, String id, NativeBackgroundTimers.Entry entry, boolean repeating, kotlin.jvm.functions.Function0 callback) {
        this.kind = 0;
        this.first = source;
        this.name = id;
        this.second = entry;
        this.flag = repeating;
        this.third = callback;
    }

    /**
     * Kind 1 layout: name is the token, first the service, second the completion function, third
     * the JSON result, and flag the owned marker.
     */
    public TimerCallable(String token, LinghangVpnService service, kotlin.jvm.functions.Function1 completion, JSONObject result, boolean owned) {
        this.kind = 1;
        this.name = token;
        this.first = service;
        this.second = completion;
        this.third = result;
        this.flag = owned;
    }

    @Override
    public Object invoke() {
        // Only kinds 0 and 1 can be constructed, so any object that is not kind 0 takes the
        // stopOwnedCore path.
        if (kind == 0) {
            return NativeBackgroundTimers.runEntry((NativeBackgroundTimers) first, name, (NativeBackgroundTimers.Entry) second, flag, (kotlin.jvm.functions.Function0) third);
        }
        return LinghangVpnService.Companion.stopOwnedCore(name, (LinghangVpnService) first, (kotlin.jvm.functions.Function1) second, (JSONObject) third, flag);
    }
}
