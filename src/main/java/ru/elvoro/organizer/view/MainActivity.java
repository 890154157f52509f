package ru.elvoro.organizer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;

import ru.elvoro.organizer.IntentHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

/**
 * The main screen. So far it holds what the tutorial hints and the permission screen call on it;
 * the older main screen (AgendaActivity) is still to be joined into it.
 */
public class MainActivity extends AppCompatActivity {

    /** Shows one tutorial hint over its target; a tap on the hint's button runs the step's listener. */
    public void showHint(TutorialHints.HintStep step, View anchor) {
        new ShowcaseView.Builder(this)
                .setTarget(step.target)
                .setContentText(step.textResId)
                .setOnClickListener(step.listener)
                .hideOnTouchOutside()
                .build();
    }

    /** Tells the user what the app reads and keeps, with a link to the privacy policy; shown once. */
    public static void showPrivacyNotice(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_notice_title)
                .setMessage(R.string.privacy_notice_text)
                .setNeutralButton(R.string.privacy_notice_policy, (dialog, which) -> IntentHelper.openPrivacyPolicy(activity))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> PreferenceHelper.setPrivacyNoticeShown(true))
                .show();
    }
}
