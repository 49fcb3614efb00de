/*
 * Runs PreScoreInsert.getPrePredict first. When that call reports insert_success and params carry
 * a featuresObj, it copies every field of in_params.document into featuresObj, so scoring sees the
 * inserted values.
 */
package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.mongodb.client.MongoClient;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Pre-score plugin that inserts in_params.document as PreScoreInsert does and then scores with the
 * document's fields added to the customer's features.
 */
public class PreScoreInsertProcess extends PreScoreSuper {

    public PreScoreInsertProcess() throws Exception {
        super();
    }

    public void getPrePredict() {
    }

    public static JSONObject getPrePredict(MongoClient mongoClient, JSONObject params, CqlSession session) throws IOException {
        params = PreScoreInsert.getPrePredict(mongoClient, params, session);
        JSONObject featuresObj = params.optJSONObject("featuresObj");
        // getBoolean throws when PreScoreInsert left no insert_success.
        if (params.getBoolean("insert_success") && featuresObj != null) {
            JSONObject document = params.getJSONObject("in_params").getJSONObject("document");
            for (String key : document.keySet()) {
                // A document field overwrites a feature that has the same name.
                featuresObj.put(key, document.get(key));
            }
        }
        return params;
    }

}
