/* Stand-in for the uni-app runtime: a JavaScript function handed to a module; the runtime implements it. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls the function once; the runtime then lets it go. */
    void invoke(Object data);

    /** Calls the function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
