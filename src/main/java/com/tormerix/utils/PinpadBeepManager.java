package com.tormerix.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.tormerix.log.LogUtil;

/**
 * The PIN pad's key sound: InitRadio opens a tone generator once, beep plays one short beep on
 * it. A terminal without audio only logs.
 */
public class PinpadBeepManager {

	private static PinpadBeepManager instance = null;
	private ToneGenerator toneGenerator = null;

	private PinpadBeepManager() {
	}

	public static synchronized PinpadBeepManager getInstance() {
		if (instance == null) {
			instance = new PinpadBeepManager();
		}
		return instance;
	}

	/** Opens the tone generator on the system stream (once). */
	public synchronized void InitRadio() {
		// Repeated calls keep the first generator. A failed open leaves it null, so every later
		// call, including each beep, tries again.
		if (toneGenerator != null) {
			return;
		}
		try {
			// Any Throwable is caught, not only a RuntimeException, so a terminal without audio
			// still runs and beep just does nothing.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		} catch (Throwable t) {
			LogUtil.si(getClass(), "ToneGenerator unavailable: " + t);
		}
	}

	/** One 100 ms beep; opens the generator first when InitRadio has not run. */
	public synchronized void beep() {
		InitRadio();
		if (toneGenerator != null) {
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
		}
	}
}
