package com.bririlin.appstudio.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multi-pub: the primary document lists the publications, {"publications": [{"url"}]}, and each
 * one's own config document is read and stored.
 */
public class MultiPubConfigManager extends ApplicationConfigManager {

    public MultiPubConfigManager(Context context) {
        super(context);
    }

    @Override
    protected Map<String, JSONObject> readConfigDocuments(String primaryUrl) throws Exception {
        JSONArray publications = readJson(primaryUrl).getJSONArray("publications");
        Map<String, JSONObject> documents = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; i < publications.length(); i++) {
            String url = resolve(primaryUrl, publications.getJSONObject(i).getString("url"));
            documents.put(url, readJson(url));
        }
        return documents;
    }
}
