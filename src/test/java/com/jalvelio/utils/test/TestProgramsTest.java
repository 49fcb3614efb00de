package com.jalvelio.utils.test;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sample programs of utils.test, each run on the input it makes or is given.
 */
class TestProgramsTest {

	@Test
	void mainsRun(@TempDir Path dir) throws Exception {
		Path offers = dir.resolve("offers.csv");
		Files.writeString(offers, "0,OFF_A,30\n1,OFF_B,50\n2,OFF_C,70\n");
		QLearning.main(new String[] { offers.toString() });
		RiskAversion.main(new String[0]);
		BernoulliNaiveBayes.main(new String[0]);
		OptionsREST.main(new String[0]);
	}
}
