/*
 * init has an empty body, so calls to it have no effect, in any order or number.
 */
package com.dalmetia.ricedonate.framework.storage.support;

/**
 * Start of the statistics for this run of the app. The statistics SDK needs no set-up of its own
 * here: screens report to it through ActivityTracker.
 */
public class AnalyticsInitializer {

	public static void init() {
	}
}
