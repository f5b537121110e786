/* Stand-in for the uni-app runtime's WeChat callback screen: WeChat is not rebuilt, so it reports nothing signed in or paid, and closes. */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(getClass().getSimpleName(), "no WeChat sign-in or payment");
        finish();
    }
}
