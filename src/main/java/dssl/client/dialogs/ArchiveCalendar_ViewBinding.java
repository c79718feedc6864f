/*
 * Connects ArchiveCalendar's view fields to the inflated layout, which is how ButterKnife.bind
 * fills the fields annotated with @BindView. The constructor looks up each of the fourteen views
 * by id and casts it to the field's type. unbind later clears all of them, and it can be called
 * only once.
 */
package dssl.client.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;
import dssl.client.widgets.DownscaleLayout;
import dssl.client.widgets.WheelView;
import dssl.client.widgets.timeline.TimelineMini;

public class ArchiveCalendar_ViewBinding implements Unbinder {
  private ArchiveCalendar target;

  /**
   * Each lookup is required and typed, so the layout must contain every id with a matching view
   * class; the description string names the field in the error raised for a missing or wrong view.
   */
  public ArchiveCalendar_ViewBinding(ArchiveCalendar target, View source) {
    this.target = target;

    target.timeline = Utils.findRequiredViewAsType(source, R.id.ArchiveSmallTimeline, "field 'timeline'", TimelineMini.class);
    target.archive_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'archive_time'", TextView.class);
    target.archive_date = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'archive_date'", TextView.class);
    target.hours = Utils.findRequiredViewAsType(source, R.id.hour, "field 'hours'", WheelView.class);
    target.minutes = Utils.findRequiredViewAsType(source, R.id.min, "field 'minutes'", WheelView.class);
    target.seconds = Utils.findRequiredViewAsType(source, R.id.sec, "field 'seconds'", WheelView.class);
    target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", ImageView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.ConnectingProgress, "field 'progress'", ProgressBar.class);
    target.dayWheel = Utils.findRequiredViewAsType(source, R.id.day, "field 'dayWheel'", WheelView.class);
    target.monthWheel = Utils.findRequiredViewAsType(source, R.id.month, "field 'monthWheel'", WheelView.class);
    target.yearWheel = Utils.findRequiredViewAsType(source, R.id.year, "field 'yearWheel'", WheelView.class);
    target.calendar_layout = Utils.findRequiredViewAsType(source, R.id.ArchiveCalendarDialogLayout, "field 'calendar_layout'", DownscaleLayout.class);
    target.content_layout = Utils.findRequiredViewAsType(source, R.id.ArchiveCalendarLayout, "field 'content_layout'", LinearLayout.class);
    target.preview_layout = Utils.findRequiredViewAsType(source, R.id.ArchivePreview, "field 'preview_layout'", DownscaleLayout.class);
  }

  /**
   * Drops the target first, so a second call finds it null and throws IllegalStateException
   * instead of clearing fields again.
   */
  @Override
  public void unbind() {
    ArchiveCalendar target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timeline = null;
    target.archive_time = null;
    target.archive_date = null;
    target.hours = null;
    target.minutes = null;
    target.seconds = null;
    target.preview = null;
    target.progress = null;
    target.dayWheel = null;
    target.monthWheel = null;
    target.yearWheel = null;
    target.calendar_layout = null;
    target.content_layout = null;
    target.preview_layout = null;
  }
}
