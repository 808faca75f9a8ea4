/*
 * Connects NewsActivity's titleTV and searchET fields to their views and routes every finished
 * text edit in the search box to onSearch. unbind reverses all of it.
 */
package ir.brabetix.madyar.Activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ir.brabetix.madyar.R;

public class NewsActivity_ViewBinding implements Unbinder {
  public NewsActivity target;

  public View view7f090203;
  public TextWatcher view7f090203TextWatcher;

  public NewsActivity_ViewBinding(NewsActivity target, View source) {
    this.target = target;

    target.titleTV = Utils.findRequiredViewAsType(source, R.id.textView42, "field 'titleTV'", TextView.class);
    View view;
    // The required-view lookups throw if the layout lacks either id, so a layout change shows up
    // as soon as binding runs.
    view = Utils.findRequiredView(source, R.id.news_search_et, "field 'searchET' and method 'onSearch'");
    target.searchET = Utils.castView(view, R.id.news_search_et, "field 'searchET'", EditText.class);
    view7f090203 = view;
    view7f090203TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      // Only afterTextChanged forwards; the Editable is passed as the CharSequence that onSearch
      // expects.
      @Override
      public void afterTextChanged(Editable p0) {
        target.onSearch(Utils.castParam(p0, "afterTextChanged", 0, "onSearch", 0, CharSequence.class));
      }
    };
    ((TextView) view).addTextChangedListener(view7f090203TextWatcher);
  }

  @Override
  public void unbind() {
    NewsActivity target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTV = null;
    target.searchET = null;

    ((TextView) view7f090203).removeTextChangedListener(view7f090203TextWatcher);
    view7f090203TextWatcher = null;
    view7f090203 = null;
  }
}
