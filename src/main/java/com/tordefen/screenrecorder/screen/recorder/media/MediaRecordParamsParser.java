/*
 * Reads four bundled XML resources through the application's Resources and turns them into
 * supported resolutions, bit rates, frame rates and a map of preset items keyed by id. Each method
 * walks the pull-parser events until END_DOCUMENT, reads numbers from the text of known tags, and
 * for grouped records keeps the latest values in locals until the enclosing element closes. On an
 * XmlPullParserException or IOException the stack trace is printed and whatever was collected so
 * far is returned, so callers get a partial or empty collection rather than null. Text that is not
 * a number throws NumberFormatException, which none of the catch blocks handle.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class MediaRecordParamsParser {

    /**
     * 默认支持的分辨率
     */
    public static List<Pair<Integer, Integer>> parseSupportResolutions() {
        String logTag = "MediaRecordParamsParser";
        Logger.info(logTag, "parse support resolutions");

        // Pairs are (width, height) in document order; duplicates are kept.
        List<Pair<Integer, Integer>> pairs = new ArrayList<>();
        Resources res = DuRecorderApplication.getAppContext().getResources();
        XmlResourceParser parser = res.getXml(R.xml.mrp_support_resolutions);

        try {
            // The first next() moves past START_DOCUMENT to the first real event.
            int eventType = parser.next();
            // These carry over from one Resolution element to the next. If a Resolution has only a
            // Width, the pair reuses the previous element's Height; before any Height has been
            // read, that is 0.
            int width = 0;
            int height = 0;

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                String tag;

                switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        tag = parser.getName();

                        Logger.info(logTag, "start_tag:" + tag);

                        if (TextUtils.equals(tag, "Width")) {
                            // nextText() returns the element's text and leaves the parser on its
                            // END_TAG, so the next() at the bottom of the loop moves past it.
                            // trim() lets values written on their own indented line, such as "\n
                            // 720\n", parse.
                            width = Integer.parseInt(parser.nextText().trim());
                        } else if (TextUtils.equals(tag, "Height")) {
                            height = Integer.parseInt(parser.nextText().trim());
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        tag = parser.getName();

                        // A pair is emitted only when a Resolution element closes. Width or Height
                        // tags outside any Resolution only change the values the next Resolution
                        // picks up.
                        if (TextUtils.equals(tag, "Resolution")) {
                            Logger.info(logTag, "Resolution :" + width + " * " + height);
                            pairs.add(new Pair<Integer, Integer>(width, height));
                        }
                        break;
                }

                Logger.info(logTag, "\n");
                eventType = parser.next();
            }

            // The parser is closed only on this success path; the catch below returns without
            // closing it.
            parser.close();

            return pairs;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return pairs;
    }


    /**
     * Every BitRate start tag adds one entry, at any nesting depth, in document order with
     * duplicates kept. Only START_TAG events matter here.
     */
    public static List<Integer> parseSupportBitRates() {
        String logTag = "MediaRecordParamsParser";
        List<Integer> bitRates = new ArrayList<>();
        Resources res = DuRecorderApplication.getAppContext().getResources();
        XmlResourceParser parser = res.getXml(R.xml.mrp_support_bitrates);

        try {
            int eventType = parser.next();

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                String tag;

                switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        tag = parser.getName();

                        Logger.info(logTag, "start_tag:" + tag);

                        if (TextUtils.equals(tag, "BitRate")) {
                            bitRates.add(Integer.parseInt(parser.nextText().trim()));
                        }
                        break;
                }

                Logger.info(logTag, "\n");
                eventType = parser.next();
            }

            parser.close();

            return bitRates;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return bitRates;
    }


    /**
     * Mirrors parseSupportBitRates for FrameRate tags read from a separate resource.
     */
    public static List<Integer> parseSupportFrameRates() {
        String logTag = "MediaRecordParamsParser";
        List<Integer> frameRates = new ArrayList<>();
        Resources res = DuRecorderApplication.getAppContext().getResources();
        XmlResourceParser parser = res.getXml(R.xml.mrp_support_framerates);

        try {
            int eventType = parser.next();

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                String tag;

                switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        tag = parser.getName();

                        Logger.info(logTag, "start_tag:" + tag);

                        if (TextUtils.equals(tag, "FrameRate")) {
                            frameRates.add(Integer.parseInt(parser.nextText().trim()));
                        }
                        break;
                }

                Logger.info(logTag, "\n");
                eventType = parser.next();
            }

            parser.close();

            return frameRates;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return frameRates;
    }


    /**
     * Each Param element becomes one PresetItem built from the Width, Height, BitRate and
     * FrameRate values read before it closes, and is keyed by the Param's id.
     */
    public static Map<Integer, MediaRecordParams.PresetItem> parseAutoParams() {
        String logTag = "MediaRecordParamsParser";
        Map<Integer, MediaRecordParams.PresetItem> params = new HashMap<>();
        Resources res = DuRecorderApplication.getAppContext().getResources();
        XmlResourceParser parser = res.getXml(R.xml.mrp_auto_params);

        try {
            int eventType = parser.next();
            // Like the resolution parser, these values persist across Param elements, so a Param
            // that omits a child inherits the previous Param's value.
            int w = 0;
            int h = 0;
            int br = 0;
            int fr = 0;
            int id = 0;

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                String tag;

                switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        tag = parser.getName();

                        Logger.info(logTag, "start_tag:" + tag);

                        if (TextUtils.equals(tag, "Width")) {
                            w = Integer.parseInt(parser.nextText().trim());
                        } else if (TextUtils.equals(tag, "Height")) {
                            h = Integer.parseInt(parser.nextText().trim());
                        } else if (TextUtils.equals(tag, "BitRate")) {
                            br = Integer.parseInt(parser.nextText().trim());
                        } else if (TextUtils.equals(tag, "FrameRate")) {
                            fr = Integer.parseInt(parser.nextText().trim());
                        } else if (TextUtils.equals(tag, "Param")) {
                            // The id is taken from the first attribute of the Param tag, whatever
                            // that attribute's name is.
                            id = Integer.parseInt(parser.getAttributeValue(0));
                            Logger.info(logTag, "id:" + id);
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        tag = parser.getName();

                        // The item is stored at </Param>. HashMap.put replaces an existing key, so
                        // two Params with id 1 leave only the later one in the map.
                        if (TextUtils.equals(tag, "Param")) {
                            Logger.info(logTag, "resolution:" + w + " * " + h + " ,bitRate:" + br + " frameRate:" + fr);
                            MediaRecordParams.PresetItem param = new MediaRecordParams.PresetItem(new Pair<Integer, Integer>(w, h), br, fr);
                            params.put(id, param);
                        }
                        break;
                }

                Logger.info(logTag, "\n");
                eventType = parser.next();
            }

            parser.close();
            Logger.info(logTag, "auto params size:" + params.size());
            return params;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return params;
    }

}
