package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;

/**
 * Parses the JSON descriptions of the in-roll and out-roll templates
 * and returns the result.
 */
public class TemplateParser {
    /**
     * Gets the templates for in-roll scenes
     *
     * @return A list of in-rolls
     */
    public static List<InOutroTemplate> getIntroTemplates() {
        // The value from getPipeData(11) is itself the JSON text; both getters read it and differ
        // only in the array key. Null or empty returns null before any parsing.
        String datapipeId = DataPipeManager.getInstance().getPipeData(11);
        if (TextUtils.isEmpty(datapipeId)) return null;
        return parseTemplates(datapipeId, "intro", InOutroTemplate.TYPE_INTRO);
    }

    /**
     * Gets the templates for out-roll scenes
     *
     * @return A list of out-rolls
     */
    public static List<InOutroTemplate> getOutroTemplates() {
        String datapipeId = DataPipeManager.getInstance().getPipeData(11);
        if (TextUtils.isEmpty(datapipeId)) return null;
        return parseTemplates(datapipeId, "outro", InOutroTemplate.TYPE_OUTRO);
    }

    /**
     * Parses the JSON string and returns a list of templates
     *
     * @param jsonString The JSON string describes a group of templates
     * @param key The key name corresponds to a JSON array that stores the group
     * @param type The type of the in-out template.
     * @return A list of InOutroTemplate objects
     */
    private static List<InOutroTemplate> parseTemplates(String jsonString, String key, int type) {
        // One JSONException anywhere, such as a missing templateName, order, horizontal, vertical,
        // imageUrl or elements, drops the whole group and returns null, not just that template.
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray list = json.getJSONArray(key);
            int count = list.length();
            // An empty array returns null rather than an empty list.
            if (count > 0) {
                List<InOutroTemplate> templates = new ArrayList<InOutroTemplate>(count);
                for (int i=0; i<count; ++i) {
                    InOutroTemplate template = new InOutroTemplate();
                    JSONObject item = list.getJSONObject(i);
                    String name = item.getString("templateName");
                    int order = item.getInt("order");
                    JSONObject _hDirection = item.getJSONObject("horizontal");
                    String _hImageUrl = _hDirection.getString("imageUrl");
                    List<InOutroElement> _hElements = parseElements(_hDirection.getJSONArray("elements"));
                    // parseElements returns null only for an empty array, so such a template is
                    // skipped silently; one whose elements were all dropped is kept with an empty
                    // list.
                    if (_hElements == null) continue;
                    template.hElements = _hElements;
                    JSONObject _vDirection = item.getJSONObject("vertical");
                    String _vImageUrl = _vDirection.getString("imageUrl");
                    List<InOutroElement> _vElements = parseElements(_vDirection.getJSONArray("elements"));
                    if (_vElements == null) continue;
                    template.vElements = _vElements;
                    template.hImageUrl = _hImageUrl;
                    template.vImageUrl = _vImageUrl;
                    template.templateName = name;
                    template.order = order;
                    template.templateType = type;
                    templates.add(template);
                }
                // Ascending by order; Collections.sort is stable, so equal orders keep their JSON
                // order.
                Collections.sort(templates);
                return templates;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the JSON array which  stores a group of elements.
     *
     * @param elements The JSON array stores a group of InOutroElement objects
     * @return A list of InOutroElement objects
     */
    private static List<InOutroElement> parseElements(JSONArray elements) {
        // Null for an empty array, but an empty list when every element was dropped.
        int count = elements.length();
        if (count <= 0) return null;
        List<InOutroElement> _elements = new ArrayList<InOutroElement>(count);
        for (int i=0; i<count; ++i) {
            // The try is per element, so one bad entry is skipped and the rest are still parsed.
            try {
                JSONObject item = elements.getJSONObject(i);
                // optString and optInt give "" and 0 when the key is missing, so name, fontName
                // and order never cause an element to be dropped.
                String itemName = item.optString("name");
                String fontName = item.optString("fontName");
                int order = item.optInt("order");
                InOutroElement element = new InOutroElement();
                element.name = itemName;
                element.fontName = fontName;
                element.order = order;
                InOutroElement.FrameRect frame = parseFrame(item);
                // An element without a complete frame or text is skipped.
                if (frame == null) continue;
                element.frame = frame;
                InOutroElement.TextStyle s = parseText(item);
                if (s == null) continue;
                element.text = s;
                _elements.add(element);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(_elements);
        return _elements;
    }

    /**
     * Parses the JSON object and returns the rect that indicates a specified position.
     *
     * @param json The JSON object
     */
    private static InOutroElement.FrameRect parseFrame(JSONObject json) {
        // Returns null when "frame" or any of width, top or left is missing or not numeric.
        InOutroElement.FrameRect rect = null;
        try {
            JSONObject frame = json.getJSONObject("frame");
            float width = (float)frame.getDouble("width");
            float top = (float)frame.getDouble("top");
            float left = (float)frame.getDouble("left");
            InOutroElement.FrameRect r = new InOutroElement.FrameRect();
            r.width = width;
            r.top = top;
            r.left = left;
            rect = r;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rect;
    }

    /**
     * Parses the JSON object and returns the styles of the elements' text.
     *
     * @param json The JSON object
     */
    private static InOutroElement.TextStyle parseText(JSONObject json) {
        // Returns null when "text" or any of gravity, size, color or lineSpacing is missing or
        // invalid.
        InOutroElement.TextStyle style = null;
        try {
            JSONObject text = json.getJSONObject("text");
            int gravity = text.getInt("gravity");
            float size = (float)text.getDouble("size");
            String color = text.getString("color");
            float lineSpacing = (float)text.getDouble("lineSpacing");
            InOutroElement.TextStyle s = new InOutroElement.TextStyle();
            s.gravity = gravity;
            s.size = size;
            s.color = color;
            s.lineSpacing = lineSpacing;
            style = s;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return style;
    }
}
