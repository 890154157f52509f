/*
 * Shows a contact's name and an event line built from its type and dates. In extended mode it also
 * shows a photo and a tap target that opens the contact. The extended flag is read from the
 * CONTACT_VIEW styleable in the constructor, and onFinishInflate then finds the child views and
 * shows or hides the extended section to match, so setContactInfo needs it to have run. In
 * extended mode, loadPhoto starts a background PhotoLoadTask for the contact key and wires the tap
 * target, which also finishes the activity registered through setWidgetViewActivity.
 */
package ru.elvoro.organizer.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;

import agenda.EventSummary;
import agenda.SortOrder;

import ru.elvoro.organizer.trial.R;

public final class ContactView extends LinearLayout {
    public final Context context;
    public ImageView photoView;
    public PhotoLoadTask photoTask;
    public String contactKey;
    public boolean extended = false;
    public StylableTextView typeAndAgeView;
    public StylableTextView titleView;
    /**
     * Optional; when set, tapping the contact also finishes this activity.
     */
    public Activity hostActivity;
    public View intentView;

    public ContactView(Context context) {
        this(context, null);
    }

    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.contact_view, this, true);

        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.CONTACT_VIEW);
        extended = arr.getBoolean(R.styleable.CONTACT_VIEW_extended, false);
        arr.recycle();
    }

    public void setWidgetViewActivity(Activity activity) {
        hostActivity = activity;
    }

    /**
     * Devices with no app for the contact intent get a short toast instead of a crash.
     */
    public static void openContact(Context context, final String contactKey) {
        Intent intent = SortOrder.createContactIntent(contactKey);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.agenda_viewer_contacts_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void setContactInfo(final String contactKey, final Date currentDay, final String eventType, String displayName, final Date eventDate, String infoText) {
        this.contactKey = contactKey;
        titleView.setText(displayName);
        // infoText may be null, as setContactEvent passes it; EventSummary builds the sub-label
        // from the type and both dates.
        typeAndAgeView.setText(EventSummary.formatSubLabel(currentDay, eventType, eventDate, infoText));
        // Photo loading and the tap handler are set up only in extended mode, so compact views
        // never start a background task.
        if (extended)
            loadPhoto();
    }

    public void setContactEvent(final EventSummary event, final Date currentDay) {
        setContactInfo(event.getLookupKey(), currentDay, event.typeLabel, event.displayName, event.getDate(), null);
    }

    public void loadPhoto() {
        // A running task for the previous contact is cancelled, and AsyncTask skips onPostExecute
        // for a cancelled task, so an older photo cannot replace the new one.
        if (photoTask != null)
            photoTask.cancel(true);
        // The photo stays hidden until a non-null bitmap arrives, so a contact without a photo
        // keeps it hidden.
        photoView.setVisibility(View.GONE);
        photoTask = new PhotoLoadTask(this);
        photoTask.execute(contactKey);
        intentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the contactKey field at tap time, so the contact bound most recently is
                // the one that opens.
                openContact(getViewContext(ContactView.this), contactKey);
                Activity activity = ContactView.this.hostActivity;
                if (activity != null)
                    activity.finish();
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        titleView = (StylableTextView) findViewById(R.id.contact_view_title);
        typeAndAgeView = (StylableTextView) findViewById(R.id.contact_view_type_and_age);
        photoView = (ImageView) findViewById(R.id.contact_view_photo);
        intentView = findViewById(R.id.contact_view_contact_intent);
        if (extended) {
            titleView.setSingleLine(false);
        }
        View extendedView = findViewById(R.id.contact_view_extended);
        // Both checks run so the section matches the flag whatever visibility the layout file gave
        // it.
        if (extended && extendedView.getVisibility() != View.VISIBLE)
            extendedView.setVisibility(VISIBLE);
        if (!extended && extendedView.getVisibility() == VISIBLE)
            extendedView.setVisibility(View.GONE);
    }

    /**
     * Holds the view only weakly, so a pending load does not keep a discarded view alive; if the
     * view is gone when the bitmap arrives, the result is dropped.
     */
    public static class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
        public final WeakReference<ContactView> viewRef;

        public PhotoLoadTask(ContactView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public Bitmap doInBackground(String... params) {
            return SortOrder.loadBitmap(params[0]);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            ContactView view = viewRef.get();
            if (null != view) {
                if ((null != bitmap)) {
                    getPhotoView(view).setImageBitmap(bitmap);
                    view.photoView.setVisibility(VISIBLE);
                }
            }
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Static accessors for the view's fields; the tap handler uses getViewContext and
     * PhotoLoadTask uses getPhotoView.
     */
    public static Context getViewContext(ContactView v) {
        return v.context;
    }

    public static ImageView getPhotoView(ContactView v) {
        return v.photoView;
    }

    public static String getContactKey(ContactView v) {
        return v.contactKey;
    }

    public static Activity getHostActivity(ContactView v) {
        return v.hostActivity;
    }
}
