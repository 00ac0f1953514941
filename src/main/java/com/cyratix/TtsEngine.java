/*
 * Wraps a TextToSpeech behind null checks. It is made once through create(), whose listener is
 * told when the engine is ready, and every call is passed on while the engine is held. After
 * release(), the calls that return a status give ERROR, isSpeaking gives false and shutdown does
 * nothing. Shutdown must come first, because release only clears the reference.
 */
package com.cyratix;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * The app's text-to-speech engine: one TextToSpeech, shared by the page screen and the playlist
 * service. After release() the engine is dropped and the calls do nothing.
 */
public class TtsEngine {

	private TextToSpeech engine;

	private TtsEngine(TextToSpeech engine) {
		this.engine = engine;
	}

	public static TtsEngine create(Context context, TextToSpeech.OnInitListener listener) {
		// TextToSpeech sets itself up asynchronously, and the listener's onInit reports the
		// outcome.
		return new TtsEngine(new TextToSpeech(context, listener));
	}

	public int speak(String text, int queueMode, Bundle params, String utteranceId) {
		if (engine == null) return TextToSpeech.ERROR;
		return engine.speak(text, queueMode, params, utteranceId);
	}

	@SuppressWarnings("deprecation")
	public int speak(String text, int queueMode, HashMap<String, String> params) {
		if (engine == null) return TextToSpeech.ERROR;
		return engine.speak(text, queueMode, params);
	}

	public int setSpeechRate(float speechRate) {
		if (engine == null) return TextToSpeech.ERROR;
		return engine.setSpeechRate(speechRate);
	}

	public boolean isSpeaking() {
		return engine != null && engine.isSpeaking();
	}

	public int stop() {
		if (engine == null) return TextToSpeech.ERROR;
		return engine.stop();
	}

	public void shutdown() {
		if (engine != null) engine.shutdown();
	}

	@SuppressWarnings("deprecation")
	public int setOnUtteranceCompletedListener(TextToSpeech.OnUtteranceCompletedListener listener) {
		if (engine == null) return TextToSpeech.ERROR;
		return engine.setOnUtteranceCompletedListener(listener);
	}

	/**
	 * Drops the engine; call shutdown() first to free the service connection.
	 */
	public void release() {
		engine = null;
	}
}
