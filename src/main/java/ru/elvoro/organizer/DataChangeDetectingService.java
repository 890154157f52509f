package ru.elvoro.organizer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class DataChangeDetectingService extends Service
{

	private final Handler handler = new Handler();

	private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(final boolean selfChange)
		{
			super.onChange(selfChange);
			Logger.debug("DataChangeDetectingService events changed");
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					Logger.debug("DataChangeDetectingService events changed send intent");
					Intent i = new Intent("ru.elvoro.organizer.events.changed");
					LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(i);
				}
			}, 300L);

		}
	};

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		Logger.debug("DataChangeDetectingService.onStartCommand");
		getContentResolver().registerContentObserver(
			Uri.parse("content://com.android.calendar"), true, contentObserver);
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}

	public static void startServiceOnOldApi()
	{
		if (Build.VERSION.SDK_INT < 14)
		{
			final Context context = OrganizerApplication.getContext();
			context.startService(new Intent(context, DataChangeDetectingService.class));
		}
	}
}
