/*
 * Static info and debug logging entry points that other utilities call; both bodies are empty, so
 * the messages are dropped.
 */
package com.CylaRia.card.solitaire.util;

public class Logger {
	public static void logInfo(String message) {
	}

	public static void logDebug(String message) {
	}
}
