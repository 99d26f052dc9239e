/*
 * Shows messages as a swipe-to-refresh list fetched in pages of 20. initNetTask requests a page
 * from offset start with a DataAsyncHandler, and convertToBeanList parses a response string into
 * mBean and returns its item list, or null when the result is not a success. isDataGotSucc reads
 * that same mBean, so it only answers for the most recent conversion. On success the host
 * activity's result is set to OK; on a failed result the server tip is toasted on the UI thread.
 */
package com.peltevo.carpool.driver.frag;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.adapter.BasePageAdapter;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.MsgBean;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;

import java.util.List;

public class MsgListFrag extends BaseListFragment {
    private MsgBean mBean;

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        mTitleView.setTitle(R.string.msg_detail);
        mTitleView.setTitleBackVisibility(View.VISIBLE);
        // The listener sits on the whole title view, so a tap anywhere on the title closes the
        // host activity.
        mTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    protected List<? extends BaseBean> convertToBeanList(String result) {
        mBean = App.getInstance().getBeanFromJson(result, MsgBean.class);
        List<MsgBean.MsgItemBean> listResult;
        // mBean is kept in a field because isDataGotSucc reads it after this method returns.
        if (mBean.isResultSuccess()) {
            if (getActivity() != null) {
                // Whoever started the host activity receives RESULT_OK once it finishes. The null
                // check covers a fragment that is no longer attached.
                getActivity().setResult(Activity.RESULT_OK);
            }
            listResult = mBean.data;
        } else {
            // The Thread object is only used as a Runnable and is never started, so its body runs
            // on the UI thread. It toasts only when isResultFailed is true, so a result that is
            // neither success nor failed returns null without any message.
            if (getActivity() != null) getActivity().runOnUiThread(new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (mBean.isResultFailed()) {
                        CPDUtil.toastUser(mViewList.getContext(),
                                mBean.getShowTip(mViewList.getContext()));
                    }
                }
            });
            listResult = null;
        }
        return listResult;
    }

    @Override
    protected BasePageAdapter<MsgBean.MsgItemBean> initAdapter() {
        return new MsgListAdapter();
    }

    @Override
    protected boolean isSwipeRefreshLayoutEnabled() {
        return true;
    }

    @Override
    protected int getSizeInPage() {
        return 20;
    }

    @Override
    protected void initNetTask(int start) {
        // Sends the offset and the page size of 20, so the server returns one page at a time.
        NetAdapter.getMsgList(mViewList.getContext(), start, getSizeInPage(),
                new DataAsyncHandler());
    }

    @Override
    protected boolean isDataGotSucc() {
        return mBean.isResultSuccess();
    }

    @Override
    public RecyclerView.ItemDecoration getItemDecoration() {
        return null;
    }

    @Override
    public void notifyShouldReloadData() {
        super.notifyShouldReloadData();
        reloadWithUi();
    }

    public class MsgListAdapter extends BasePageAdapter<MsgBean.MsgItemBean> {

        @Override
        protected RecyclerView.ViewHolder initViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.msg_list_item_layout,
                    viewGroup, false);
            return new DataViewHolder(v);
        }

        @Override
        public void doBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof DataViewHolder) {
                DataViewHolder dataViewHolder = (DataViewHolder) viewHolder;
                Context context = mViewList.getContext();
                MsgBean.MsgItemBean itemBean = mItems.get(position);

                // Hides the date when it matches the previous row's date, which groups messages
                // under one header. Example: dates A, A, B show A at position 0, nothing at 1, and
                // B at 2. Position 0 always shows its date.
                if (position != 0
                        && itemBean.getShowDate(context).equals(
                                mItems.get(position - 1).getShowDate(context))) {
                    dataViewHolder.msg_date.setVisibility(View.GONE);
                } else {
                    // Both text and visibility are set again here because a recycled holder may
                    // still be GONE from an earlier row.
                    dataViewHolder.msg_date.setText(itemBean.getShowDate(context));
                    dataViewHolder.msg_date.setVisibility(View.VISIBLE);
                }

                // An unread message shows the badge; a read one hides it.
                if (itemBean.isRead()) {
                    dataViewHolder.msg_badge.setVisibility(View.GONE);
                } else {
                    dataViewHolder.msg_badge.setVisibility(View.VISIBLE);
                }

                dataViewHolder.msg_content.setText(itemBean.getShowContent());
            }
        }

        public class DataViewHolder extends RecyclerView.ViewHolder {
            @Bind(R.id.msg_date)
            public TextView msg_date;
            @Bind(R.id.msg_content)
            public TextView msg_content;
            @Bind(R.id.msg_badge)
            public View msg_badge;

            public DataViewHolder(View itemView) {
                super(itemView);
                // Fills the three @Bind fields through the matching ViewBinder, so they are null
                // until this call.
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
