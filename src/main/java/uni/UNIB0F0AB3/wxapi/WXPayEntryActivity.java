package uni.UNIB0F0AB3.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/* *
*  微信支付【Payment】模块回调 Activity
* */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity{
}
