package io.dcloud.feature.payment.weixin;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/** Stand-in for the uni-app runtime's WeChat Pay callback screen: reports no payment and closes. */
public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
