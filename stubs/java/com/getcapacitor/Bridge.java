// Stand-in for Capacitor's Bridge: loads a plugin, starts activities for a plugin's result and
// hands the result to the plugin's @ActivityCallback method, and keeps the events sent to the web
// layer in order.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

public class Bridge {
    private final Context context;
    private final Activity activity;
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Plugin plugin;
    private PluginCall pendingCall;
    private String pendingCallback;

    public Bridge(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public void registerPlugin(Plugin plugin) {
        this.plugin = plugin;
        plugin.setBridge(this);
        plugin.load();
    }

    public void destroy() {
        plugin.handleOnDestroy();
    }

    void recordEvent(String eventName, JSObject data) {
        events.add(eventName + " " + data);
    }

    /** The events the web layer received so far, oldest first, as "name data". */
    public LinkedBlockingQueue<String> getEvents() {
        return events;
    }

    synchronized void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        pendingCall = call;
        pendingCallback = callbackName;
        activity.startActivityForResult(intent, 1);
    }

    /** Hands the started activity's result to the plugin's callback, as the bridge does. */
    public void sendActivityResult(int resultCode) throws Exception {
        PluginCall call;
        String callback;
        synchronized (this) {
            call = pendingCall;
            callback = pendingCallback;
            pendingCall = null;
        }
        if (call == null) return;
        Method method = plugin.getClass().getDeclaredMethod(callback, PluginCall.class, ActivityResult.class);
        method.setAccessible(true);
        method.invoke(plugin, call, new ActivityResult(resultCode, null));
    }
}
