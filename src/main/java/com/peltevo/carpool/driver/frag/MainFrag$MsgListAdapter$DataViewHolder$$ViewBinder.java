/*
 * Binds a message-row holder's three views by id, casting the two text fields, and unbind sets all
 * three back to null.
 */
package com.peltevo.carpool.driver.frag;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltevo.carpool.driver.R;

/** <p/>自动生成，不要改</p> */
public class MainFrag$MsgListAdapter$DataViewHolder$$ViewBinder<T extends MainFrag.MsgListAdapter.DataViewHolder> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.msg_content, "field 'msg_content'");
        target.msg_content = finder.castView(view, R.id.msg_content, "field 'msg_content'");
        view = finder.findRequiredView(source, R.id.text_date, "field 'text_date'");
        target.text_date = finder.castView(view, R.id.text_date, "field 'text_date'");
        view = finder.findRequiredView(source, R.id.btn_close, "field 'btn_close'");
        // The close button is kept as a plain View, so it needs no cast.
        target.btn_close = view;
    }

    @Override
    public void unbind(T target) {
        target.msg_content = null;
        target.text_date = null;
        target.btn_close = null;
    }
}
