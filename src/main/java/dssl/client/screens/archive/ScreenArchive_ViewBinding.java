/*
 * Finds the archive screen's views in the inflated layout, stores them in the screen's fields and
 * sends the clicks of its controls to the screen's methods. The constructor does all of the
 * binding at once. If a required view is missing or has another type, ButterKnife's lookup throws,
 * and the quoted field and method names appear in the message. Views that carry a listener are
 * also kept in this object's own fields, because unbind needs them after it has cleared the
 * screen's fields. unbind may be called once, after the constructor, and afterwards neither the
 * screen nor this object holds any view.
 */
package dssl.client.screens.archive;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dssl.client.R;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.widgets.DragDismissContainer;
import dssl.client.widgets.timeline.RangeSeekBar;
import dssl.client.widgets.timeline.TimelineView;

/**
 * Binds the archive screen's view fields by id and routes the clicks of its buttons to its
 * methods; unbind clears the fields and the click listeners.
 */
public class ScreenArchive_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as its already-cleared mark.
   */
  private ScreenArchive target;

  /**
   * One field for each view that has a click listener, whether or not the screen also holds that
   * view, so that unbind can detach every listener.
   */
  private View viewTogglePlayPause;
  private View viewButtonZoomIn;
  private View viewButtonZoomOut;
  private View viewButtonExportCancel;
  private View viewButtonExportCancelLandscape;
  private View viewButtonExportOk;
  private View viewButtonExportOkLandscape;
  private View viewBtnCalendar;
  private View viewTvDate;
  private View viewTvTime;
  private View viewBtnBackward;
  private View viewBtnForward;
  private View viewBtnNextRecord;
  private View viewBtnPrevRecord;

  public ScreenArchive_ViewBinding(final ScreenArchive target, View source) {
    this.target = target;

    View view;
    // The description string is used only in the exception message, when the id is missing or the
    // view has another type.
    target.archiveVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'archiveVideoView'", VideoView2.class);
    target.timeline = Utils.findRequiredViewAsType(source, R.id.timeline, "field 'timeline'", TimelineView.class);
    target.rangeSeekBar = Utils.findRequiredViewAsType(source, R.id.range_seek_bar, "field 'rangeSeekBar'", RangeSeekBar.class);
    target.speedControl = Utils.findRequiredViewAsType(source, R.id.seek_speed, "field 'speedControl'", SeekBar.class);
    // The lookup and the cast are separate steps because the same view is stored in a field and
    // also gets a listener; the listener goes on the uncast view.
    view = Utils.findRequiredView(source, R.id.toggle_play_pause, "field 'playPauseButton' and method 'onClick'");
    target.playPauseButton = Utils.castView(view, R.id.toggle_play_pause, "field 'playPauseButton'", CompoundButton.class);
    viewTogglePlayPause = view;
    // ButterKnife's debouncing listener drops a click that follows another one before the main
    // thread has run again, so a double tap calls onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    // The time label, the date label and the calendar button all open the same calendar.
    view = Utils.findRequiredView(source, R.id.tv_time, "field 'archiveTime' and method 'showCalendar'");
    target.archiveTime = Utils.castView(view, R.id.tv_time, "field 'archiveTime'", TextView.class);
    viewTvTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCalendar();
      }
    });
    target.archiveSpeedLabel = Utils.findRequiredViewAsType(source, R.id.tv_speed, "field 'archiveSpeedLabel'", TextView.class);
    target.controls = Utils.findRequiredViewAsType(source, R.id.controls, "field 'controls'", ViewGroup.class);
    target.playbackButtons = Utils.findRequiredViewAsType(source, R.id.playback_buttons, "field 'playbackButtons'", ViewGroup.class);
    target.videoShading = Utils.findRequiredViewAsType(source, R.id.video_shading, "field 'videoShading'", ViewGroup.class);
    target.bottomControls = Utils.findRequiredViewAsType(source, R.id.bottom_controls, "field 'bottomControls'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.btn_calendar, "field 'btnCalendar' and method 'showCalendar'");
    target.btnCalendar = Utils.castView(view, R.id.btn_calendar, "field 'btnCalendar'", ImageButton.class);
    viewBtnCalendar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCalendar();
      }
    });
    // These two buttons step by record; the backward and forward buttons further down step by
    // frame.
    view = Utils.findRequiredView(source, R.id.btn_prev_record, "field 'buttonPrevRecord' and method 'stepBackwardByRecord'");
    target.buttonPrevRecord = Utils.castView(view, R.id.btn_prev_record, "field 'buttonPrevRecord'", ImageButton.class);
    viewBtnPrevRecord = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stepBackwardByRecord();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next_record, "field 'buttonNextRecord' and method 'stepForwardByRecord'");
    target.buttonNextRecord = Utils.castView(view, R.id.btn_next_record, "field 'buttonNextRecord'", ImageButton.class);
    viewBtnNextRecord = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stepForwardByRecord();
      }
    });
    // The export button is only stored here and gets no listener.
    target.buttonExport = Utils.findRequiredViewAsType(source, R.id.button_export, "field 'buttonExport'", ImageButton.class);
    target.exportBottom = Utils.findRequiredViewAsType(source, R.id.export_bottom, "field 'exportBottom'", ViewGroup.class);
    target.exportBottomLandscape = Utils.findRequiredViewAsType(source, R.id.export_bottom_landscape, "field 'exportBottomLandscape'", ViewGroup.class);
    // Kept as a plain View, with no cast.
    target.dividerExportBottom = Utils.findRequiredView(source, R.id.divider_export_bottom, "field 'dividerExportBottom'");
    view = Utils.findRequiredView(source, R.id.tv_date, "field 'archiveDate' and method 'showCalendar'");
    target.archiveDate = Utils.castView(view, R.id.tv_date, "field 'archiveDate'", TextView.class);
    viewTvDate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCalendar();
      }
    });
    // Only the standalone layout holds the drag container; the screen checks the field for null.
    target.dismissRoot = Utils.findOptionalViewAsType(source, R.id.dismiss_root, "field 'dismissRoot'", DragDismissContainer.class);
    // From here on, the buttons are bound only for their clicks; the screen has no field for them.
    view = Utils.findRequiredView(source, R.id.button_zoom_in, "method 'zoomInTimeline'");
    viewButtonZoomIn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.zoomInTimeline();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_zoom_out, "method 'zoomOutTimeline'");
    viewButtonZoomOut = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.zoomOutTimeline();
      }
    });
    // The portrait and landscape export bars each have their own cancel and confirm buttons. Both
    // buttons of a pair call the same method.
    view = Utils.findRequiredView(source, R.id.button_export_cancel, "method 'onClickCancelExport'");
    viewButtonExportCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancelExport();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_export_cancel_landscape, "method 'onClickCancelExport'");
    viewButtonExportCancelLandscape = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancelExport();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_export_ok, "method 'onClickStartExport'");
    viewButtonExportOk = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStartExport();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_export_ok_landscape, "method 'onClickStartExport'");
    viewButtonExportOkLandscape = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStartExport();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_backward, "method 'stepBackwardByFrame'");
    viewBtnBackward = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stepBackwardByFrame();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_forward, "method 'stepForwardByFrame'");
    viewBtnForward = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stepForwardByFrame();
      }
    });
  }

  /**
   * Clears every bound field and click listener. A second call throws IllegalStateException.
   */
  @Override
  public void unbind() {
    // Read into a local before the field is nulled, so the rest of the method can still reach the
    // screen.
    ScreenArchive target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a repeated call fails at the check above and touches no views.
    this.target = null;

    target.archiveVideoView = null;
    target.timeline = null;
    target.rangeSeekBar = null;
    target.speedControl = null;
    target.playPauseButton = null;
    target.archiveTime = null;
    target.archiveSpeedLabel = null;
    target.controls = null;
    target.playbackButtons = null;
    target.videoShading = null;
    target.bottomControls = null;
    target.btnCalendar = null;
    target.buttonPrevRecord = null;
    target.buttonNextRecord = null;
    target.buttonExport = null;
    target.exportBottom = null;
    target.exportBottomLandscape = null;
    target.dividerExportBottom = null;
    target.archiveDate = null;
    // Already null when the layout had no drag container; setting it to null again changes
    // nothing.
    target.dismissRoot = null;

    // Each listener holds on to the screen it was created for. Without this, a view that outlives
    // the binding would still call the screen's methods after its fields are null.
    viewTogglePlayPause.setOnClickListener(null);
    viewTogglePlayPause = null;
    viewTvTime.setOnClickListener(null);
    viewTvTime = null;
    viewBtnCalendar.setOnClickListener(null);
    viewBtnCalendar = null;
    viewBtnPrevRecord.setOnClickListener(null);
    viewBtnPrevRecord = null;
    viewBtnNextRecord.setOnClickListener(null);
    viewBtnNextRecord = null;
    viewTvDate.setOnClickListener(null);
    viewTvDate = null;
    viewButtonZoomIn.setOnClickListener(null);
    viewButtonZoomIn = null;
    viewButtonZoomOut.setOnClickListener(null);
    viewButtonZoomOut = null;
    viewButtonExportCancel.setOnClickListener(null);
    viewButtonExportCancel = null;
    viewButtonExportCancelLandscape.setOnClickListener(null);
    viewButtonExportCancelLandscape = null;
    viewButtonExportOk.setOnClickListener(null);
    viewButtonExportOk = null;
    viewButtonExportOkLandscape.setOnClickListener(null);
    viewButtonExportOkLandscape = null;
    viewBtnBackward.setOnClickListener(null);
    viewBtnBackward = null;
    viewBtnForward.setOnClickListener(null);
    viewBtnForward = null;
  }
}
