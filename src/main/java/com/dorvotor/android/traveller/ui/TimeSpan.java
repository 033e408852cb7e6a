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
	 * The whole days in the span.
	 */
	public int getDays() {
		return (int) (milliseconds / (24L * 60 * 60 * 1000));
	}
}
