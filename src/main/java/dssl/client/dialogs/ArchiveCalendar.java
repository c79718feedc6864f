/*
 * Shows an archive date and time picker dialog in which six wheels pick a day, month, year, hour,
 * minute and second, and each finished scroll asks ArchiveControl to seek there. The timeline, the
 * date and time labels and a frame preview then follow that choice. The constructor binds the
 * layout, remembers the archive position at open, seeds a GregorianCalendar from it and calls
 * initCalendar, which builds the wheels, registers listeners and sends the first seek.
 * LoadingProgress enables Select only once the date and timeline for the latest seek have both
 * arrived. Select reports the choice, while Cancel or any other dismissal seeks back to the
 * opening position, and listener_notified makes the listener hear only once.
 */
package dssl.client.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.archive.ArchiveControl;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;
import dssl.client.util.CalendarUtils;
import dssl.client.util.StringUtils;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.widgets.DownscaleLayout;
import dssl.client.widgets.WheelAdapters;
import dssl.client.widgets.WheelView;
import dssl.client.widgets.timeline.TimelineMini;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import timber.log.Timber;

public class ArchiveCalendar implements DialogInterface.OnDismissListener, VideoView2.FrameUpdateListener {

	/**
	 * Filled by ButterKnife.bind in the constructor and set to null again by unbinder.unbind in
	 * cancelDialog.
	 */
	@BindView(R.id.month) WheelView monthWheel;
	@BindView(R.id.day) WheelView dayWheel;
	@BindView(R.id.year) WheelView yearWheel;
	@BindView(R.id.hour) WheelView hours;
	@BindView(R.id.min) WheelView minutes;
	@BindView(R.id.sec) WheelView seconds;
	@BindView(R.id.ArchiveSmallTimeline) TimelineMini timeline;
	@BindView(R.id.tv_date) TextView archive_date;
	@BindView(R.id.tv_time) TextView archive_time;
	@BindView(R.id.ConnectingProgress) ProgressBar progress;
	@BindView(R.id.ArchiveCalendarDialogLayout) DownscaleLayout calendar_layout;
	@BindView(R.id.preview) ImageView preview;
	@BindView(R.id.ArchivePreview) DownscaleLayout preview_layout;
	@BindView(R.id.ArchiveCalendarLayout) LinearLayout content_layout;
	
	/**
	 * Reused as the target for TextureView.getBitmap, and recreated with RGB_565 pixels each time
	 * content_layout changes its layout.
	 */
	private Bitmap                      previewBitmap;
	private AlertDialog                 dialog;
	private VideoView2                  videoView;
	private Unbinder                    unbinder;
	private Context                     context;
	/**
	 * Created in initCalendar; the dialog's show listener reads it to decide whether Select starts
	 * enabled.
	 */
	private LoadingProgress             loading_progress = null;
	private DaysAdapter                 days = null;
	private MonthsAdapter               months = null;
	private YearsAdapter                years = null;
	private Calendar                    calendar = null;
	private ArchiveControl              archiveControl;
	private OnSelectArchiveTimeListener listener;
	/**
	 * Together with open_for_date, this is the archive position when the dialog opened, which the
	 * cancel paths seek back to.
	 */
	private long                        open_with_timestamp = 0;
	private long                        open_for_date = 0;
	/**
	 * Read only in seek_archive_handler.complete, where true makes every finished seek also
	 * request the timeline and state.
	 */
	private boolean                     events_feature_not_supported = false;
	/**
	 * Set by the first of accept, cancel or dismissal, so that the listener gets only one callback
	 * and the archive is restored at most once.
	 */
	private boolean listener_notified    = false;
	private boolean reusage_opened_archive = false;
	private boolean cancel_dialog          = false;

	/**
	 * Draws the video's current frame into the reused previewBitmap and shows it, and if memory
	 * runs out the error is logged and that frame is skipped.
	 */
	@Override public void frameUpdated(TextureView texture) {
		try {
			preview.setImageBitmap(texture.getBitmap(previewBitmap));
		} catch (OutOfMemoryError e) {
			Timber.e(e, "Failed to update calendar preview");
		}
	}

