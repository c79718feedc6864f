/*
 * Fills MyServicesTitleViewHolder's title field with the required TextView found by id in a source
 * view, and unbind sets it back to null.
 */
package dssl.client.myservices.view;

import android.view.View;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MyServicesTitleViewHolder_ViewBinding implements Unbinder {
  private MyServicesTitleViewHolder target;

  public MyServicesTitleViewHolder_ViewBinding(MyServicesTitleViewHolder target, View source) {
    this.target = target;

    target.summaryItemTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'summaryItemTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    MyServicesTitleViewHolder target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.summaryItemTitle = null;
  }
}
