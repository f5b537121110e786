package uni.UNIB0F0AB3.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
*  微信登陆【wx.login】接口回调 Activity
* */
public class WXEntryActivity extends AbsWXCallbackActivity{
}
