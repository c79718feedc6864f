/*
 * Binds six views from the inflated layout to MyServicesView's fields and clears them on unbind.
 * Each lookup is required, so a missing id or wrong view type fails at bind time with the field
 * name in the message. unbind can run only once; a second call throws IllegalStateException.
 */
package dssl.client.myservices;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;

public class MyServicesView_ViewBinding implements Unbinder {
  private MyServicesView target;

  @UiThread
  public MyServicesView_ViewBinding(MyServicesView target, View source) {
    this.target = target;

    // Throws if the id is absent from source or the view is not a RecyclerView.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.services_content, "field 'recyclerView'", RecyclerView.class);
    target.topBarLayout = Utils.findRequiredView(source, R.id.top_bar, "field 'topBarLayout'");
    target.totalPrice = Utils.findRequiredViewAsType(source, R.id.total_price, "field 'totalPrice'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_indicator, "field 'progressBar'", ProgressBar.class);
    target.infoLayout = Utils.findRequiredViewAsType(source, R.id.info_layout, "field 'infoLayout'", ConstraintLayout.class);
    target.noServicesImageView = Utils.findRequiredViewAsType(source, R.id.myservices_plaque_icon, "field 'noServicesImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyServicesView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a repeated unbind hits the check above instead
    // of clearing fields again.
    this.target = null;

    target.recyclerView = null;
    target.topBarLayout = null;
    target.totalPrice = null;
    target.progressBar = null;
    target.infoLayout = null;
    target.noServicesImageView = null;
  }
}
