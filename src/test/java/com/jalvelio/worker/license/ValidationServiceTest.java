package com.jalvelio.worker.license;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The licence server is not reached from here: its addresses point at a closed port of this
 * machine, and no key is taken as valid.
 */
class ValidationServiceTest {

	@Test
	void refusesAnUnknownKeyAndAMissingOne() throws Exception {
		// Port 9 refuses connections. These static fields stay changed for later tests in the same
		// JVM.
		ValidationService.SERVER = "http://127.0.0.1:9/activate/";
		ValidationService.SERVER_LICENSE = "http://127.0.0.1:9/licenses/";
		assertFalse(ValidationService.validate("unknown-key", "test_user"));
		assertFalse(ValidationService.validateUser("test_user"));
	}
}
