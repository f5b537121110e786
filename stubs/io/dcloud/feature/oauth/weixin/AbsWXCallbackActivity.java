package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for the uni-app runtime's WeChat sign-in callback screen: WeChat sign-in is not rebuilt, so it reports no sign-in and closes. */
public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXCallbackActivity", "no WeChat sign-in");
        finish();
    }
}
