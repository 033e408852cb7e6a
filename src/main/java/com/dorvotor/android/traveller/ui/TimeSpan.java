package com.dorvotor.android.traveller.ui;

/**
 * A span of time given in milliseconds.
 */
public class TimeSpan {
	private long milliseconds;

	public TimeSpan(long milliseconds) {
		this.milliseconds = milliseconds;
	}

	/**
	 * The days in the span, rounded to the nearest whole day, so that a clock change
	 * between two midnights does not lose one.
	 */
	public int getDays() {
		return (int) Math.round(milliseconds / (24.0 * 60 * 60 * 1000));
	}
}
