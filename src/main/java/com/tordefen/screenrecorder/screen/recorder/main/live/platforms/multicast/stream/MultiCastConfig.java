/*
 * Builds the publish target for a multicast live: a relay server plus a stream name whose query
 * lists forward targets. Each target is an RTMP URL with its scheme stripped and then URL-encoded.
 * Which targets are added depends on bits of a cached preference value, and the Facebook target
 * comes from the live session. createPublishSession derives the stream key from the text after the
 * last slash of the publish URL.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.stream;

import android.content.Context;

import com.c.a.a.d_2;
import com.dianxinos.DXStatService.stat.TokenManager;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class MultiCastConfig extends AccountListener {
    public void buildUrl(FacebookLiveSession liveSession) {
        Logger.throwIllegalState("MULTICAST_FUNC_ENABLE error");
        Context ctx = DuRecorderApplication.getAppContext();
        String token = TokenManager.getToken(ctx);

        String user;
        // A token must be longer than seven characters to be cut to its first seven; a token of
        // exactly seven or fewer becomes "unknown_device". E.g. "ab12cd34ef" gives "ab12cd3", and
        // a random suffix below 99999 then makes "ab12cd3-4821".
        if (token.length() > 7) {
            user = token.substring(0, 7);
        } else {
            user = "unknown_device";
        }

        Random random = new Random();
        random.nextInt(99999);

        user = user + "-" + random.nextInt(99999);
        int caches = LiveToolsPreferences.getCachedValue();
        StringBuilder sb = new StringBuilder();
        sb.append(user);
        sb.append('?');

        // Bit 1 adds the YouTube target, bit 2 the Facebook session's RTMP URL and bit 4 the
        // Twitch target. A target that fails to encode is skipped, and a toast is shown.
        if ((caches & 1) != 0) {
            String append = LiveToolsPreferences.getUnavailableValue(1);
            String encodeUrl = encodeRtmpPath(append);
            if (encodeUrl != null) {
                sb.append("forward=").append(encodeUrl).append("&");
            } else {
                ToastUtils.show("Append Youtube platform failed.");
            }
        }
        if ((caches & 2) != 0) {
            String rtmpUrl = liveSession.getRtmpUrl();
            String encodeUrl = encodeRtmpPath(rtmpUrl);
            if (encodeUrl != null) {
                sb.append("forward=").append(encodeUrl).append("&");
            } else {
                ToastUtils.show("Append Facebook platform failed.");
            }
        }
        if ((caches & 4) != 0) {
            String append = LiveToolsPreferences.getUnavailableValue(4);
            String encodeUrl = encodeRtmpPath(append);
            if (encodeUrl != null) {
                sb.append("forward=").append(encodeUrl).append("&");
            } else {
                ToastUtils.show("Append twitch platform failed.");
            }
        }

        // Removes whichever of '?' or a trailing '&' ends the string. E.g. caches 0 leaves
        // "ab12cd3-4821?" and loses the '?'; caches 2 loses the '&' after its single forward pair.
        sb.deleteCharAt(sb.length() - 1);
        setServerAddress("rtmp://relay.example/dev/");
        setStreamUrl(sb.toString());
        // the relayed live is the Facebook one: its ids are the ones the publish start checks
        setLiveId(liveSession.getLiveId());
        setChannelId(liveSession.getChannelId());
    }

    private static String encodeRtmpPath(String rtmpUrl) {
        String encodedUrl = null;
        if (rtmpUrl.startsWith("rtmp://")) {
            try {
                encodedUrl = URLEncoder.encode(rtmpUrl.substring(7), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.throwIllegalStateCause("encode path error", e);
            }
        }
        return encodedUrl;
    }

    @Override
    public d_2 createPublishSession() {
        d_2 request = super.createPublishSession();
        String streamUrl = getPublishUrl();
        request.a = streamUrl;
        // The forward targets are encoded, so their slashes are %2F, and when the publish URL ends
        // with this stream name its last '/' comes just before that name. A slash at index 0, or
        // no slash at all, goes to Logger and leaves g unset.
        int indexSlash = streamUrl.lastIndexOf('/');
        if (indexSlash > 0) {
            request.g = streamUrl.substring(indexSlash + 1);
        } else {
            Logger.throwIllegalState("bad url:" + streamUrl);
        }
        return request;
    }
}
