/*
 * Converts a Gregorian date to a lunar date with no network access, using a per-year table.
 * `epochDay` turns the date into a day count, `of` picks the lunar year whose new-year day count
 * is the last one not after that date, and it then subtracts month lengths until the remaining
 * days fit inside one month.
 */
package com.fentador.guanji;

/**
 * Offline Gregorian-to-lunar conversion backed by an embedded table.
 */
final class WidgetLunar {
	static final int FIRST_YEAR = 2019;
	static final int LAST_YEAR = 2060;
	/**
	 * Equals the first new-year entry in LUNAR_INFO, so no date below it can land before the
	 * table's first year.
	 */
	static final int MIN_EPOCH_DAY = 17932;
	static final int MAX_EPOCH_DAY = 33257;

	// Per lunar year: epoch day of new year, bit mask of 30-day months, leap month index (0 = none).
	private static final int[] LUNAR_INFO = {
		17932, 3221, 0, 18286, 5422, 4, 18670, 1366, 0,
		19024, 2741, 0, 19379, 5554, 2, 19763, 1746, 0,
		20117, 3749, 6, 20501, 1829, 0, 20855, 1611, 0,
		21209, 3223, 5, 21593, 3243, 0, 21948, 1370, 0,
		22302, 2774, 3, 22686, 2921, 0, 23041, 5970, 11,
		23425, 2898, 0, 23779, 2853, 0, 24133, 6731, 6,
		24517, 2635, 0, 24871, 1195, 0, 25225, 1371, 5,
		25609, 1453, 0, 25964, 2922, 0, 26319, 6994, 2,
		26703, 3474, 0, 27057, 7461, 7, 27441, 3365, 0,
		27795, 2645, 0, 28149, 5293, 5, 28533, 1206, 0,
		28887, 1461, 0, 29242, 3498, 3, 29626, 3785, 0,
		29981, 7826, 8, 30365, 3730, 0, 30719, 3366, 0,
		31073, 2646, 6, 31456, 2647, 0, 31811, 1366, 0,
		32165, 1749, 4, 32549, 1877, 0, 32904, 1865, 0
	};

	private WidgetLunar() {}

	/**
	 * Days from 1970-01-01, counted with years starting in March; tracing 1970-01-01 gives y=1969,
	 * era=4, yoe=369, doy=306, doe=135080, and 584388+135080-719468=0.
	 */
	public static int epochDay(int year, int month, int day) {
		// January and February count toward the previous year, so any leap day falls at the end of
		// a counted year.
		int y = month <= 2 ? year - 1 : year;
		int era = y >= 0 ? y / 400 : (y - 399) / 400;
		int yoe = y - era * 400;
		int doy = (153 * (month > 2 ? month - 3 : month + 9) + 2) / 5 + day - 1;
		int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		return era * 146097 + doe - 719468;
	}

	/** Returns {year, month, day, leapFlag}; null outside the embedded table. */
	public static int[] of(int year, int month, int day) {
		int epoch = epochDay(year, month, day);
		if (epoch < MIN_EPOCH_DAY || epoch > MAX_EPOCH_DAY) return null;
		// The Gregorian year is the first guess for the lunar year; a date before that year's
		// lunar new year steps back one row.
		int index = Math.min(year, LAST_YEAR) - FIRST_YEAR;
		if (epoch < LUNAR_INFO[index * 3]) index--;
		if (index < 0) return null;

		int remainingDays = epoch - LUNAR_INFO[index * 3];
		int data = LUNAR_INFO[index * 3 + 1];
		int leapMonth = LUNAR_INFO[index * 3 + 2];
		int monthCount = leapMonth > 0 ? 13 : 12;

		for (int currentMonth = 0; currentMonth < monthCount; currentMonth++) {
			// Bit i of the mask gives month i 30 days, otherwise 29.
			int daysInMonth = ((data >> currentMonth) & 1) == 1 ? 30 : 29;
			if (remainingDays < daysInMonth) {
				boolean leap = leapMonth > 0 && currentMonth == leapMonth;
				// With leapMonth 4, slot 3 is month 4, slot 4 is leap month 4 (flag 1) and slot 5
				// is month 5.
				int storedMonth = leapMonth > 0 && currentMonth >= leapMonth ?
					currentMonth : currentMonth + 1;
				return new int[]{index + FIRST_YEAR, storedMonth, remainingDays + 1, leap ? 1 : 0};
			}
			remainingDays -= daysInMonth;
		}
		// Reached only if the remaining days exceed every month of the year.
		return null;
	}
}
