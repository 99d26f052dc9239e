/*
 * Shows order info as a swipe-to-refresh list of passengers, with a countdown fed by
 * getLeftTimeBeforeInvalide and a center button that calls takeorder. A single request fetches
 * everything. convertToBeanList parses the response into mBean and posts MSG_DATA_GOT_SUCC to
 * mHandler whatever the outcome. The handler starts the countdown, then either toasts the failure
 * tip or, if the result succeeded, the driver state is above 4 and the host is an
 * OrderTakenActivity, hides this fragment and reloads the activity. The center button applies the
 * same hide-and-reload rule after a successful takeorder.
 */
package com.peltevo.carpool.driver.frag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.OrderTakenActivity;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.WaitingTask;
import com.peltevo.carpool.driver.adapter.BasePageAdapter;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.OrderInfoBean;
import com.peltevo.carpool.driver.bean.OrderInfoBean.OrderPassengerInfoBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.view.CenterAnimButton;
import com.peltevo.carpool.driver.view.CountdownView;

import java.util.List;

import org.apache.http.Header;

public class OrderTakingFrag extends BaseListFragment implements View.OnClickListener {
    private CountdownView mCountdownView;
    private CenterAnimButton mCenterAnimButton;

    private static final int MSG_DATA_GOT_SUCC = 1;

