package com.ixvozo.toolkit.license2;

/**
 * Fields are private and unused here.
 */
public class DateConstants {

	// Number of 100ns ticks per second
	private final long  ticksPerSecond = 10000000L;

	// Number of days in 4 years
	private final long daysPer4Years = 365 * 4 + 1;
	// Number of days in 400 years
	private final long daysPer400Years = (daysPer4Years * 25 - 1) * 4 + 1;

	private final long secondsPerDay = 86400;

}
