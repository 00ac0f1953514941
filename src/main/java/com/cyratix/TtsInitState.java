/*
 * Enum holding the text-to-speech setup state; the constants carry no data.
 */
package com.cyratix;

/**
 * Where the text-to-speech engine stands: not asked for yet, being set up, ready, or failed.
 */
public enum TtsInitState {
	NOT_REQUESTED, REQUESTED, INIALIZED, ERROR
}
