/* Stand-in for the uni-app runtime: the base of a native module; the runtime sets its SDK instance. */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
