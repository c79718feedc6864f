/*
 * Tracks one screenshot download for a channel with a single notification. That notification is
 * updated in place as the request moves on: requested at construction, then in progress, writing,
 * and finally complete or failed. The target path is fixed at construction from the screenshots
 * folder, a file-name-safe channel name and a timestamp. process writes the received bytes to that
 * path and asks the media scanner to index it. complete offers the file to a viewer through the
 * FileProvider, and failed uses the writeError flag from process to choose between a write error
 * and a download error.
 */
package dssl.client.video;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.notification.NotificationHelper;
import dssl.client.restful.Channel;
import dssl.client.util.CalendarUtils;
import dssl.client.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

public class ReceiveScreenshotHandler extends JsonResponseHandler
{
	private static final String NOTIFICATION_TAG = "Screenshot";
	private NotificationHelper notificationHelper;
	private String path;
	private boolean writeError = false;
	/**
	 * Taken from a shared counter and then incremented, so each handler has its own notification
	 * id. Together with the tag, this lets every stage replace the previous text.
	 */
	private int id;
	private String title;
	private Resources resources;
	private Intent activityIntent;

	public ReceiveScreenshotHandler(Activity activity, Channel channel)
	{
		notificationHelper = new NotificationHelper(activity);
		resources = activity.getResources();
		activityIntent = activity.getIntent();

		// An empty Intent replaces a missing one, so PendingIntent.getActivity never receives
		// null.
		if (activityIntent == null)
			activityIntent = new Intent();

		id = MainActivity.current_notify_id++;
		//noinspection ConstantConditions
		title = resources.getString(R.string.screenshot_download) + " " + channel.name;
		notify(R.string.screenshot_requested, PendingIntent.getActivity(activity, 0, activityIntent, 0));

		long full_date = System.currentTimeMillis();
		String file_name = channel.name != null && channel.name.length() > 0 ? channel.name.replaceAll("[:\\\\/*\"?|<>\']", "_") : channel.id.getChannelId();
		path = String.format("%s/%s_%s.jpg", Utils.getScreenshotsFolderPath(activity), file_name, CalendarUtils.getTimestampFor(full_date));
	}

	public void running(Request request)
	{
		// Reset each time the request starts running, so a write failure from an earlier run does
		// not carry over.
		writeError = false;
		notify(R.string.screenshot_download_in_progress, PendingIntent.getActivity(notificationHelper.getBaseContext(), 0, activityIntent, 0) );
	}

	public void process(Response response)
	{
		Context context = notificationHelper.getBaseContext();
		notify(R.string.screenshot_writing, PendingIntent.getActivity(context, 0, activityIntent, 0));

		try
		{
			File file = new File(path);
			File parentFile = file.getParentFile();
			if (parentFile != null)
				parentFile.mkdirs();
			// Goes ahead when the file was just created or already exists as a regular file, and
			// an existing file is overwritten. If neither holds, nothing is written and no error
			// is recorded.
			if (file.createNewFile() || file.isFile())
			{
				FileOutputStream out = new FileOutputStream(file);
				out.write(response.received_bytes.toByteArray());
				out.close();

				// The null type list and null callback let the scanner infer the type, and nothing
				// waits for the result.
				MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
			}
		}
		catch (Exception e)
		{
			// Marks a write error, so failed shows the writing-failed text instead of the
			// download-failed text.
			writeError = true;
			response.error_result = e;
		}
	}

	public void complete(Response response)
	{
		Context context = notificationHelper.getBaseContext();

		// The authority is the package name plus ".fileprovider". The read-permission flag below
		// lets the viewer open this content URI.
		Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
		Intent result_intent = new Intent();
		result_intent.setAction(Intent.ACTION_VIEW);
		result_intent.setDataAndType(contentUri, "image/jpeg");
		result_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
		// request code 0.
		PendingIntent pending = PendingIntent.getActivity(context, 0, result_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify(R.string.screenshot_download_complete, pending);
	}

	public void failed(Response response)
	{
		if (response.error_result != null)
			Timber.d(response.error_result.toString());

		PendingIntent empty_pending_intent = PendingIntent.getActivity(notificationHelper.getBaseContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify(writeError ? R.string.screenshot_writing_failed : R.string.screenshot_download_failed, empty_pending_intent);
	}

	private void notify(int text_res_id, PendingIntent pending)
	{
		Notification notification = notificationHelper.newScreenshotNotification(title, resources.getString(text_res_id), pending);
		notificationHelper.notify(NOTIFICATION_TAG, id, notification);
	}
}
