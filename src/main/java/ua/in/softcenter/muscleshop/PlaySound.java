package ua.in.softcenter.muscleshop;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Audible signals. The fail signal is a short error tone, so no sound file is needed.
 */
public class PlaySound {

    private static ToneGenerator toneGenerator;

    public static void playSound_fail(Context context) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 300);
    }
}
