/*
 * Connects a button to the platform speech recognizer and reads its result back. setupSpeechButton
 * hides the button when no activity can handle the recognize intent, and it still attaches the
 * listener, which starts recognition for a result under the caller's request code. getSpeechResult
 * then takes the first recognized string from the returned intent.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class SpeechHelper{

    public static void setupSpeechButton(@NonNull final Activity activity, final int btnId, final int requestCode){
        final PackageManager pm = activity.getPackageManager();
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        final ImageButton speak = (ImageButton) activity.findViewById(btnId);
        // Only hidden, not disabled; the click listener is attached either way.
        if (activities.size() == 0) {
            speak.setVisibility(View.GONE);
        }
        speak.setOnClickListener(new SpeechClickListener(activity, requestCode));
    }

    public static String getSpeechResult(Intent data){
        ArrayList speechResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // The recognizer lists results from the most likely match down; the code assumes the list
        // is present and not empty.
        return (String)speechResult.get(0);
    }
    public static class SpeechClickListener implements View.OnClickListener {
        private final int requestCode;
        private final Activity activity;

        public SpeechClickListener(final Activity activity, final int requestCode) {
            this.requestCode = requestCode;
            this.activity = activity;
        }

        @Override
        public void onClick(final View view) {
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The free-form language model asks for general dictation rather than short
            // search-style phrases.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            activity.startActivityForResult(intent, requestCode);
        }
    }

}
