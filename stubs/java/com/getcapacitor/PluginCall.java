// Stand-in for Capacitor's PluginCall: the web layer's arguments, and what the call resolves or
// rejects, recorded as the web layer would receive it.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;

/**
 * Unlike Capacitor's PluginCall, resolve and reject here send nothing through a bridge: they only
 * keep the first outcome, which getResolved or getRejected return, and later calls are dropped.
 */
public class PluginCall {
    private final String methodName;
    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile JSObject resolved;
    private volatile String rejected;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public JSObject getObject(String name) {
        return data.getJSObject(name);
    }

    public void resolve(JSObject value) {
        if (settled.getCount() == 0) return;
        resolved = value;
        settled.countDown();
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        if (settled.getCount() == 0) return;
        rejected = message;
        settled.countDown();
    }

    public JSObject getResolved() {
        return resolved;
    }

    public String getRejected() {
        return rejected;
    }
}
