/*
 * The bridge's Promise as the host example and the tests hand it to a module: it keeps how the
 * call settled. (React Native's own PromiseImpl needs a native library to reject.)
 */
package examples;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

public class BridgePromise implements Promise {
    /** "resolved: VALUE" or "rejected CODE: MESSAGE"; null while pending. */
    public String outcome;

    @Override public void resolve(Object value) { outcome = "resolved: " + value; }
    @Override public void reject(String code, String message) { outcome = "rejected " + code + ": " + message; }
    @Override public void reject(String code, Throwable throwable) { reject(code, throwable.getMessage()); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
    @Override public void reject(Throwable throwable) { reject(null, throwable.getMessage()); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(throwable); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, (String) null); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, throwable); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String message) { reject(null, message); }
}
