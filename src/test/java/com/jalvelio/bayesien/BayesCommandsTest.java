package com.jalvelio.bayesien;

import org.junit.jupiter.api.Test;

class BayesCommandsTest {

	@Test
	void commandRuns() {
		BernoulliNaiveBayes.main(new String[0]);
	}
}