	/**
	 * onSelectArchive gets the local midnight of the chosen day in microseconds from
	 * getSelectedDate and the seconds since midnight from getSelectedTime.
	 */
	public interface OnSelectArchiveTimeListener {
		void onCancel();
		void onSelectArchive(long date, long time);
	}
	
	
	/**
	 * The order of steps matters: views are bound and calendar is set before initCalendar, because
	 * the wheel adapters read both while they are being built.
	 */
	public ArchiveCalendar(Context context, AlertDialog.Builder builder, VideoView2 videoView, ArchiveControl control, OnSelectArchiveTimeListener _listener)
	{
		this.context = context;
      
		View view = LayoutInflater.from(context).inflate(R.layout.archive_calendar, null);
	      
		// Each button handler ends in dialog.dismiss, which then runs onDismiss and so
		// cancelDialog.
		dialog = builder
			.setPositiveButton(builder.getContext().getString(R.string.select), (dialog, which) -> onAcceptButtonClick())
			.setNegativeButton(builder.getContext().getString(R.string.cancel), (dialog, which) -> onCancelButtonClick())
			.setOnDismissListener(this)
			.setView(view)
			.create();
      
		// Select starts disabled while a seek is loading, and LoadingProgress changes it later
		// only while the dialog is showing.
		dialog.setOnShowListener((dialogInterface) -> {
			Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
			button.setEnabled(loading_progress.isComplete());
		});
      
		unbinder = ButterKnife.bind(this, view);
		open_with_timestamp = control.getCurrentTime();
		open_for_date = control.getCurrentDate();
		calendar = new GregorianCalendar();
		// getCurrentTimeInMicros is divided by 1000 here, which treats it as microseconds.
		// getSelectedDate applies the same scale in the other direction.
		calendar.setTimeInMillis(control.getCurrentTimeInMicros() / 1000);
		this.videoView = videoView;
		videoView.setFrameListener(this);
		listener = _listener;
		archiveControl = control;

		// Sizes the preview bitmap from the layout with a fixed ratio: an 800x600 layout gives
		// 800x569, since 800/1.40417 is about 569.7, and a 600x900 layout gives 640x900.
		content_layout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			final int width = right - left;
			final int height = bottom - top;

			final double HD_RATIO = 1.40417;

			final int previewWidth = width > height ? width : (int) (height / HD_RATIO);
			final int previewHeight = width > height ? (int) (width / HD_RATIO) : height;

			previewBitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
				previewWidth, previewHeight, Bitmap.Config.RGB_565);
		});

		initCalendar();
	}
   
	/**
	 * Redrawing makes the day items run configureTextView again, so their bold or disabled look
	 * matches the newly chosen month and year.
	 */
	private void invalidateAllWheels()
	{
		years.getWheel().invalidateWheel(true);
		months.getWheel().invalidateWheel(true);
		days.getWheel().invalidateWheel(true);
		hours.invalidateWheel(true);
		minutes.invalidateWheel(true);
		seconds.invalidateWheel(true);
	}
   
	/**
	 * Runs before unbind so that no wheel callback fires into views that have been cleared.
	 */
	private void resetAllWheelsListeners()
	{
		resetWheelListeners(years.getWheel());
		resetWheelListeners(months.getWheel());
		resetWheelListeners(days.getWheel());
		resetWheelListeners(hours);
		resetWheelListeners(minutes);
		resetWheelListeners(seconds);
	}
   
	private void setWheelListeners(WheelView wheel)
	{
		wheel.addScrollingListener(archive_calendar_scroll_listener);
		wheel.addChangingListener(archive_calendar_change_listener);
	}
   
	private void resetWheelListeners(WheelView wheel)
	{
		wheel.removeScrollingListener(archive_calendar_scroll_listener);
		wheel.removeChangingListener(archive_calendar_change_listener);
	}
   
	/**
	 * Counts seconds since midnight, so 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
	 */
	private long getSelectedTime()
	{
		return ( hours.getCurrentItem() * 60 * 60 + minutes.getCurrentItem() * 60 + seconds.getCurrentItem() );
	}

	/**
	 * Shows hour, minute and second numbers padded to two digits with "%02d".
	 */
	private class TimeNumericAdapter extends WheelAdapters.NumericWheelAdapter {
		public TimeNumericAdapter(Context context, int textSize,
			int start, int end) {
			super(context, start, end, "%02d");
			setTextSize(textSize);
		}

		@Override protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}
	}

    /**
     * Tracks one load. running() starts it, and complete() ends it only when both the date and the
     * timeline have been loaded since the last reset.
     */
    private class LoadingProgress
    {
        private boolean loaded_date = false;
        private boolean loaded_timeline = false;
        private boolean running = false;

        /**
         * The button exists only once the dialog is shown; before that, the show listener sets its
         * state.
         */
        public void running()
        {
            running = true;

            timeline.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);

            if (dialog.isShowing())
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * Used for the first seek from initCalendar. Seeks from the time wheels call neither
         * reset, so they do not show the spinner.
         */
        public void runningOpenArchive()
        {
            loaded_date = false;
            loaded_timeline = false;
            running();
        }

        public void runningChangeDate()
        {
            loaded_date = false;
            loaded_timeline = false;
            running();
        }

        /**
         * Marks both parts loaded without finishing, so the seek handler's reset callback, which
         * calls complete, is what hides the spinner.
         */
        public void seekFailed()
        {
            loaded_date = true;
            loaded_timeline = true;
        }

        /**
         * Leaves the spinner up if either part is still missing; the UI changes go through
         * MainActivity.runOnMainThread.
         */
        public void complete()
        {
            if (running && loaded_date && loaded_timeline) {
                running = false;
                MainActivity.runOnMainThread(() -> {
                    progress.setVisibility(View.INVISIBLE);
                    timeline.setVisibility(View.VISIBLE);

                    if (dialog.isShowing())
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                });
            }
        }

        public void dateLoaded()
        {
            loaded_date = true;
            complete();
        }

        public void timelineLoaded()
        {
            loaded_timeline = true;
            complete();
        }

        /**
         * Also true before running() is ever called.
         */
        boolean isComplete()
        {
            return !running;
        }

    }

   /**
    * Item index 0 to 11 matches the zero-based Calendar.MONTH, and because the wheel is cyclic it
    * wraps from the last month back to the first. The labels come from MainActivity.context and
    * not from the context passed in.
    */
   private class MonthsAdapter extends WheelAdapters.ArrayWheelAdapter<String>
   {
      private WheelView wheel;
      
      public MonthsAdapter( Context context, WheelView wheel, int array ) {
         super( context, MainActivity.context.getResources().getStringArray(array ));
         
         this.wheel = wheel;
         this.wheel.setViewAdapter(this);
         this.wheel.setCurrentItem(calendar.get(Calendar.MONTH));
         this.wheel.setVisibleItems(7);
         this.wheel.setCyclic(true);
         
         setTextSize(wheel.getTextSize());
      }
      
      public int getSelected() {
         return wheel.getCurrentItem();
      }

      @Override
      protected void configureTextView(TextView view) {
      	super.configureTextView(view);
         view.setTypeface(Typeface.SANS_SERIF);
      }

      @Override
      public View getItem(int index, View cachedView, ViewGroup parent) {
         return super.getItem(index, cachedView, parent);
      }
      
      public WheelView getWheel() {
         return wheel;
      }
   }
   
   /**
    * Shows days 1 to the length of calendar's current month, so item index is day minus one.
    */
   private class DaysAdapter extends WheelAdapters.NumericWheelAdapter
   {
      private WheelView wheel;
      /**
       * Index last passed to getItem; configureTextView reads it through getCurrentDate to learn
       * which day it is styling.
       */
      private int       currentItem;
      
      public DaysAdapter( Context context, WheelView wheel ) {
         super( context, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d");
         
         this.wheel = wheel;
         this.wheel.setViewAdapter(this);
         this.wheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
         this.wheel.setVisibleItems(7);
         this.wheel.setCyclic(true);
         
         setTextSize(wheel.getTextSize());
      }
      
      public int getSelected() {
         return wheel.getCurrentItem() + 1;
      }
      
      /**
       * Both indices are shifted by one, so month index 2 and item 4 give month 3 and day 5,
       * joined with hyphens after the selected year.
       */
      private String getCurrentDate() {
         int months_offset = months.getSelected() + 1;
         return StringUtils.twoDigitString(years.getSelected()) + "-" + StringUtils.twoDigitString(months_offset) + "-" + StringUtils.twoDigitString(currentItem + 1);
      }

     /**
      * Asks ArchiveControl once per drawn day: days with archive are enabled and bold, and days
      * without it are disabled and plain.
      */
     @Override
      protected void configureTextView(TextView view) {
         super.configureTextView(view);
         view.setTextColor(dialog.getContext().getResources().getColorStateList(R.color.text_color_primary));

         boolean has_archive = ArchiveCalendar.this.archiveControl.hasArchiveInDate(getCurrentDate());

         view.setEnabled(has_archive);

         if (has_archive)
            view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
         else
        	view.setTypeface(Typeface.SANS_SERIF);
      }
      
      @Override
      public View getItem(int index, View cachedView, ViewGroup parent) {
         this.currentItem = index;
         return super.getItem(index, cachedView, parent);
      }
      
      /**
       * Changes the upper day bound and redraws the wheel.
       */
      public void setDayOfMonth( int maxValue ) {
         setMaxValue(maxValue);
         wheel.invalidateWheel(true);
      }
      
      public WheelView getWheel() {
         return wheel;
      }
   }

   /**
    * Spans push_to_top_years on either side of calendar's year and is not cyclic, so it starts on
    * the middle item.
    */
   private class YearsAdapter extends WheelAdapters.NumericWheelAdapter
   {
      /**
       * currentValue is the year at construction and scatterValue is the offset to the first item;
       * the change listener also reads both fields directly.
       */
      int       currentValue;
      int       scatterValue;
      private WheelView wheel;
      
      public YearsAdapter( Context context, WheelView wheel, int push_to_top_years ) {
         super( context, calendar.get(Calendar.YEAR) - push_to_top_years, calendar.get(Calendar.YEAR) + push_to_top_years );
         
         this.wheel = wheel;
         this.wheel.setViewAdapter(this);
         this.wheel.setCurrentItem(push_to_top_years);
         this.wheel.setVisibleItems(7);
         
         currentValue  = calendar.get(Calendar.YEAR);
         scatterValue  = push_to_top_years;
         
         setTextSize(wheel.getTextSize());
      }
      
      /**
       * With a start year Y and an offset of 10, the items run from Y-10 to Y+10, so index 13
       * gives Y-10+13 = Y+3.
       */
      public int getSelected() {
         return (currentValue - scatterValue) + wheel.getCurrentItem();
      }
      
      @Override
      protected void configureTextView(TextView view) {
         super.configureTextView(view);
         view.setTypeface(Typeface.SANS_SERIF);
      }
      
      @Override
      public View getItem(int index, View cachedView, ViewGroup parent) {
         return super.getItem(index, cachedView, parent);
      }
      
      public WheelView getWheel() {
         return wheel;
      }
   }

   public static ArchiveCalendar newInstance(Context context, VideoView2 videoView, ArchiveControl control, OnSelectArchiveTimeListener listener)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      return new ArchiveCalendar(context, builder, videoView, control, listener);
   }

   /**
    * Setting listener_notified first means the dismissal that follows skips the seek back;
    * listeners are removed later by cancelDialog.
    */
   void onAcceptButtonClick()
   {
      if (!listener_notified)
      {
         reusage_opened_archive = true;
         listener.onSelectArchive(getSelectedDate(), getSelectedTime());
         listener_notified = true;
      }
      
      dialog.dismiss();
   }
   
   /**
    * Seeks back to the opening position with no response handler before the dismissal, so
    * cancelDialog then finds the listener already notified.
    */
   void onCancelButtonClick()
   {
      stopArchivePreview();
      
      if (!listener_notified)
      {
         archiveControl.seek(open_for_date, open_with_timestamp, null);
         listener.onCancel();
         listener_notified = true;
      }
      
      dialog.dismiss();
   }
   
   /**
    * Runs on every dismissal, whichever way it happens. Unbind comes last because the steps before
    * it still use the bound wheels, and the binding's unbind throws if it is called a second time.
    */
   private void cancelDialog()
   {
      cancel_dialog = true;
      videoView.setFrameListener(null);
      
      if (!listener_notified)
      {
         archiveControl.seek(open_for_date, open_with_timestamp, null);
         listener.onCancel();
         listener_notified = true;
      }
      
      stopArchivePreview();
      
      resetAllWheelsListeners();
      unbinder.unbind();
   }

   @Override
   public void onDismiss(DialogInterface dialog) 
   {
      cancelDialog();
   }
   
   public void show()
   {
      dialog.show();
   }

   public boolean isShowing()
   {
      return dialog.isShowing();
   }


   /**
    * The days adapter draws through getCurrentDate, which reads months and years, so all three are
    * created here before anything is shown. Archive listeners are added before the first seek so
    * they receive its results.
    */
   private void initCalendar()
   {
      loading_progress = new LoadingProgress();
      loading_progress.runningOpenArchive();
      
      days = new DaysAdapter(MainActivity.context, dayWheel);
      setWheelListeners(days.getWheel());
      months = new MonthsAdapter(MainActivity.context, monthWheel, R.array.months);
      setWheelListeners(months.getWheel());
      // A span of 10 gives 21 years, centred on the opening year.
      years = new YearsAdapter(MainActivity.context, yearWheel, 10);
      setWheelListeners(years.getWheel());
      
      hours.setViewAdapter(new TimeNumericAdapter(MainActivity.context, hours.getTextSize(), 0, 23));
      hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
      hours.setCyclic(true);
      hours.setVisibleItems(7);
      setWheelListeners(hours);
      
      minutes.setViewAdapter(new TimeNumericAdapter(MainActivity.context, minutes.getTextSize(), 0, 59));
      minutes.setCurrentItem(calendar.get(Calendar.MINUTE));
      minutes.setCyclic(true);
      minutes.setVisibleItems(7);
      setWheelListeners(minutes);
      
      seconds.setViewAdapter(new TimeNumericAdapter(MainActivity.context, seconds.getTextSize(), 0, 59));
      seconds.setCurrentItem(calendar.get(Calendar.SECOND));
      seconds.setCyclic(true);
      seconds.setVisibleItems(7);
      setWheelListeners(seconds);
      
      // Without a control there is no first seek, so the loading state stays running.
      if (archiveControl != null) {
      	archiveControl.addArchiveTimelineListener(this.intervals_listener);
      	archiveControl.addArchiveDateTimeListener(this.archive_date_time_listener);
      	archiveControl.seek(getSelectedDate(), getSelectedTime(), this.seek_archive_handler);
      }

      setContentLayoutOrientationFrom(dialog.getContext().getResources().getConfiguration());
   }

   /**
    * Callers can pass a new Configuration to re-lay out: tablets get downscale factors, and phones
    * stack the content in a row in landscape and a column in portrait. The two checks are
    * independent.
    */
   public void setContentLayoutOrientationFrom(Configuration config)
   {
      boolean is_landscape_orientation = ConfigurationUtils.isLandscape(config);

      if (MainActivity.isTablet()) {
         calendar_layout.setDownscaleFactor(is_landscape_orientation ? 0.60f : 0.90f);
         preview_layout.setDownscaleFactor(is_landscape_orientation ? 0.22f : 0.30f);
      }

      if (MainActivity.isPhoneDevice()) {
         content_layout.setOrientation(is_landscape_orientation ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
         content_layout.requestLayout();
      }
   }

   /**
    * Only the archive listeners are removed here; cancelDialog clears the frame listener itself.
    */
   private void stopArchivePreview()
   {
      archiveControl.removeArchiveTimelineListener(this.intervals_listener);
      archiveControl.removeArchiveDateTimeListener(this.archive_date_time_listener);
   }

    /**
     * Builds local midnight of the chosen day, where the zero-based month matches the
     * GregorianCalendar constructor, then scales the milliseconds by 1000.
     */
    private long getSelectedDate()
    {
        int year = years.getSelected();
        int month = months.getSelected();
        int day = days.getSelected();

        GregorianCalendar cal = new GregorianCalendar(year, month, day, 0, 0, 0);
              cal.set(GregorianCalendar.MILLISECOND, 0);

        // archive timestamps are kept in microseconds
        return cal.getTimeInMillis() * 1000;
    }

    /**
     * Either callback counts as the timeline having loaded.
     */
    private ArchiveListener.TimelineListener intervals_listener = new ArchiveListener.TimelineListener() {
        @Override
        public void onChangeIntervals(ArrayList<Interval> items) {
            timeline.setIntervals(items);
            loading_progress.timelineLoaded();
        }

        @Override
        public void onChangeRecords(Records items) {
            timeline.setRecords(items);
            loading_progress.timelineLoaded();
        }
    };

    /**
     * Only a date change moves the loading state forward; time updates just move the cursor and
     * the label.
     */
    private ArchiveListener.DateTimeListener archive_date_time_listener = new ArchiveListener.DateTimeListener() {
        @Override
        public void onChangeDate(long date) {
            String yyyyMMdd = CalendarUtils.getDateFromMicros(date);
            archive_date.setText(yyyyMMdd);
            loading_progress.dateLoaded();
        }

        @Override
        public void onChangeTime(long time) {
            timeline.setCursorAt(time);
            String hhmmss = CalendarUtils.getDurationString(time);
            archive_time.setText(hhmmss);
        }
    };

    /**
     * Shared by every seek from this dialog, so each reset or failure updates the current
     * LoadingProgress.
     */
    private JsonResponseHandler seek_archive_handler = new JsonResponseHandler()
    {
        @Override
        public void complete(Response response) {
            if (events_feature_not_supported) {
                archiveControl.timeline(null);
                archiveControl.state(null);
            }
        }

        @Override
        public void reset(Response response) {
            loading_progress.complete();
        }

        @Override
        public void failed(Response response) {
            loading_progress.seekFailed();
        }

    };

    /**
     * Day of month is set to 1 before the month or year changes, so a day such as 31 cannot roll
     * the calendar into the next month. The new maximum, for example 29 for February in a leap
     * year, then bounds the day wheel, and every change redraws all the wheels.
     */
    private WheelView.OnWheelChangedListener archive_calendar_change_listener = (wheel, oldValue, newValue) -> {

        if (wheel == months.getWheel() || wheel == years.getWheel()) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            if (wheel == months.getWheel())
                calendar.set(Calendar.MONTH, newValue);
            else if (wheel == years.getWheel())
                calendar.set(Calendar.YEAR, years.currentValue - years.scatterValue + newValue);

            int maxValue = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            days.setMaxValue(maxValue);
        }

        invalidateAllWheels();

    };

    /**
     * Seeks happen only once a scroll finishes, not on each step in between.
     */
    private WheelView.OnWheelScrollListener archive_calendar_scroll_listener = new WheelView.OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {

            // Each change from a time wheel seeks straight away without resetting the loading
            // state.
            if (wheel == hours || wheel == minutes || wheel == seconds) {
                archiveControl.seek(getSelectedDate(), getSelectedTime(), seek_archive_handler);
            }

            if (wheel == days.getWheel() || wheel == months.getWheel() || wheel == years.getWheel()) {

                // A date wheel seeks only when the chosen day differs from the archive's current
                // day, and it resets the loading state first so that Select stays disabled until
                // the new day loads.
                long currentLength = archiveControl.getCurrentTimeInMicros();
                String currentTime = CalendarUtils.getDateFromMicros(currentLength);
                String selectedTime = CalendarUtils.getDateFromMicros(getSelectedDate());

                if (!selectedTime.equals(currentTime)) {
                    loading_progress.runningChangeDate();
                    archiveControl.seek(getSelectedDate(), getSelectedTime(), seek_archive_handler);
                }
            }

        }

    };

}
