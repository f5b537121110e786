package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for the uni-app runtime's WeChat payment callback screen: WeChat payment is not rebuilt, so it reports no payment and closes. */
public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXPayCallbackActivity", "no WeChat payment");
        finish();
    }
}
