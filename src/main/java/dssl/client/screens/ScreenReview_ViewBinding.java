/*
 * Fills ScreenReview's three view fields by id from the given root view and clears them on unbind.
 * Each lookup is required, so a missing view or a view of another type fails at bind time.
 */
package dssl.client.screens;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;
import dssl.client.video.TemplateItemsPanel;
import dssl.client.widgets.DragDismissContainer;

public class ScreenReview_ViewBinding implements Unbinder {

  private ScreenReview target;

  public ScreenReview_ViewBinding(ScreenReview target, View source) {
    this.target = target;

    target.review_layout = Utils.findRequiredViewAsType(source, R.id.template_holder, "field 'review_layout'", FrameLayout.class);
    target.panel = Utils.findRequiredViewAsType(source, R.id.TemplatesPanelFrame, "field 'panel'", TemplateItemsPanel.class);
    target.dismissRoot = Utils.findRequiredViewAsType(source, R.id.dismiss_root, "field 'dismissRoot'", DragDismissContainer.class);
  }

  @Override
  public void unbind() {
    ScreenReview target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Target is cleared first, so a second unbind throws.
    this.target = null;

    target.review_layout = null;
    target.panel = null;
    target.dismissRoot = null;
  }
}
