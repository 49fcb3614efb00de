package com.jalvelio.worker.license;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The licence server is not reached from here, so no key is taken as valid.
 */
class ValidationServiceTest {

	@Test
	void refusesAnUnknownKeyAndAMissingOne() throws Exception {
		assertFalse(ValidationService.validate("unknown-key", "test_user"));
		assertFalse(ValidationService.validateUser("test_user"));
	}
}
