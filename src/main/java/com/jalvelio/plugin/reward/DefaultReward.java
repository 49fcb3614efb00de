package com.jalvelio.plugin.reward;

import org.json.JSONObject;

/**
 * Reward plugin used when plugin.reward names none: every option keeps its sampled reward (factor
 * 1) and learning weighs contacts and responses alike.
 */
public class DefaultReward {

    /**
     * No-argument form, called by the plugin loader to check the class.
     */
    public void reward() {
    }

    /**
     * The same factors for every call, whatever params holds.
     */
    public JSONObject reward(JSONObject params) {
        JSONObject rewards = new JSONObject();
        rewards.put("reward", 1.0);
        rewards.put("learning_reward", 1.0);
        return new JSONObject().put("rewards", rewards);
    }

}
