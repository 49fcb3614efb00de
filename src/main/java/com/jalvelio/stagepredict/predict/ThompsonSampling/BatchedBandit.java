package com.jalvelio.stagepredict.predict.ThompsonSampling;

/** Represents Multi-Arm bandits that proccess their changes in batches */
public interface BatchedBandit {
  /**
   * Update the bandit with the given performance, and return the updated bandit's statistics.
   *
   * @param performance The result of the eperiment that will update the bandit.
   */
  BanditStatistics getBanditStatistics(BanditPerformance performance);
}
