/*
 * Decides when to show a rate-the-app prompt and an update-available prompt, keeping their state
 * in one private SharedPreferences file. onStart must run first on each launch: it stamps the
 * first-launch time, increments the launch count and copies the stored values into static fields
 * that the should-show checks read. Button and cancel handlers write only to preferences, so their
 * effect on those checks appears after the next onStart. mRateDialogShown lives only in memory and
 * holds back the update prompt from the time a rate prompt is shown until one of its buttons is
 * pressed.
 */
package dssl.client.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import dssl.client.MainActivity;
import dssl.client.R;

import java.util.Date;

public class RateAppDialog {
	private static final String TAG = RateAppDialog.class.getSimpleName();

	public static final boolean DEBUG = false;
	/** Postpin time for critical update messages (in ms). */
	public final static int CRITICAL_MESSAGE_POSTPIN = 24 * 60 * 60 * 1000;
	/** Postpin time for common not critical update messages (in ms). */
	public final static int MESSAGE_POSTPIN = 3 * 24 * 60 * 60 * 1000;

	// Day before we ask rate this app for the 1st time (in days)
	public final static int INSTALL_DAYS = 3;
	// number of times the app executed before we ask to rate it
	public final static int LAUNCH_TIMES = 10;
	// number of days before we ask again after postponing (in days)
	public final static int REPEAT_DAYS = 6;

	private static final String PREF_NAME = "rateapppref";

	// Shared preferences key
	private final static String KEY_INSTALL_DATE = "rta_install_date";
	private final static String KEY_LAUNCH_TIMES = "rta_launch_times";
	private final static String KEY_OPT_OUT = "rta_opt_out";
	private final static String KEY_OPT_REPEAT = "rta_opt_repeat";
	private final static String KEY_COMMON_POSTPIN = "rta_common_postpin";
	private final static String KEY_LAST_UPDATE_CRITICAL = "rta_last_update_critical";

	// variables
	private static Date mInstallDate = new Date();
	/**
	 * Epoch ms of the last update-prompt postponement. It is 0 when none is stored, and then any
	 * elapsed-time check passes.
	 */
	private static long mLastUpdatePostpin = 0;
	private static boolean mLastUpdateMessageCritical = false;
	private static int mLaunchTimes = 0;
	private static boolean mRepeat = false;
	private static boolean mOptOut = false;

	private static boolean mRateDialogShown = false;

	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// 0 is the default for a missing key, so a zero here means no install date is stored,
		// either on the first run or after clearSharedPreferences removed it.
		long date_firstLaunch = pref.getLong(KEY_INSTALL_DATE, 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = Long.valueOf(new Date().getTime());
			editor.putLong(KEY_INSTALL_DATE, date_firstLaunch);
			log("First install: " + new Date(date_firstLaunch).toString());
		}

		int launch_times = pref.getInt(KEY_LAUNCH_TIMES, 0);
		launch_times++;
		editor.putInt(KEY_LAUNCH_TIMES, launch_times);
		log("Launch times; " + launch_times);

		// commit writes synchronously, so the reads below see the new date and count.
		editor.commit();

		mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
		mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
		mOptOut = pref.getBoolean(KEY_OPT_OUT, false);
		mRepeat = pref.getBoolean(KEY_OPT_REPEAT, false);
		mLastUpdatePostpin = pref.getLong(KEY_COMMON_POSTPIN, 0);
		mLastUpdateMessageCritical = pref.getBoolean(KEY_LAST_UPDATE_CRITICAL, false);

