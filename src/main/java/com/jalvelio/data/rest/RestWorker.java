package com.jalvelio.data.rest;

import com.jalvelio.worker.rest.RestAccess;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class RestWorker {

    /**
     * GET of a REST data source that answers in the stage data format ({"data": ...}); null when
     * the call fails.
     */
    public static JSONObject selectRest(String url) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // The body is returned as received. Nothing here checks that it carries a data key.
        return RestAccess.getRestGeneric(url);
    }
}
