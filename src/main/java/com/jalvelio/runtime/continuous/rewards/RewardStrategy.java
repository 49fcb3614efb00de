package com.jalvelio.runtime.continuous.rewards;

/**
 * Turns the learned counts of one option into its arm reward.
 */
public interface RewardStrategy {

    /**
     * Implementations may ignore some arguments: the shown ones use either alpha and beta or the
     * two counts.
     */
    double computeReward(double alpha, double beta, double successReward, double failReward,
            double loggingCount, double responseCount);

}
