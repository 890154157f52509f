package ru.elvoro.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.util.Calendar;

import ru.elvoro.organizer.trial.R;

/** The main screen's trial dialogs: the rating prompt and the buy dialog. */
public final class Dialogs {
    private Dialogs() {
    }

    /** Asks for a rating; "later" asks again in 13 days, "no" never again. */
    public static Dialog createPromptDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_us)
                .setMessage(R.string.rate_prompt_message)
                .setPositiveButton(R.string.rate_us, (d, which) -> {
                    PreferenceHelper.setAskAboutRating(false);
                    IntentHelper.openUrl(activity, "market://details?id=" + activity.getPackageName());
                })
                .setNeutralButton(R.string.rate_prompt_later, (d, which) -> PreferenceHelper.setRatingQuestionDate(Calendar.getInstance()))
                .setNegativeButton(R.string.rate_prompt_never, (d, which) -> PreferenceHelper.setAskAboutRating(false))
                .create();
    }

    /** Tells that the trial is over or not licensed and offers the purchase screen. */
    public static Dialog createBuyDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.buy_dialog_title)
                .setMessage(R.string.buy_dialog_message)
                .setPositiveButton(R.string.buy_dialog_buy,
                        (d, which) -> PurchaseHelper.openPurchase(activity))
                .setNegativeButton(R.string.dialog_button_close, null)
                .create();
    }
}