    /**
     * The no-argument Handler runs handleMessage on the looper of the thread that builds the
     * fragment. That is how work posted from convertToBeanList reaches the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DATA_GOT_SUCC:
                    // Runs on both success and failure, so the countdown restarts from mBean's
                    // current value after every load.
                    mCountdownView.start(mBean.getLeftTimeBeforeInvalide());
                    if (mBean.isResultFailed()) {
                        CPDUtil.toastUser(mViewList.getContext(),
                                mBean.getShowTip(mViewList.getContext()));
                    } else if (mBean.isResultSuccess()
                            && App.getInstance().getDriverState() > 4
                            && getActivity() instanceof OrderTakenActivity) {
                        ((OrderTakenActivity) getActivity()).hideOrderTakingFrag();
                        ((OrderTakenActivity) getActivity()).reloadWithUi();
                    }
                    break;
            }
        }
    };

    private OrderInfoBean mBean;
    /**
     * Read only in initViews, so setType has to be called before the view is created. Any value
     * other than TYPE_IN_ACTIVITY hides the title and the top tip.
     */
    private int mType = TYPE_IN_ACTIVITY;
    public static final int TYPE_IN_ACTIVITY = 1;
    public static final int TYPE_IN_ORDER_TOKEN = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.order_taking_frag, container, false);
        // Inflates order_taking_frag and calls initViews directly, so this fragment supplies its
        // own layout.
        initViews(root);

        return root;
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        if (mType == TYPE_IN_ACTIVITY) {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleView.setTitle(R.string.app_name);
        } else {
            mTitleView.setVisibility(View.GONE);
            root.findViewById(R.id.top_tip).setVisibility(View.GONE);
        }
        mCountdownView = (CountdownView) root.findViewById(R.id.timecount_countview);
        mCenterAnimButton = (CenterAnimButton) root.findViewById(R.id.btn_center);
        mCenterAnimButton.setCenterBtnClickListener(new CenterAnimButton.CenterBtnClickListener() {
            @Override
            public void onCenterBtnClicked(View centerView) {
                // Does nothing until a load has filled mBean, because the request needs
                // mBean.udlid.
                if (mBean == null) {
                    return;
                }
                // Opens a wait dialog. Both onSuccess and onFailure close it before doing anything
                // else.
                WaitingTask.showWait(centerView.getContext());
                NetAdapter.takeorder(centerView.getContext(), mBean.udlid,
                        new AsyncStringHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                    String responseString) {
                                WaitingTask.closeDialog();
                                BaseBean bean = App.getInstance().getBeanFromJson(responseString,
                                        BaseBean.class);
                                if (bean.isResultSuccess()) {
                                    // A successful response shows its tip only when the tip is
                                    // non-empty.
                                    if (!TextUtils.isEmpty(bean.tip)) {
                                        CPDUtil.toastUser(mViewList.getContext(),
                                                bean.tip);
                                    }
                                    if (getActivity() != null
                                            && getActivity() instanceof OrderTakenActivity
                                            && App.getInstance()
                                                    .getDriverState() > 4) {
                                        ((OrderTakenActivity) getActivity())
                                                .hideOrderTakingFrag();
                                        ((OrderTakenActivity) getActivity()).reloadWithUi();
                                    }
                                } else {
                                    CPDUtil.toastUser(mViewList.getContext(),
                                            bean.getShowTip(mViewList.getContext()));
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                    String responseString,
                                    Throwable throwable) {
                                WaitingTask.closeDialog();
                                CPDUtil.toastUser(mViewList.getContext(),
                                        R.string.retry_network_connect);
                            }

                        });
            }
        });
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    protected List<? extends BaseBean> convertToBeanList(String result) {
        mBean = App.getInstance().getBeanFromJson(result, OrderInfoBean.class);

        List<OrderPassengerInfoBean> listResult;
        if (mBean.isResultSuccess()) {
            // Runs before the message is posted, so it has finished by the time the handler calls
            // getLeftTimeBeforeInvalide. It is skipped on failure.
            mBean.initlocalInvalideTime();
            mHandler.sendEmptyMessage(MSG_DATA_GOT_SUCC);//咱们在这里处理状态
            listResult = mBean.neworder;
        } else {
            mHandler.sendEmptyMessage(MSG_DATA_GOT_SUCC);
            // Returning null sends onBeanListGot down its empty branch.
            listResult = null;
        }
        return listResult;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mCountdownView is null before the view exists and mBean is null before the first load.
        // Either case skips the restart.
        if (mCountdownView != null && mBean != null) {
            mCountdownView.start(mBean.getLeftTimeBeforeInvalide());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCountdownView != null) {
            // Stops the countdown while the fragment is paused; onResume restarts it from the
            // remaining time.
            mCountdownView.stop();
        }
    }

    @Override
    protected BasePageAdapter<OrderPassengerInfoBean> initAdapter() {
        return new OrderTakingPassengerAdapter();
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
        // start and the page size are not sent. One request returns the whole list.
        NetAdapter.getValideOrderInfo(mViewList.getContext(), new DataAsyncHandler());
    }

    @Override
    protected boolean isDataGotSucc() {
        // Reads mBean from the latest convertToBeanList, so it is only meaningful after a response
        // has been converted.
        return mBean.isResultSuccess();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void notifyShouldReloadData() {
        super.notifyShouldReloadData();
        reloadWithUi();
    }

    @Override
    protected void onBeanListGot(List<BaseBean> listResult) {
        // Closes any wait dialog, stops the refresh spinner and hides the empty view before
        // choosing a branch.
        WaitingTask.closeDialog();
        mSwipeRefreshLayout.setRefreshing(false);
        hideEmpty();
        if (listResult == null) {
            // With a null list the adapter keeps its current items and is only told loading has
            // finished.
            mAdapter.onFinishLoading(true);
            checkShowEmpty(mAdapter);
        } else {
            mAdapter.setItems(listResult);
            // The 20-item page size decides the flag. Example: 7 passengers gives
            // onFinishLoading(false), while 20 or more gives true.
            if (listResult.size() < getSizeInPage()) {
                mAdapter.onFinishLoading(false);
            } else {
                mAdapter.onFinishLoading(true);
            }
            checkShowEmpty(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    public class OrderTakingPassengerAdapter extends BasePageAdapter<OrderPassengerInfoBean> {
        @Override
        protected RecyclerView.ViewHolder initViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            // A viewType of -1 gets the bottom hide layout; every other type gets a passenger row.
            if (viewType == -1) {
                View v = LayoutInflater.from(getActivity()).inflate(
                        R.layout.order_layout_bottom_hide_view, viewGroup, false);
                holder = new HideViewHolder(v);
            } else {//here, if typeview==typedate, just show.
                View v = LayoutInflater.from(getActivity()).inflate(
                        R.layout.order_taking_passenger_item_layout, viewGroup, false);
                holder = new DataViewHolder(v);
            }

            return holder;
        }

        @Override
        public void doBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Only passenger rows are bound. The hide row keeps its inflated layout.
            if (viewHolder instanceof DataViewHolder) {
                DataViewHolder dataViewHolder = (DataViewHolder) viewHolder;
                OrderPassengerInfoBean itemBean = mItems.get(position);

                dataViewHolder.passenger_info.setText(itemBean.getPassengerInfo());
                dataViewHolder.paystatus.setText(itemBean.getPayStatusStr());
                dataViewHolder.type.setText(itemBean.getTypeStr());

                dataViewHolder.addr_from.setText(itemBean.saddrname);
                dataViewHolder.addr_to.setText(itemBean.eaddrname);
            }
        }

        @Override
        public int getItemCount() {
            // Adds one row beyond the items for the trailing hide view, and gives 0 when mItems is
            // null. Example: 3 passengers give 4 rows.
            return mItems == null ? 0 : (mItems.size() + 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Passes straight to initViewHolder, so the viewType check above decides every holder
            // this adapter creates.
            return initViewHolder(viewGroup, viewType);
        }

        public class HideViewHolder extends RecyclerView.ViewHolder {
            public HideViewHolder(View view) {
                super(view);
            }
        }

        public class DataViewHolder extends RecyclerView.ViewHolder {
            @Bind(R.id.type)
            public TextView type;
            @Bind(R.id.paystatus)
            public TextView paystatus;
            @Bind(R.id.passenger_info)
            public TextView passenger_info;
            @Bind(R.id.addr_from)
            public TextView addr_from;
            @Bind(R.id.addr_to)
            public TextView addr_to;

            public DataViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
