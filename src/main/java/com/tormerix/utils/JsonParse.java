/*
 * Turns a list of print items into the JSON string a printer call expects. Each item is checked,
 * flattened into a map of string values and serialised, and the pieces are joined with commas
 * inside {"spos":[...]}. A null or empty list yields null. Any item with an empty or unsupported
 * content type throws before a string is returned, so the output covers every item or none.
 */
package com.tormerix.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParse {

    public static final String CONTENTTYPE = "content-type";
    public static final String SIZE = "size";
    public static final String CONTENT = "content";
    public static final String POSITON = "position";
    public static final String BOLD = "bold";

    public static final String TAG_STRING = "spos";

    public static final String CONTENTTYPE_TXT = "txt";
    public static final String CONTENTTYPE_IMAGE = "jpg";
    public static final String CONTENTTYPE_EMPTY = "type cannot be empty";
    public static final String CONTENTTYPE_UNKNOW = "type cannot exceed the prescribed scope";

    public static final String POSITION_LEFT = "left";
    public static final String POSITION_CENTER = "center";
    public static final String POSITION_RIGHT = "right";
    public static final String SPIT_STRING = ",";

    public static final String HEIGHT = "height";

    public static final String CONTENTTYPE_ONE_DIMENSION = "one-dimension";
    public static final String CONTENTTYPE_TWO_DIMENSION = "two-dimension";

    public static String jsonParse(List<PrintParams> printParams) throws Exception {
        if (printParams == null || printParams.size() <= 0)
            return null;
        JSONArray arrays = new JSONArray();
        String jsonObject = "";
        for (int i = 0; i < printParams.size(); i++) {
            PrintParams printParam = printParams.get(i);
            if (TextUtils.isEmpty(printParam.getContentType())) {
                throw new Exception(CONTENTTYPE_EMPTY);
            } else if (!printParam.getContentType().equals(CONTENTTYPE_TXT) &&
                    !printParam.getContentType().equals(CONTENTTYPE_IMAGE) &&
                    !printParam.getContentType().equals(CONTENTTYPE_ONE_DIMENSION) &&
                    !printParam.getContentType().equals(CONTENTTYPE_TWO_DIMENSION)) {
                throw new Exception(CONTENTTYPE_UNKNOW);
            }
            // Every value is stored as a string: size and height by concatenation, bold as "1" or
            // "0", and position as a word from getPositionByInteger. Key order inside each object
            // follows the HashMap and is not fixed.
            Map<String, String> map = new HashMap<>();
            map.put(CONTENTTYPE, printParam.getContentType());
            map.put(SIZE, printParam.getSize() + "");
            map.put(CONTENT, printParam.getContent());
            map.put(POSITON, getPositionByInteger(printParam.getPosition()));
            map.put(BOLD, printParam.getBold() ? "1" : "0");
            map.put(HEIGHT, printParam.getHeight() + "");
            JSONObject jsonObj = new JSONObject(map);// 最后将map加入到json中
            // The separator is skipped only after the last item, so two items give
            // {"spos":[{…},{…}]} with no trailing comma.
            if (i != printParams.size() - 1) {
                jsonObject += jsonObj.toString() + SPIT_STRING;
            } else {
                jsonObject += jsonObj.toString();
            }
        }
        jsonObject = "{" + "\"" + TAG_STRING + "\"" + ":[" + jsonObject + "]}";
        return jsonObject;
    }

    /**
     * Maps 0, 1 and 2 to left, center and right; any other value, negatives included, falls back
     * to left.
     */
    private static String getPositionByInteger(int position) {
        switch (position) {
            case 0:
                return POSITION_LEFT;
            case 1:
                return POSITION_CENTER;
            case 2:
                return POSITION_RIGHT;
            default:
                return POSITION_LEFT;
        }
    }
}
