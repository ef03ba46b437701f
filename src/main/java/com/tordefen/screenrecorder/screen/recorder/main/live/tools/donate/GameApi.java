package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import f.b.c_2;
import f.b.e_2;
import f.b.f_2;
import f.b.o;
import f.b.t;

/**
 * Paths here carry no host, unlike DonateApi, so whatever builds this service must supply the base
 * URL.
 */
public interface GameApi {

    @f_2(a = "/vportal/searchGames.do")
    f.b_2<SearchGamesResponse> searchGames(@t(a = "query") String query);
    @f_2(a = "/vportal/status.do")
    f.b_2<StatusResponse> getStatus(@t(a = "channelId") String liveChannelId);
    @o(a = "/vportal/commit.do")
    @e_2
    f.b_2<ApiResponse> commitReport(@c_2(a = "channelId") String channelId, @c_2(a = "gameId") String gameId, @c_2(a = "email") String email,
                                    @c_2(a = "fbAccount") String fbAcount, @c_2(a = "reason") String reason);
}
