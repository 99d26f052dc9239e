/*
 * Looks up each of the five text views of a passenger row (type, pay status, passenger info, start
 * and end address) as a required view and casts it to its field's type. A missing id makes bind
 * fail with the field's name in the message.
 */
package com.peltevo.carpool.driver.frag;

import android.view.View;

import butterknife.ButterKnife;

import com.peltevo.carpool.driver.R;

public class OrderTakingFrag$OrderTakingPassengerAdapter$DataViewHolder$$ViewBinder<T extends OrderTakingFrag.OrderTakingPassengerAdapter.DataViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.type, "field 'type'");
    target.type = finder.castView(view, R.id.type, "field 'type'");
    view = finder.findRequiredView(source, R.id.paystatus, "field 'paystatus'");
    target.paystatus = finder.castView(view, R.id.paystatus, "field 'paystatus'");
    view = finder.findRequiredView(source, R.id.passenger_info, "field 'passenger_info'");
    target.passenger_info = finder.castView(view, R.id.passenger_info, "field 'passenger_info'");
    view = finder.findRequiredView(source, R.id.addr_from, "field 'addr_from'");
    target.addr_from = finder.castView(view, R.id.addr_from, "field 'addr_from'");
    view = finder.findRequiredView(source, R.id.addr_to, "field 'addr_to'");
    target.addr_to = finder.castView(view, R.id.addr_to, "field 'addr_to'");
  }

  /**
   * Nulls every bound field, so the holder no longer refers to the row's views after unbind.
   */
  @Override public void unbind(T target) {
    target.type = null;
    target.paystatus = null;
    target.passenger_info = null;
    target.addr_from = null;
    target.addr_to = null;
  }
}
