/*
 * Launches external apps: an email composer through a chooser, and a browser for fixed or given
 * URLs, showing a short toast when no app can handle the intent.
 */
package ru.elvoro.organizer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.elvoro.organizer.trial.R;

public class IntentHelper {

    public static void sendEmail(Context context, CharSequence emailRecipient, CharSequence subject, CharSequence body) {
        // Create an ACTION_SENDTO intent.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        // Put in the email "to" address
        String uriText = "mailto:" + emailRecipient + "?subject=" + subject;
        // Spaces in the recipient and subject become %20 before the mailto URI is parsed; for
        // example subject "Bug report" becomes subject=Bug%20report.
        uriText = uriText.replace(" ", "%20");
        Uri mailUri = Uri.parse(uriText);
        emailIntent.setData(mailUri);

        // Our body text
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        // Create a chooser for the email clients
        final Intent emailIntentChooser = Intent.createChooser(emailIntent, context.getString(R.string.send_email));
        // NEW_TASK lets the chooser start from a non-activity context such as an application or
        // service.
        emailIntentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(emailIntentChooser);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.quick_response_email_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The FAQ, feedback, licence and privacy links come from string resources and all go through
     * openUrl.
     */
    public static void openFaq(Context context) {
        openUrl(context, context.getString(R.string.faq_url));
    }

    public static void openFeedback(Context context) {
        openUrl(context, context.getString(R.string.feedback_url));
    }

    public static void openLicence(Context context) {
        openUrl(context, context.getString(R.string.licence_url));
    }

    /**
     * ACTION_VIEW lets the system pick the handler for the URL's scheme; with none installed a
     * toast is shown instead of the exception propagating.
     */
    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.preferences_browser_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openPrivacyPolicy(Context context) {
        openUrl(context, context.getString(R.string.privacy_policy_url));
    }
}
