/*
 * Home screen that lists the driver's messages on top of the base list flow and drives a centre
 * work button and a rest button. Each load parses the response into mBean on the background
 * thread, then posts a message so button refresh, error toasts and choosing which messages to
 * speak run on the main thread. Button clicks send start-work, rest or hide-message requests,
 * whose success handlers refresh the buttons or reload the list. The driver state read from App
 * decides both which button is shown and which request a click sends.
 */
package com.peltevo.carpool.driver.frag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.peltevo.carpool.driver.ActivityMy;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.WaitingTask;
import com.peltevo.carpool.driver.adapter.BasePageAdapter;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.MsgBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.view.CenterAnimButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;

public class MainFrag extends BaseListFragment implements View.OnClickListener, CenterAnimButton.CenterBtnClickListener {


    CenterAnimButton mBtnCenter;
    View mBtnShoucheRoot;
    TextView mTextBtnCenter;

    /**
     * Shares the value 1 with the base's first-load message, but goes to this class's own handler,
     * so the two never meet.
     */
    private static final int MSG_MSG_GOT = 1;

    /**
     * Last parsed response; written on the background thread and read by the handler,
     * isDataGotSucc and the close-button click, which indexes its data list.
     */
    private MsgBean mBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.main_frag_layout, container, false);
        initViews(root);
        return root;
    }


    @Override
    protected void initViews(View root) {
        super.initViews(root);

        mTitleView.setTitle(R.string.app_name);
        mTitleView.setTitleBackVisibility(View.GONE);

        mBtnCenter = (CenterAnimButton) root.findViewById(R.id.btn_center);
        mBtnCenter.setCenterBtnClickListener(this);
        mBtnShoucheRoot = root.findViewById(R.id.btn_shouche_root);
        mBtnCenter.setOnClickListener(this);
        mBtnShoucheRoot.setOnClickListener(this);
        mTextBtnCenter = (TextView) root.findViewById(R.id.btn_center_text);
        root.findViewById(R.id.btn_my).setOnClickListener(this);

        updateBtnState();
    }

    @Override
    protected List<? extends BaseBean> convertToBeanList(String json) {
        // Returns null unless the response reports success, so a failed result takes the base's
        // failure path; the message is posted in both cases so the main thread can update buttons
        // and toast errors.
        List<MsgBean.MsgItemBean> listResult = null;
        mBean = App.getInstance().getBeanFromJson(json, MsgBean.class);
        if (mBean.isResultSuccess()) {
            listResult = mBean.data;
        }
        mHandler.sendEmptyMessage(MSG_MSG_GOT);
        return listResult;
    }

    @Override
    protected BasePageAdapter initAdapter() {
        return new MsgListAdapter();
    }

    @Override
    protected boolean isSwipeRefreshLayoutEnabled() {
        return true;
    }

    @Override
    protected int getSizeInPage() {
        // No page can reach this size, so every non-null result counts as the last page and
        // onFinishLoading gets false.
        return Integer.MAX_VALUE;
    }

    @Override
    protected void initNetTask(int start) {
        // The start offset is ignored; every load, paging included, sends the same fixed arguments
        // with a new DataAsyncHandler, which makes any pending earlier response stale.
        NetAdapter.getHomeMsgList(mViewList.getContext(), 0, 3, new DataAsyncHandler());
    }

    @Override
    protected boolean isDataGotSucc() {
        return mBean.isResultSuccess();
    }

    @Override
    protected void checkShowEmpty(BasePageAdapter adapter) {
        //不显示没有任务的提示框
    }


    /**
     * Hides the base class's handler field; the base's first-load message still goes to the base
     * handler.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_MSG_GOT:
                    updateBtnState();
                    if (mBean.isResultFailed()) {
                        CPDUtil.toastUser(mViewList.getContext(), mBean.getShowTip(mViewList.getContext()));
                    } else {
                        // update list data show and play voice
                        // judge voice :
                        //   isPlayOutType and today|yterday and   isRead == false
                        //   isRead 表明是否已经播报过了
                        ArrayList<MsgBean.MsgItemBean> msgToSpeak = new ArrayList<>();
                        // Picks messages to read aloud: play-out type, not yet read, and dated
                        // today or yesterday. Dates are compared as "MM-dd" strings against each
                        // item's getShowDate; yesterday comes from subtracting one day in
                        // milliseconds, so it rolls back across month and year ends.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());
                        String todayStr = CPDUtil.getTimeString(cal, "MM-dd");
                        cal.setTimeInMillis(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
                        String yestodayStr = CPDUtil.getTimeString(cal, "MM-dd");
                        if (mBean.data != null && mBean.data.size() > 0) {
                            for (MsgBean.MsgItemBean bean : mBean.data) {
                                String currentShowDate = bean.getShowDate(mViewList.getContext());
                                if (bean.isPlayOutType() &&
                                        (todayStr.equals(currentShowDate) || yestodayStr.equals(currentShowDate)) &&
                                        !bean.isRead()
                                        ) {
                                    msgToSpeak.add(bean);
                                }
                            }
                        }
                        // Only a non-empty batch is handed to the app's text-to-speech list.
                        if (msgToSpeak != null && msgToSpeak.size() > 0) {
                            App.getInstance().addTtsList(mViewList.getContext(), msgToSpeak);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public RecyclerView.ItemDecoration getItemDecoration() {
        return null;
    }

    public class MsgListAdapter extends BasePageAdapter<MsgBean.MsgItemBean> {

        @Override
        protected RecyclerView.ViewHolder initViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.main_frag_msg_list_item_layout, viewGroup, false);
            return new DataViewHolder(v);
        }

        public class DataViewHolder extends RecyclerView.ViewHolder {

            @Bind(R.id.msg_content)
            public TextView msg_content;

            @Bind(R.id.text_date)
            public TextView text_date;

            @Bind(R.id.btn_close)
            public View btn_close;

            public DataViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                // All close buttons share the fragment's onClick; binding stores each row's
                // position in its button tag so the click can find the message.
                btn_close.setOnClickListener(MainFrag.this);
            }
        }

        @Override
        public void doBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof DataViewHolder) {
                DataViewHolder dataViewHolder = (DataViewHolder) viewHolder;
                Context context = mViewList.getContext();
                MsgBean.MsgItemBean bean = mItems.get(position);
                dataViewHolder.msg_content.setText(bean.getShowContent());

                dataViewHolder.text_date.setText(bean.getShowTime(context));
                // The tag is the position at bind time; onClick uses it as an index into
                // mBean.data.
                dataViewHolder.btn_close.setTag(Integer.valueOf(position));
            }
        }


        @Override
        public int getItemCount() {
            return mItems == null ? 0 : mItems.size();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_my:
                Intent intent = new Intent();
                intent.setClass(v.getContext(), ActivityMy.class);
                v.getContext().startActivity(intent);
                break;
            case R.id.btn_shouche_root:
                // When the driver state is 2 a click only refreshes the buttons; in any other
                // state it sends the rest request.
                if (App.getInstance().getDriverState() == 2) {
                    updateBtnState();
                } else {
                    rest();
                }
                break;

            case R.id.btn_close:
                // A missing tag or out-of-range index throws inside the try and is only printed,
                // so no request is sent. On success the server's tip is toasted if present and the
                // list reloads with the spinner.
                int postion = 0;
                try {
                    postion = (Integer) v.getTag();
                    MsgBean.MsgItemBean msgBean = mBean.data.get(postion);
                    NetAdapter.hideMsg(mViewList.getContext(), msgBean.msgid, new AsyncStringHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String content) {
                            BaseBean bean = App.getInstance().getBeanFromJson(content, BaseBean.class);
                            if (bean.isResultSuccess()) {
                                if (!TextUtils.isEmpty(bean.tip)) {
                                    CPDUtil.toastUser(mViewList.getContext(), bean.tip);
                                }
                                reloadWithUi();
                            } else {
                                CPDUtil.toastUser(mViewList.getContext(), bean.getShowTip(mViewList.getContext()));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                            CPDUtil.toastUser(mViewList.getContext(), R.string.retry_network_connect);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    @Override
    public void onCenterBtnClicked(View v) {
        // In driver state 2 a click sends start-work; in any other state it only refreshes the
        // labels.
        if (App.getInstance().getDriverState() == 2) {
            startWork();
        } else {
            updateBtnState();
        }
    }

    private void updateBtnState() {
        // State 2 hides the rest button and shows the chuche label; any other state shows it with
        // the tingjianzhong label.
        if (App.getInstance().getDriverState() == 2) {
            mBtnShoucheRoot.setVisibility(View.INVISIBLE);
            mTextBtnCenter.setText(R.string.chuche);
        } else {
            mBtnShoucheRoot.setVisibility(View.VISIBLE);
            mTextBtnCenter.setText(R.string.tingjianzhong);
        }
    }

    @Override
    public void notifyShouldReloadData() {
        // Reloads from offset 0 with the spinner, or only toasts when offline.
        reloadWithUi();
    }

    private void startWork() {
        // Both callbacks close the waiting dialog; on success the buttons are redrawn from App's
        // driver state, which this method does not set itself.
        WaitingTask.showWait(mViewList.getContext());
        NetAdapter.startWork(mViewList.getContext(), new AsyncStringHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                WaitingTask.closeDialog();
                CPDUtil.toastUser(mViewList.getContext(), R.string.retry_network_connect);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                WaitingTask.closeDialog();
                BaseBean bean = App.getInstance().getBeanFromJson(content, BaseBean.class);
                if (bean.isResultSuccess()) {
                    updateBtnState();
                } else {
                    CPDUtil.toastUser(mViewList.getContext(), bean.getShowTip(mViewList.getContext()));
                }
            }
        });
    }

    private void rest() {
        // Same flow as startWork, but sends the rest request.
        WaitingTask.showWait(mViewList.getContext());
        NetAdapter.rest(mViewList.getContext(), new AsyncStringHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                WaitingTask.closeDialog();
                CPDUtil.toastUser(mViewList.getContext(), R.string.retry_network_connect);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                WaitingTask.closeDialog();
                BaseBean bean = App.getInstance().getBeanFromJson(content, BaseBean.class);
                if (bean.isResultSuccess()) {
                    updateBtnState();
                } else {
                    CPDUtil.toastUser(mViewList.getContext(), bean.getShowTip(mViewList.getContext()));
                }
            }
        });
    }
}
