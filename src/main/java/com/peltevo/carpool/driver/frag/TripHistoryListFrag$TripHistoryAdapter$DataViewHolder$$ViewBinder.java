/*
 * Connects the four TextView fields and the root view of a trip-history row holder to the views
 * with matching ids in that row, and clears them again on unbind.
 */
package com.peltevo.carpool.driver.frag;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltevo.carpool.driver.R;

public class TripHistoryListFrag$TripHistoryAdapter$DataViewHolder$$ViewBinder<T extends TripHistoryListFrag.TripHistoryAdapter.DataViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each required lookup fails, naming the field, when the row layout lacks the id.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.type, "field 'mTextType'");
    target.mTextType = finder.castView(view, R.id.type, "field 'mTextType'");
    view = finder.findRequiredView(source, R.id.time, "field 'mTextTime'");
    target.mTextTime = finder.castView(view, R.id.time, "field 'mTextTime'");
    view = finder.findRequiredView(source, R.id.passenger_count, "field 'mTextCount'");
    target.mTextCount = finder.castView(view, R.id.passenger_count, "field 'mTextCount'");
    view = finder.findRequiredView(source, R.id.route, "field 'mTextRoute'");
    target.mTextRoute = finder.castView(view, R.id.route, "field 'mTextRoute'");
    // The root is stored as a plain View, so unlike the text fields it needs no cast.
    view = finder.findRequiredView(source, R.id.root, "field 'mItemRoot'");
    target.mItemRoot = view;
  }

  /**
   * Nulls every bound field so the holder stops referencing the row's views.
   */
  @Override public void unbind(T target) {
    target.mTextType = null;
    target.mTextTime = null;
    target.mTextCount = null;
    target.mTextRoute = null;
    target.mItemRoot = null;
  }
}
