/*
 * Parses program fields, each with an image url, an id and a title, from JSON. All three keys are
 * required, and listFromJson converts a whole array, failing outright on the first bad element.
 */
package com.dalmetia.ricedonate.program.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramField {
    public String imageUrl = "";
    public String title = "";
    public int fieldId = 0;
    /**
     * Not read from JSON; parsing always leaves it false.
     */
    public boolean checked = false;

    public static ProgramField fromJson(JSONObject obj) throws JSONException {
        ProgramField field = new ProgramField();
        field.imageUrl = obj.getString("img_url");
        field.fieldId = obj.getInt("field_id");
        field.title = obj.getString("title");
        return field;
    }

    public static List<ProgramField> listFromJson(JSONArray array) throws JSONException {
        List<ProgramField> list = new ArrayList<ProgramField>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            list.add(fromJson(obj));
        }
        return list;
    }

}
