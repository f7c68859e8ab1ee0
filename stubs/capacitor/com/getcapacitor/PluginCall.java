// Stand-in for Capacitor's Android bridge (the real library cannot run here: see README).
package com.getcapacitor;

/**
 * One call from the web layer: its options, and the one answer that native code gives, a resolve
 * with data or a reject with a message and a code. Answers may come from any thread.
 */
public class PluginCall {

    private final JSObject data;
    private boolean answered;
    private JSObject resolved;
    private String errorMessage;
    private String errorCode;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        return data.getInteger(name, defaultValue);
    }

    public Float getFloat(String name, Float defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Capacitor sends the answer on to the web layer; this stub only stores it for isAnswered and
     * the getters below to read.
     */
    public synchronized void resolve(JSObject result) {
        resolved = result == null ? new JSObject() : result;
        answered = true;
    }

    public synchronized void reject(String message, String code) {
        errorMessage = message;
        errorCode = code;
        answered = true;
    }

    // The web layer's side.

    public synchronized boolean isAnswered() {
        return answered;
    }

    /** The resolve's data; null before an answer and after a reject. */
    public synchronized JSObject getResolved() {
        return resolved;
    }

    public synchronized String getErrorCode() {
        return errorCode;
    }

    public synchronized String getErrorMessage() {
        return errorMessage;
    }
}
