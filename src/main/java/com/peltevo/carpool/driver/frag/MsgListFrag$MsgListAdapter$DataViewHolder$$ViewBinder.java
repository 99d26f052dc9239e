/*
 * Binds the three views of a message row to the holder's fields by id, and nulls them again on
 * unbind. Each lookup is required, so a missing id makes bind fail with the field's name;
 * msg_badge stays a plain View and is not cast.
 */
package com.peltevo.carpool.driver.frag;

import android.view.View;

import butterknife.ButterKnife;

import com.peltevo.carpool.driver.R;

public class MsgListFrag$MsgListAdapter$DataViewHolder$$ViewBinder<T extends MsgListFrag.MsgListAdapter.DataViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.msg_date, "field 'msg_date'");
    target.msg_date = finder.castView(view, R.id.msg_date, "field 'msg_date'");
    view = finder.findRequiredView(source, R.id.msg_content, "field 'msg_content'");
    target.msg_content = finder.castView(view, R.id.msg_content, "field 'msg_content'");
    view = finder.findRequiredView(source, R.id.msg_badge, "field 'msg_badge'");
    target.msg_badge = view;
  }

  @Override public void unbind(T target) {
    target.msg_date = null;
    target.msg_content = null;
    target.msg_badge = null;
  }
}
