package com.apptimize;

import org.json.JSONArray;

final class JsonArrayParser implements StringParser<JSONArray> {
    @Override
    public JSONArray parse(String json) {
        return new JSONArray(json);
    }
}
