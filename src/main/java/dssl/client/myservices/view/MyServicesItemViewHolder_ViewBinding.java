/*
 * Connects MyServicesItemViewHolder's annotated fields to views found by id in a source view, and
 * unbind nulls them again. Each lookup uses ButterKnife's required-view helpers, so a layout
 * lacking any of these ids fails during construction.
 */
package dssl.client.myservices.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;
import dssl.client.ui.ThumbnailView2;

public class MyServicesItemViewHolder_ViewBinding implements Unbinder {
  private MyServicesItemViewHolder target;

  public MyServicesItemViewHolder_ViewBinding(MyServicesItemViewHolder target, View source) {
    this.target = target;

    target.healthIndicatorView = Utils.findRequiredView(source, R.id.health_indicator, "field 'healthIndicatorView'");
    // The thumbnail id comes from the dssl.client.beeline R class, and the lookup also checks that
    // the view is a ThumbnailView2.
    target.thumbnailView = Utils.findRequiredViewAsType(source, dssl.client.beeline.R.id.channel_thumbnail, "field 'thumbnailView'", ThumbnailView2.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
    target.tariffView = Utils.findRequiredViewAsType(source, R.id.tariff, "field 'tariffView'", TextView.class);
    target.archiveDepthView = Utils.findRequiredViewAsType(source, R.id.archive_depth, "field 'archiveDepthView'", TextView.class);
    target.priceView = Utils.findRequiredViewAsType(source, R.id.price, "field 'priceView'", TextView.class);
  }

  @Override
  public void unbind() {
    MyServicesItemViewHolder target = this.target;
    // unbind works only once: target is cleared before the fields, so a second call finds it null
    // and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.healthIndicatorView = null;
    target.thumbnailView = null;
    target.nameView = null;
    target.tariffView = null;
    target.archiveDepthView = null;
    target.priceView = null;
  }
}
