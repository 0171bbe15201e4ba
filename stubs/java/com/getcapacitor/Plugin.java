// Stand-in for Capacitor's Plugin base class: the bridge hands it the app's context, starts
// activities for its result, and records the events it sends to the web layer.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

public class Plugin {
    protected Bridge bridge;

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.recordEvent(eventName, data);
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}
