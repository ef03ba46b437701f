/*
 * Converts watermark item lists to and from a JSON array string, one object per item. Each object
 * carries its "type", and that string picks a codec from a static map. The codec reads or writes
 * the shared base fields (id, width, height and the h and v center points) and then the fields of
 * its own item kind: text items add content, textSize and textColor, image items add path.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark;

import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WatermarkItemJson {

    /**
     * Each element's "type" must be a codec map key, "TextItemInfo" or "ImageItemInfo", matching
     * what the encoder takes from item.getType(). On a JSONException, such as malformed text or a
     * missing field, the error goes to Logger and, if that call returns, the result is an empty
     * list rather than the items parsed so far.
     */
    public static List<WatermarkItem> fromJson(String json) {
        List<WatermarkItem> items;
        try {
            JSONArray jsonArray = new JSONArray(json);
            items = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String type = jsonObject.getString("type");
                WatermarkItem item = codecs.get(type).decode(jsonObject);
                items.add(item);
            }
        } catch (JSONException e) {
            Logger.throwIllegalStateCause("json error", e);
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * A JSONException while encoding goes to Logger, and if that returns the string holds only the
     * items encoded before the failure; an empty list gives "[]".
     */
    public static String toJson(List<WatermarkItem> items) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (WatermarkItem item : items) {
                String type = item.getType();
                JSONObject jsonObject = codecs.get(type).encode(item);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            Logger.throwIllegalStateCause("json error", e);
        }
        return jsonArray.toString();
    }

    static abstract class ItemCodec<T extends WatermarkItem> {

        abstract T decode(JSONObject jsonObject) throws JSONException;

        /**
         * Every listed key is required: getInt and getDouble throw JSONException if one is missing
         * or cannot be read as a number. Doubles are narrowed to float.
         */
        void readBaseFields(WatermarkItem item, JSONObject object) throws JSONException {
            item.id = object.getInt("id");
            item.width = (float) object.getDouble("width");
            item.height = (float) object.getDouble("height");
            item.hCenterX = (float) object.getDouble("hCenterX");
            item.hCenterY = (float) object.getDouble("hCenterY");
            item.vCenterX = (float) object.getDouble("vCenterX");
            item.vCenterY = (float) object.getDouble("vCenterY");
        }

        /**
         * Also writes the type, which fromJson needs to pick the codec when reading back.
         */
        JSONObject encode(T item) throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", item.id);
            jsonObject.put("type", item.getType());
            jsonObject.put("width", item.width);
            jsonObject.put("height", item.height);
            jsonObject.put("hCenterX", item.hCenterX);
            jsonObject.put("hCenterY", item.hCenterY);
            jsonObject.put("vCenterX", item.vCenterX);
            jsonObject.put("vCenterY", item.vCenterY);
            return jsonObject;
        }
    }

    /**
     * Extends the raw ItemCodec, so this override accepts any WatermarkItem and casts it; a
     * non-text item throws ClassCastException.
     */
    static class TextItemCodec extends ItemCodec {

        @Override
        public WatermarkItem decode(JSONObject jsonObject) throws JSONException {
            return decodeText(jsonObject);
        }

        @Override
        JSONObject encode(WatermarkItem item) throws JSONException {
            // The cast makes this call resolve to the TextItemInfo overload below rather than back
            // to this method.
            return encode((TextItemInfo) item);
        }

        public TextItemInfo decodeText(JSONObject jsonObject) throws JSONException {
            TextItemInfo item = new TextItemInfo();
            readBaseFields(item, jsonObject);
            item.text = jsonObject.getString("content");
            item.textSize = (float) jsonObject.getDouble("textSize");
            item.textColor = jsonObject.getInt("textColor");
            return item;
        }

        JSONObject encode(TextItemInfo item) throws JSONException {
            // super.encode fills the type and base fields first, and the text fields go into the
            // same object; the text is stored under "content", not "text".
            JSONObject jsonObject = super.encode(item);
            jsonObject.put("content", item.text);
            jsonObject.put("textSize", item.textSize);
            jsonObject.put("textColor", item.textColor);
            return jsonObject;
        }
    }

    static class ImageItemCodec extends ItemCodec {

        @Override
        public WatermarkItem decode(JSONObject jsonObject) throws JSONException {
            return decodeImage(jsonObject);
        }

        @Override
        JSONObject encode(WatermarkItem item) throws JSONException {
            return encode((ImageItemInfo) item);
        }

        public ImageItemInfo decodeImage(JSONObject jsonObject) throws JSONException {
            ImageItemInfo item = new ImageItemInfo();
            readBaseFields(item, jsonObject);
            item.imagePath = jsonObject.getString("path");
            return item;
        }

        /**
         * Same pattern as the text codec: base fields from super.encode, then imagePath under
         * "path".
         */
        JSONObject encode(ImageItemInfo item) throws JSONException {
            JSONObject jsonObject = super.encode(item);
            jsonObject.put("path", item.imagePath);
            return jsonObject;
        }
    }

    /**
     * Static initialization fills this map before any static method of the class can run, even
     * though it is declared after them.
     */
    private static final HashMap<String, ItemCodec> codecs = new HashMap<>();

    static {
        codecs.put("TextItemInfo", new TextItemCodec());
        codecs.put("ImageItemInfo", new ImageItemCodec());
    }

}
