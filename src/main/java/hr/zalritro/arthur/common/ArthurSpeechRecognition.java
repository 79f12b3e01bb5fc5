package hr.zalritro.arthur.common;

import android.content.Context;
import android.speech.SpeechRecognizer;

/**
 * Speech recognition for the engine, made by Callback.createSpeechRecognition when the device has
 * a recognition service.
 */
public class ArthurSpeechRecognition {
    private final Context context;

    public ArthurSpeechRecognition(Context context) {
        this.context = context;
    }

    public static boolean isSpeechAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }
}
