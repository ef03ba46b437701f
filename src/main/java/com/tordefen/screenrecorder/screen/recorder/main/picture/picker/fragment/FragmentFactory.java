/*
 * Maps an int media type to a picker fragment and to its tag with one mapping: 0 is video, 1 is
 * audio, any other value is image.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.os.Bundle;

/**
 * Fragment处理类
 */
public class FragmentFactory
{

    public static String getFragmentTag(int type) {
        return type == 0 ? "video_fragment" :
                   (type == 1 ? "audio_fragment" : "image_fragment");
    }

    public static MediaGridFragment createFragment(Bundle data) {
        MediaGridFragment fragment;
        // A bundle without DATA_TYPE falls back to 2, which gives the image picker; the bundle
        // becomes the new fragment's arguments.
        int type = data.getInt("DATA_TYPE", 2);
        if (type == 0)
            fragment = VideoPickerFragment.newInstance(data);
        else if (type == 1)
            fragment = MusicPickerFragment.newInstance(data);
        else
            fragment = ImagePickerFragment.newInstance(data);
        return fragment;
    }
}