		printStatus(context);
	}

	public static void showRateDialogIfNeeded(Context context) {
		if (shouldShowRateDialog()) {
			showRateDialog(context);
		}
	}

	public static void showUpdateVersionDialogIfNeeded(Context context, String message, boolean critical) {
		if (shouldShowUpdateVersionDialog(message, critical)) {
			showUpdateVersionDialog(context, message, critical);
		}
	}

	private static boolean shouldShowRateDialog() {
		if (mOptOut) {
			return false;
		} else {
			// Both conditions must hold: at least LAUNCH_TIMES launches, and enough time since the
			// stored install date. After the neutral choice the wait is 6 days (518,400,000 ms);
			// otherwise it is 3 days (259,200,000 ms), computed as long.
			if (mLaunchTimes >= LAUNCH_TIMES) {

				long threshold;
				if (mRepeat) {
					threshold = REPEAT_DAYS * 24 * 60 * 60 * 1000L; // msec
				} else {
					threshold = INSTALL_DAYS * 24 * 60 * 60 * 1000L; // msec
				}

				if (new Date().getTime() - mInstallDate.getTime() >= threshold) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean shouldShowUpdateVersionDialog(String message, boolean critical) {
		// When MainActivity.is_debug is set, the prompt always shows and the checks below are
		// skipped.
		if (MainActivity.is_debug) {
			return true;
		}

		if (mRateDialogShown) return false;
		if (message.isEmpty()) return false;

		// A critical message that follows a postponed non-critical one bypasses the wait. For
		// example, if a non-critical message was postponed an hour ago and a critical one arrives,
		// it shows at once. Otherwise the wait, counted from the last postponement, is 86,400,000
		// ms (1 day) for a critical message and 259,200,000 ms (3 days) for any other.
		if (critical && !mLastUpdateMessageCritical) {
			return true;
		}
		return ((System.currentTimeMillis() - mLastUpdatePostpin) >
				(critical ? CRITICAL_MESSAGE_POSTPIN : MESSAGE_POSTPIN));
	}

	public static void showUpdateVersionDialog(final Context context, String message, final boolean critical) {
		int currentAPI = MainActivity.currentAPI;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(critical ? R.string.dialog_critical_update_title : R.string.dialog_update_title);
			// Single quotes are removed from the text before display.
			builder.setMessage(message.replace("'", ""));
			builder.setPositiveButton(R.string.dialog_button_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearUpdateValues(context);
					final String app_package_name = context.getPackageName(); // getPackageName() from Context or Activity object
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name));
					context.startActivity(intent);
				}
			});
			builder.setNeutralButton(R.string.dialog_button_postpin_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setUpdatePostpin(context, critical);
				}
			});
			// The dismiss listener is registered only from API 17 up. Below that, only
			// cancellation records a postponement.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setUpdatePostpin(context, critical);
					}
				});
			}
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setUpdatePostpin(context, critical);
				}
			});

		AlertDialog dialog = builder.create();
		// A critical prompt cannot be closed by touching outside it; a non-critical one can.
		dialog.setCanceledOnTouchOutside(!critical);
		dialog.show();
	}


	public static void showRateDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.dialog_rate_app_title);
		builder.setMessage(R.string.dialog_rate_app_message);
		builder.setPositiveButton(R.string.dialog_rate_app_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String app_package_name = context.getPackageName(); // getPackageName() from Context or Activity object
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name));
				context.startActivity(intent);
				// The stored opt-out stops future rate prompts once onStart has reloaded it.
				setOptOut(context, true);
				mRateDialogShown = false;
			}
		});
		builder.setNeutralButton(R.string.dialog_rate_app_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearSharedPreferences(context);
				mRateDialogShown = false;
			}
		});
		builder.setNegativeButton(R.string.dialog_rate_app_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setOptOut(context, true);
				mRateDialogShown = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				clearSharedPreferences(context);
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
		// Set after show. The three button handlers reset it, but the cancel handler does not.
		mRateDialogShown = true;
	}

	private static void setUpdatePostpin(Context context, boolean critical) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Stores the current time as the postponement time, together with whether the postponed
		// message was critical. shouldShowUpdateVersionDialog uses both values once onStart has
		// loaded them.
		editor.putLong(KEY_COMMON_POSTPIN, System.currentTimeMillis());
		editor.putBoolean(KEY_LAST_UPDATE_CRITICAL, critical);
		editor.commit();
	}

	private static void clearUpdateValues(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// With both keys removed, the next load reads 0 and false, so an earlier postponement no
		// longer holds back the next update prompt.
		editor.remove(KEY_COMMON_POSTPIN);
		editor.remove(KEY_LAST_UPDATE_CRITICAL);
		editor.commit();
	}

	/**
	 * Restarts the rate cycle. The install date and launch count are removed and the repeat flag
	 * is set, so the next onStart stamps a new date and the prompt waits for another 10 launches
	 * and 6 days.
	 */
	private static void clearSharedPreferences(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(KEY_INSTALL_DATE);
		editor.remove(KEY_LAUNCH_TIMES);
		editor.putBoolean(KEY_OPT_REPEAT, true);
		editor.commit();
	}

	private static void setOptOut(Context context, boolean optOut) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_OPT_OUT, optOut);  // Storing boolean - true/false
		editor.commit();  // commit changes
	}

	private static void printStatus(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		log("*** RateThisApp Status ***");
		log("Install Date: " + new Date(pref.getLong(KEY_INSTALL_DATE, 0)));
		log("Launch Times: " + pref.getInt(KEY_LAUNCH_TIMES, 0));
		log("Opt out: " + pref.getBoolean(KEY_OPT_OUT, false));
	}

	private static void log(String message) {
		// DEBUG is a false compile-time constant, so these messages are not written.
		if (DEBUG) {
			Log.d(TAG, message);
		}
	}
}
