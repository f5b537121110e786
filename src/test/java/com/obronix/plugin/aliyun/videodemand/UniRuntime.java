/*
 * Builds what the uni-app runtime would hand a native module, so that tests can drive the module
 * directly. module finds the module's class in the app's plugin registry asset and creates it by
 * reflection. function wraps a Java consumer as a JavaScript callback. json, voucher, auth and sts
 * build the parameters that the module's init and addFile take, with fixed credential values and
 * an expiry the caller chooses.
 */
package com.obronix.plugin.aliyun.videodemand;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.time.Instant;
import java.util.Base64;
import java.util.function.Consumer;

/** The uni-app runtime's part, for the tests and the example. */
class UniRuntime {
    /** Creates the module that dcloud_uniplugins.json registers under this name, with the app's context. */
    static UniModule module(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            // The registry nests its entries: nativePlugins is an array of groups, and each group
            // has a plugins array; entries whose type is not module are passed over.
            for (Object group : JSON.parseObject(new String(in.readAllBytes())).getJSONArray("nativePlugins")) {
                for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) entry;
                    if (plugin.getString("type").equals("module") && plugin.getString("name").equals(name)) {
                        // The class needs a public no-argument constructor; a fresh UniSDKInstance
                        // on the application context takes the place of the instance the runtime
                        // would attach.
                        UniModule module = (UniModule) Class.forName(plugin.getString("class")).newInstance();
                        module.mUniSDKInstance = new UniSDKInstance(app);
                        return module;
                    }
                }
            }
        }
        // Reached only when no module entry carries this name.
        throw new ClassNotFoundException(name);
    }

    /** A JavaScript function: it gets its data as JSON, and none once invoke has released it. */
    static UniJSCallback function(Consumer<JSONObject> javaScript) {
        return new UniJSCallback() {
            // Set by invoke; once it is true, both methods drop any further data.
            private boolean released;

            @Override
            public synchronized void invoke(Object data) {
                // Delivery comes before the flag is set, so the first invoke still reaches the
                // consumer and only later calls are dropped.
                invokeAndKeepAlive(data);
                released = true;
            }

            @Override
            public synchronized void invokeAndKeepAlive(Object data) {
                if (!released) {
                    // Serialising and reparsing gives the consumer its own JSONObject built from
                    // the data's JSON form, e.g. a Map {status=200} arrives as {"status":200}.
                    javaScript.accept(JSON.parseObject(JSON.toJSONString(data)));
                }
            }
        };
    }

    /**
     * Arguments alternate key and value, so json("a", 1, "b", 2) gives {a:1,b:2}; keys must be
     * Strings and the count must be even, or the cast or pairs[i + 1] throws.
     */
    static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /** An upload voucher as the app's server hands it over. */
    static String voucher(Object... pairs) {
        // The JSON text is Base64-encoded as it stands, e.g. json("Bucket", "vod") becomes the
        // Base64 of {"Bucket":"vod"}.
        return Base64.getEncoder().encodeToString(json(pairs).toJSONString().getBytes());
    }

    static String auth(Instant expire) {
        // Instant.toString gives ISO-8601 UTC text, so an Instant in the past yields a credential
        // that has already expired.
        return voucher("AccessKeyId", "id", "AccessKeySecret", "secret", "SecurityToken", "token", "ExpireUTCTime", expire.toString());
    }

    /** The init param of STS mode. */
    static JSONObject sts(Instant expire) {
        // The same fixed values as auth, here as plain fields under the names the module's init
        // takes in STS mode.
        return json("type", "sts", "accessKeyId", "id", "accessKeySecret", "secret", "secretToken", "token", "expireTime", expire.toString());
    }
}
