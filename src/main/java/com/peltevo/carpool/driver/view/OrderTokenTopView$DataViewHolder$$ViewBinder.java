/*
 * Fills a DataViewHolder's view fields from a row view and clears them again. The holder's
 * constructor calls ButterKnife.bind, which runs bind with the row view as source. Each field is
 * looked up by id, and TextView and ImageView fields are cast to their declared type. unbind sets
 * the same fields back to null.
 */
package com.peltevo.carpool.driver.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltevo.carpool.driver.R;

/**
 * The type bound T lets one binder serve DataViewHolder and any subclass of it, since every
 * assignment writes only DataViewHolder's public fields.
 */
public class OrderTokenTopView$DataViewHolder$$ViewBinder<T extends OrderTokenTopView.DataViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is missing from source, so a row layout without
        // call_count stops the bind here. The quoted text names the field in that failure message.
        view = finder.findRequiredView(source, R.id.call_count, "field 'call_count'");
        target.call_count = finder.castView(view, R.id.call_count, "field 'call_count'");
        view = finder.findRequiredView(source, R.id.paystatus, "field 'paystatus'");
        target.paystatus = finder.castView(view, R.id.paystatus, "field 'paystatus'");
        view = finder.findRequiredView(source, R.id.top_layout, "field 'top_layout'");
        // top_layout, bottom_layout, btn_finished and btn_navi_root are declared as plain View, so
        // the found view is stored without a cast.
        target.top_layout = view;
        view = finder.findRequiredView(source, R.id.btn_navi, "field 'btn_navi'");
        target.btn_navi = finder.castView(view, R.id.btn_navi, "field 'btn_navi'");
        view = finder.findRequiredView(source, R.id.bottom_layout, "field 'bottom_layout'");
        target.bottom_layout = view;
        view = finder.findRequiredView(source, R.id.btn_action, "field 'btn_action'");
        target.btn_action = finder.castView(view, R.id.btn_action, "field 'btn_action'");
        view = finder.findRequiredView(source, R.id.btn_finished, "field 'btn_finished'");
        target.btn_finished = view;
        view = finder.findRequiredView(source, R.id.addr_from, "field 'addr_from'");
        target.addr_from = finder.castView(view, R.id.addr_from, "field 'addr_from'");
        view = finder.findRequiredView(source, R.id.short_info, "field 'short_info'");
        target.short_info = finder.castView(view, R.id.short_info, "field 'short_info'");
        view = finder.findRequiredView(source, R.id.passenger_info, "field 'passenger_info'");
        target.passenger_info = finder.castView(view, R.id.passenger_info, "field 'passenger_info'");
        view = finder.findRequiredView(source, R.id.type, "field 'type'");
        target.type = finder.castView(view, R.id.type, "field 'type'");
        view = finder.findRequiredView(source, R.id.btn_call, "field 'btn_call'");
        target.btn_call = finder.castView(view, R.id.btn_call, "field 'btn_call'");
        view = finder.findRequiredView(source, R.id.addr_to, "field 'addr_to'");
        target.addr_to = finder.castView(view, R.id.addr_to, "field 'addr_to'");
        view = finder.findRequiredView(source, R.id.btn_navi_root, "field 'btn_navi_root'");
        target.btn_navi_root = view;
    }

    @Override
    public void unbind(T target) {
        // Clears all 14 fields set in bind. After this, the holder's view references are null
        // until bind runs again.
        target.call_count = null;
        target.paystatus = null;
        target.top_layout = null;
        target.btn_navi = null;
        target.bottom_layout = null;
        target.btn_action = null;
        target.btn_finished = null;
        target.addr_from = null;
        target.short_info = null;
        target.passenger_info = null;
        target.type = null;
        target.btn_call = null;
        target.addr_to = null;
        target.btn_navi_root = null;
    }
}
