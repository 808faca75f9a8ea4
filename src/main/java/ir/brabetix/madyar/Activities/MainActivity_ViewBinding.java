/*
 * Attaches the bannersRV RecyclerView of the inflated view to a MainActivity, and clears it again
 * on unbind.
 */
package ir.brabetix.madyar.Activities;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ir.brabetix.madyar.R;

/**
 * Binds bannersRV. unbind clears it.
 */
public class MainActivity_ViewBinding implements Unbinder {
  public MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.bannersRV = Utils.findRequiredViewAsType(source, R.id.bannersRV, "field 'bannersRV'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // target is cleared before the field, so a second unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bannersRV = null;
  }
}
