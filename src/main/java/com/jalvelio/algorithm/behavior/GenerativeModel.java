/*
 * Asks a generative model, through ModelWorker, to score offers, and turns its text reply into a
 * JSON object that maps each offer to a number. score packs the interactions, the requested
 * feature values and the document parameters into params, then sends them for inference. It reads
 * the first returned choice and strips it down to bare JSON before parsing it. A failure comes
 * back in one of three ways: as the worker's own response holding ErrorMessage, as an object with
 * an ErrorMessage added when parsing yields nothing, or as whatever result held when an exception
 * was logged.
 */
package com.jalvelio.algorithm.behavior;

import com.jalvelio.runtime.continuous.RollingMasterSuper;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.generative.ModelWorker;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenerativeModel extends RollingMasterSuper {

    private static final Logger LOGGER = LogManager.getLogger(GenerativeModel.class.getName());

    private JSONArray priors;
    /**
     * One worker per model instance, and every score call sends its request through it.
     */
    ModelWorker modelWorker = new ModelWorker();

    public GenerativeModel() {
    }

    public void setData(JSONArray priors) {
        this.priors = priors;
    }

    public void train(JSONArray history, String[] variables) {
        // Nothing...
    }

    /**
     * params is changed in place: it gains interactions as a string, variables and params keys,
     * and these overwrite the values from any earlier call that used the same object.
     */
    public JSONObject score(JSONArray interactions, String[] variables, JSONObject docParams, JSONObject params) {
        JSONObject result = new JSONObject();
        String content = "";
        try {
            params.put("interactions", interactions.toString());
            if (variables.length > 0) {
                JSONArray arr = new JSONArray();
                for (String variable : variables) {
                    // Without featuresObj the loop stops at the first variable, so variables is
                    // sent as an empty array.
                    if (!params.has("featuresObj")) {
                        break;
                    }
                    if (params.getJSONObject("featuresObj").has(variable)) {
                        JSONObject prep = new JSONObject();
                        // Each found feature becomes its own one-key object, so variables [a, b]
                        // with both present gives [{"a":...},{"b":...}]. A missing feature is
                        // printed to standard output and skipped.
                        prep.put(variable, params.optJSONObject("featuresObj").get(variable));
                        arr.put(prep);
                    } else {
                        System.out.println("GenerativeModel:score:E001: " + variable + " not found in featuresObj");
                    }
                }
                params.put("variables", arr);
            } else {
                params.put("variables", new JSONArray());
            }
            params.put("params", docParams);

            JSONObject api = modelWorker.getInference(params);

            // The worker's error object is returned to the caller unchanged.
            if (api.has("ErrorMessage")) {
                LOGGER.error("GenerativeModel:score:E001: " + api.getString("ErrorMessage"));
                return api;
            }
            JSONArray choices = api.optJSONArray("choices");
            if (choices != null && choices.length() > 0) {
                content = choices.getJSONObject(0).getJSONObject("message").getString("content");
                // Removing newlines and every square bracket strips the outer array of a list
                // reply. For example, [{"offer":"A","A":0.7},{"offer":"B","B":0.2}] becomes the
                // comma-separated objects that are wrapped back into an array below. Brackets
                // inside values are removed as well.
                content = content.trim().replace("\n", "").replace("[", "").replace("]", "");
                if (content.contains("```json")) {
                    // Keeps the text between the ```json marker, which is 7 characters long, and
                    // the next fence. With no closing fence, indexOf returns -1 and the substring
                    // throws, which ends in the catch block.
                    content = content.substring(content.indexOf("```json") + 7);
                    content = content.substring(0, content.indexOf("```"));
                }
                System.out.println("\ninference: content after format>==================================================");
                System.out.println(content);
                System.out.println(">inference: content after format==================================================\n");

                // Each object names its offer and holds the score under that offer's name, so
                // {"offer":"A","A":0.7} puts A=0.7 into result. Objects without an offer key are
                // skipped, and a repeated offer keeps its last score.
                if (content.contains("\"offer\":")) {
                    JSONArray offers = new JSONArray("[" + content + "]");
                    for (int i = 0; i < offers.length(); i++) {
                        JSONObject offer = offers.getJSONObject(i);
                        if (offer.has("offer")) {
                            String offerString = offer.getString("offer");
                            result.put(offerString, offer.getDouble(offerString));
                        }
                    }
                    System.out.println(result.toString());
                    System.out.println(">inference: content treatment format==================================================\n");
                } else {
                    // Without offer keys, the whole content is parsed as one object and returned
                    // as it stands.
                    result = new JSONObject(content);
                }
                if (result.isEmpty()) {
                    result.put("ErrorMessage", "GenerativeModel:score:E002: Empty result from generative model");
                }
            } else {
                // With no choices, the error is only logged and an empty result is returned.
                LOGGER.error("GenerativeModel:score:API_ERROR: " + api);
            }
        } catch (Exception e) {
            // A parse or key error lands here, and the result is returned as it stood, possibly
            // partly filled.
            LOGGER.error("GenerativeModel:score:E001: " + e.getMessage());
            System.out.println("\ninference: content>==================================================");
            System.out.println(content);
            System.out.println(">inference: content==================================================\n");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only builds priors and stores them; no inference call is made.
     */
    public static void main(String[] args) {
        // Example priors
        JSONArray priors = new JSONArray(
                "[{\"user\":\"u1\",\"item\":\"i1\",\"rating\":5},{\"user\":\"u2\",\"item\":\"i2\",\"rating\":3}]");
        GenerativeModel gm = new GenerativeModel();
        gm.setData(priors);
    }
}
