/*
 * Declares a single no-argument callback, onEvent, that returns nothing.
 */
package com.jalrovan.rvetc.statistics;

public interface StatisticsInterface {

	void onEvent();
}
