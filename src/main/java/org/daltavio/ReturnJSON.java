package org.daltavio;

import com.google.gson.JsonObject;

public class ReturnJSON {
    /**
     * 失败的 JSON 提示。
     *
     * @param news 提示语
     * @return 表示失败的 JsonObject
     */
    JsonObject failure_JSON(String news) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("status", false);
        jsonObject.addProperty("news", news);
        return jsonObject;
    }
}
