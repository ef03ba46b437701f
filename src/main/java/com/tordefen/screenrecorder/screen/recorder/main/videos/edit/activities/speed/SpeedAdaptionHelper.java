/*
 * Opens a VideoDecoder for speed-changed playback, but only on devices whose lowercased model
 * string contains both "mi" and "5". On other devices the decoder stays null and both public
 * methods do nothing. adaptSpeed releases any earlier decoder session first, so it can be called
 * repeatedly; release frees the decoder at the end.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.speed;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;
import com.tordefen.screenrecorder.screen.recorder.media.decoder.video.VideoDecoder;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class SpeedAdaptionHelper {
    private VideoDecoder encoder;

    // 仅在小米5机型上进行变速适配
    public SpeedAdaptionHelper(){
        if(isMi5Device()){
            encoder = new VideoDecoder();
        }
    }

    public void adaptSpeed(String srcPath, VideoEditInfo project, VideoEditPlayer2 player){
        // A null decoder means the constructor's model check failed, so the method returns without
        // doing anything.
        if(encoder !=null){
            encoder.release();
        }else{
            return;
        }
        // The decoder is reopened only when the project has at least one speed clip and the player
        // has flag 8 set; otherwise it stays released after the call above.
        if(project != null && project.speedInfo!=null && project.speedInfo.speedList != null && !project.speedInfo.speedList.isEmpty()){
            if(player !=null && player.isFlagSet(8)){
                Logger.info("mi5a","start MI5 speed adaption");
                encoder.setDataSource(srcPath);
                encoder.createCodec();
            }
        }
    }

    public void release(){
        if(encoder !=null){
            encoder.release();
        }
    }

    private static boolean isMi5Device(){
        String model = android.os.Build.MODEL;
        model = model.toLowerCase();
        // This is two separate substring tests. For example, "MI 5s" lowercases to "mi 5s" and
        // matches.
        return model.contains("mi")&&model.contains("5");
    }
}
