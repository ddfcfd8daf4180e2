/*
 * Parses the scored comment suggestions on the comment detail page, one at a time or as a list.
 * Each entry's type, nickname, avatar, content, score and title are required, while uid is
 * optional.
 */
package com.dalmetia.ricedonate.program.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ScoredComment
 * @Description: 评论详情页建议 及接口
 */
public class ScoredComment {

    public int type;
    public String uid;
    public String nickname;
    public String avatar;
    public String content;
    public double score;
    public String title;

    /**
     * Not set by parse; starts false.
     */
    public boolean selected = false;

    public static ScoredComment parse(JSONObject obj) throws JSONException {
        ScoredComment item = new ScoredComment();

        item.type = obj.getInt("type");
        // Falls back to an empty string when uid is absent.
        item.uid = obj.optString("uid", "");
        item.nickname = obj.getString("nickname");
        item.avatar = obj.getString("avatar");
        item.content = obj.getString("content");
        item.score = obj.getDouble("score");
        item.title = obj.getString("title");

        return item;
    }

    /**
     * Keeps array order; one malformed element fails the whole list.
     */
    public static List<ScoredComment> parseList(JSONArray array) throws JSONException {
        List<ScoredComment> result = new ArrayList<ScoredComment>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);

            ScoredComment item = ScoredComment.parse(obj);
            result.add(item);
        }

        return result;
    }
}
