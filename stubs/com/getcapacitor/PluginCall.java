/*
 * Stand-in for Capacitor's PluginCall (com.capacitorjs:core is not served by the registries
 * here): one call of the web layer, with its options, keeping what it was resolved or rejected
 * with so that the bridge can hand it back.
 */
package com.getcapacitor;

public class PluginCall {

    private final JSObject options;
    private JSObject resolved;
    private String rejected;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    /** The default when the option is absent or not a string. */
    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject data) {
        resolved = data;
    }

    public void reject(String message) {
        rejected = message;
    }

    public JSObject getResolved() {
        return resolved;
    }

    public String getRejected() {
        return rejected;
    }
}
