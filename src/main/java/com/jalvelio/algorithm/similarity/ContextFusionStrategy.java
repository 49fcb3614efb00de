package com.jalvelio.algorithm.similarity;

/**
 * How a context embedding is fused into the user embedding
 * (predictor.twotower.context.fusion). Both vectors have the same length.
 */
public enum ContextFusionStrategy {

    /** user + context */
    ADDITIVE {
        @Override
        public float[] fuse(float[] user, float[] context) {
            float[] out = new float[user.length];
            for (int i = 0; i < user.length; i++) {
                // The output has the user's length. A shorter context throws
                // ArrayIndexOutOfBoundsException, and extra context entries are ignored.
                out[i] = user[i] + context[i];
            }
            return out;
        }
    },

    /** user * (1 + context): a zero context leaves the user embedding as it is */
    MULTIPLICATIVE {
        @Override
        public float[] fuse(float[] user, float[] context) {
            float[] out = new float[user.length];
            for (int i = 0; i < user.length; i++) {
                // With a tanh tower output in (-1, 1), the factor stays in (0, 2), so an entry is
                // scaled but never flips sign.
                out[i] = user[i] * (1f + context[i]);
            }
            return out;
        }
    };

    public abstract float[] fuse(float[] user, float[] context);

    /**
     * Blank means additive. An unknown type also gives additive and sets usedUnknown[0].
     */
    public static ContextFusionStrategy fromType(String type, boolean[] usedUnknown) {
        if (type == null || type.isBlank()) {
            return ADDITIVE;
        }
        for (ContextFusionStrategy strategy : values()) {
            // Names match ignoring case and surrounding spaces.
            if (strategy.name().equalsIgnoreCase(type.trim())) {
                return strategy;
            }
        }
        // usedUnknown is a one-element out-parameter, so the caller can report the fallback. Null
        // or an empty array is allowed.
        if (usedUnknown != null && usedUnknown.length > 0) {
            usedUnknown[0] = true;
        }
        return ADDITIVE;
    }
}
