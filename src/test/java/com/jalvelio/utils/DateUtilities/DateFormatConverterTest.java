package com.jalvelio.utils.DateUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DateFormatConverterTest {

	private static String local(String text) {
		return DateFormatConverter.convertStringToDate(text, null).toLocalDateTime().toString();
	}

	@Test
	void detectsTheFormatOfADate() {
		assertEquals("2024-03-05T00:00", local("2024-03-05"));
		assertEquals("2024-03-05T14:07:09.120", local("2024-03-05T14:07:09.120"));
		assertEquals("2024-03-05T14:07:09", local("05/03/2024 14:07:09"));
		assertEquals("2024-03-05T14:07", DateFormatConverter.convertStringToDate("05.03.2024 14:07", "dd.MM.yyyy HH:mm")
				.toLocalDateTime().toString());
		assertNull(DateFormatConverter.convertStringToDate("no date", null));
	}
}
