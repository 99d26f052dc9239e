/*
 * Connects the five TextView fields of a trip-detail row holder to the views with the matching ids
 * inside that row, and clears them again on unbind.
 */
package com.peltevo.carpool.driver.frag;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltevo.carpool.driver.R;

public class TripDetailFrag$TripDetailAdapter$DataViewHolder$$ViewBinder<T extends TripDetailFrag.TripDetailAdapter.DataViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Looks up each id under source with findRequiredView, which fails with the quoted field name in
   * its message if the row layout lacks that id. It then casts the found view to the field's
   * TextView type before storing it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.type, "field 'mTextType'");
    target.mTextType = finder.castView(view, R.id.type, "field 'mTextType'");
    view = finder.findRequiredView(source, R.id.route, "field 'mTextRoute'");
    target.mTextRoute = finder.castView(view, R.id.route, "field 'mTextRoute'");
    view = finder.findRequiredView(source, R.id.pay_status, "field 'mPayStatus'");
    target.mPayStatus = finder.castView(view, R.id.pay_status, "field 'mPayStatus'");
    view = finder.findRequiredView(source, R.id.display_info, "field 'mDisplayInfo'");
    target.mDisplayInfo = finder.castView(view, R.id.display_info, "field 'mDisplayInfo'");
    view = finder.findRequiredView(source, R.id.passenger_count, "field 'mTextCount'");
    target.mTextCount = finder.castView(view, R.id.passenger_count, "field 'mTextCount'");
  }

  /**
   * Nulls every bound field so the holder drops its references to the row's views.
   */
  @Override public void unbind(T target) {
    target.mTextType = null;
    target.mTextRoute = null;
    target.mPayStatus = null;
    target.mDisplayInfo = null;
    target.mTextCount = null;
  }
}
