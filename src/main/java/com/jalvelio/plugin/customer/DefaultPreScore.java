package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;

import org.json.JSONObject;

/**
 * Pre-score plugin used when plugin.prescore names none: the parameters go to scoring unchanged.
 */
public class DefaultPreScore extends PreScoreSuper {

    public DefaultPreScore() throws Exception {
        // The super constructor declares Exception, so this one must too.
        super();
    }

    public void getPrePredict() {
    }

    /**
     * Returns the very object it was given.
     */
    public static JSONObject getPrePredict(JSONObject params, CqlSession session) {
        return params;
    }

}
