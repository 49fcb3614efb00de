package com.jalvelio.runtime.continuous;

import com.jalvelio.utils.DataTypeConversions;

import org.bson.Document;
import org.json.JSONObject;

/**
 * Resolves Beta prior shapes and scorer rewards from the options document and the
 * randomisation settings. Defaults give a flat Beta(1,1) prior (α0 = β0 = 1).
 */
public final class DynamicPriors {

    /** Default pseudo-count for success/fail priors (flat Beta(1,1) uniform). */
    public static final double DEFAULT_PRIOR = 1.0;

    /** Default Beta shape minimum avoids zero/negative shapes. */
    public static final double MIN_SHAPE = 1e-9;

    /** Default scorer reward used when success_reward/fail_reward are absent. */
    public static final double DEFAULT_REWARD = 1.0;

    private DynamicPriors() {
    }

    /**
     * Resolves alpha_0: explicit alpha_zero, then prior_success_reward.
     *
     * @param optionsDoc explicit priors from the options document; may be {@code null}
     * @param randomisation parsed Randomisation doc; may be {@code null}
     */
    public static double alphaZero(Document optionsDoc, Document randomisation) {
        // An explicit alpha_zero wins even when prior_success_reward is also set; NaN or infinite
        // values count as absent and fall through to the randomisation doc.
        Double explicit = doubleFrom(optionsDoc, "alpha_zero");
        if (explicit != null) {
            return clampShape(explicit);
        }
        // With no key in either document the result is DEFAULT_PRIOR, so both shapes stay 1 and
        // the prior is flat.
        double legacy = parseRandomisationDouble(randomisation, "prior_success_reward",
                DEFAULT_PRIOR);
        return clampShape(legacy);
    }

    /**
     * Resolves beta_0: explicit beta_zero, then prior_fail_reward.
     *
     * @param optionsDoc explicit priors from the options document; may be {@code null}
     * @param randomisation parsed Randomisation doc; may be {@code null}
     */
    public static double betaZero(Document optionsDoc, Document randomisation) {
        // Same precedence as alphaZero: beta_zero first, then prior_fail_reward, then
        // DEFAULT_PRIOR.
        Double explicit = doubleFrom(optionsDoc, "beta_zero");
        if (explicit != null) {
            return clampShape(explicit);
        }
        double legacy = parseRandomisationDouble(randomisation, "prior_fail_reward",
                DEFAULT_PRIOR);
        return clampShape(legacy);
    }

    /** Scorer reward for a success event. */
    public static double successReward(Document randomisation) {
        return parseRandomisationDouble(randomisation, "success_reward", DEFAULT_REWARD);
    }

    /** Scorer reward for a fail event. */
    public static double failReward(Document randomisation) {
        return parseRandomisationDouble(randomisation, "fail_reward", DEFAULT_REWARD);
    }

    /** Clamps a Beta shape to the minimum supported value. */
    public static double clampShape(double value) {
        // NaN, infinities, zero and negatives all map to MIN_SHAPE, so a Beta built from the
        // result never gets a shape that is not positive and finite.
        if (Double.isNaN(value) || Double.isInfinite(value) || value < MIN_SHAPE) {
            return MIN_SHAPE;
        }
        return value;
    }

    static double parseRandomisationDouble(Document randomisation, String key,
                                           double fallback) {
        return Utilities.parseRandomisationDouble(randomisation, key, fallback);
    }

    static Double doubleFrom(Document doc, String key) {
        if (doc == null || !doc.containsKey(key) || doc.get(key) == null) {
            return null;
        }
        // Int and long values are converted first so that whole-number entries stored as integers
        // are still read as doubles.
        Object raw = DataTypeConversions.getDoubleFromIntLong(doc.get(key));
        if (raw instanceof Number n) {
            double value = n.doubleValue();
            // Non-finite values are treated as absent so the caller's fallback applies instead of
            // clamping them.
            return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
        }
        return null;
    }

    static Double doubleFrom(JSONObject doc, String key) {
        if (doc == null || !doc.has(key) || doc.isNull(key)) {
            return null;
        }
        try {
            // A string that getDouble cannot parse lands in the catch, where only numeric types
            // are accepted; unlike the Document overload, NaN or infinity is passed through here.
            return doc.getDouble(key);
        } catch (Exception ignored) {
            Object raw = DataTypeConversions.getDoubleFromIntLong(doc.get(key));
            if (raw instanceof Number n) {
                return n.doubleValue();
            }
            return null;
        }
    }
}
