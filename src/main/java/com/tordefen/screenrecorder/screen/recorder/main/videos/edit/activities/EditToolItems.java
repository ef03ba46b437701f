/*
 * Builds the list of edit tools that EditToolAdapter shows, as maps each holding an integer "id",
 * a drawable resource under "icon" and a string resource under "title". List order is display
 * order, and it does not follow the ids: intro/outro (1008) comes right after subtitle (1003), and
 * speed (1007) comes before rotate (1006). The string constants are action names, and
 * VideoEditPreviewActivity compares its launch action against them to pick the name it reports.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities;

import com.tordefen.screenrecorder.editor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditToolItems {

    /**
     * Only TRIM, ROTATE, CROP and SPEED are reported unchanged by
     * VideoEditPreviewActivity.getActionName; the other constants are mapped to different report
     * names there.
     */
    public static final String TRIM = "trim";
    public static final String REMOVE_MIDDLE = "removeMid";
    public static final String ADD_MUSIC = "addMusic";
    public static final String ADD_SUBTITLE = "addSubtitle";
    public static final String ADD_PICTURE = "addPicture";
    public static final String ROTATE = "rotate";
    public static final String CROP = "crop";
    public static final String SPEED = "speed";
    public static final String INTRO_OUTRO = "introoutro";

    /**
     * Each call builds a new list of new maps, so one caller can change its copy without affecting
     * another.
     */
    public static List<Map<String, Object>> createItems() {
        List<Map<String, Object>> items = new ArrayList<>();

        Map<String, Object> trim = new HashMap<>(3);
        // This id, not the row's position, is what the adapter's click listener receives, so code
        // that reacts to a tap must match on these numbers.
        trim.put("id", 1000);
        trim.put("icon", R.drawable.durec_edit_video_trim_selector);
        trim.put("title", R.string.durec_common_trim);
        items.add(trim);

        Map<String, Object> removeMid = new HashMap<>(3);
        removeMid.put("id", 1001);
        removeMid.put("icon", R.drawable.durec_edit_video_remove_middle_selector);
        removeMid.put("title", R.string.durec_remove_middle);
        items.add(removeMid);

        Map<String, Object> addMusic = new HashMap<>(3);
        addMusic.put("id", 1002);
        addMusic.put("icon", R.drawable.durec_edit_video_add_music_selector);
        addMusic.put("title", R.string.durec_add_music);
        items.add(addMusic);

        Map<String, Object> addSubtitle = new HashMap<>(3);
        addSubtitle.put("id", 1003);
        addSubtitle.put("icon", R.drawable.durec_edit_video_add_caption_selector);
        addSubtitle.put("title", R.string.durec_add_subtitle);
        items.add(addSubtitle);

        // Placed fifth, between subtitle and background, although its id is the highest.
        Map<String, Object> introOutro = new HashMap<>(3);
        introOutro.put("id", 1008);
        introOutro.put("icon", R.drawable.durec_edit_video_intro_outro_selector);
        introOutro.put("title", R.string.durec_edit_intro_and_outro);
        items.add(introOutro);

        // The entry under id 1004 uses the background drawable and the background image title.
        Map<String, Object> background = new HashMap<>(3);
        background.put("id", 1004);
        background.put("icon", R.drawable.durec_edit_video_background_selector);
        background.put("title", R.string.durec_background_image);
        items.add(background);

        Map<String, Object> crop = new HashMap<>(3);
        crop.put("id", 1005);
        crop.put("icon", R.drawable.durec_edit_video_crop_selector);
        crop.put("title", R.string.durec_common_crop);
        items.add(crop);

        Map<String, Object> speed = new HashMap<>(3);
        speed.put("id", 1007);
        speed.put("icon", R.drawable.durec_edit_video_speed_selector);
        speed.put("title", R.string.durec_edit_speed);
        items.add(speed);

        Map<String, Object> rotate = new HashMap<>(3);
        rotate.put("id", 1006);
        rotate.put("icon", R.drawable.durec_edit_video_rotate_selector);
        rotate.put("title", R.string.durec_common_rotate);
        items.add(rotate);

        return items;
    }
}
