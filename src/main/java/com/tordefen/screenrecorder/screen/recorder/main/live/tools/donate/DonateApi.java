package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import f.b.c_2;
import f.b.e_2;
import f.b.f_2;
import f.b.i;
import f.b.o;
import f.b.t;

public interface DonateApi {
    /**
     * Every path below is an absolute URL built from HOST.
     */
    String HOST = "https://donate-api.example";

    /**
     * Sent only on login, in the login path's query string.
     */
    String GROUP = "recorder";

    /**
     * Form keys differ from parameter names: id goes as channelId, name as channelTitle,
     * description as openId, and tokenId as accessToken.
     */
    @o(a = HOST + "/user/login?group=" + GROUP)
    @e_2
    f.b_2<LoginResponse> login(@t(a = "type") int type,
                               @c_2(a = "channelId") String id,
                               @c_2(a = "channelTitle") String name,
                               @c_2(a = "openId") String description,
                               @c_2(a = "accessToken") String tokenId);

    @o(a = HOST + "/user/logout")
    f.b_2<ApiResponse> logout(@i(a = "bduss") String bduss);

    @f_2(a = HOST + "/user/subscribe")
    f.b_2<ApiResponse> subscribe(@t(a = "senderName") String senderName, @t(a = "channelId") String subscribeChannelId);

    /**
     * The three update calls share one path, and each sends a single field.
     */
    @e_2
    @o(a = HOST + "/user/update")
    f.b_2<UpdateResponse> updateEmail(@c_2(a = "email") String email);

    @e_2
    @o(a = HOST + "/user/update")
    f.b_2<UpdateResponse> updateDonatable(@c_2(a = "donatable") int donatable);

    @e_2
    @o(a = HOST + "/user/update")
    f.b_2<UpdateResponse> updateMinRewardAmount(@c_2(a = "minRewardAmountFloat") long minRewardAmountFloat);

    @f_2(a = HOST + "/user/unbindPaypal")
    f.b_2<ApiResponse> unbindPaypal();

    @o(a = HOST + "/payment/report")
    f.b_2<ApiResponse> reportPayment(@t(a = "smid") String smid);

    @f_2(a = HOST + "/user/donateScope")
    f.b_2<DonateScopeResponse> getDonateScope();

    /**
     * 获取打赏入口状态开关
     */
    @f_2(a = HOST + "/user/donatable")
    f.b_2<DonatableResponse> getDonatable(@t(a = "channelId") String channelId);

    @f_2(a = HOST + "/user/getSubcribeCount")
    f.b_2<SubscribeCountResponse> getSubscribeCount(@t(a = "channelId") String channelId);
}
