/*
 * Shows the passengers of a taken order as a vertical stack of rows and rebuilds the whole stack
 * on every change. setOrderInfoBean, clearData, notifyDataSetChanged and setCurrentOpenPosition
 * all end in setUpView. setUpView removes every child, inflates one row per entry of
 * mBean.takenorder, fills it through a DataViewHolder, and tells the listener whether the row
 * count changed. At most one row is expanded, and mCurrentOpenPosition tracks which. Clicks in a
 * row come back to onClick through the holder, which either toggles the expansion or forwards the
 * row's passenger entry and the whole bean to the listener.
 */
package com.peltevo.carpool.driver.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.bean.OrderInfoBean;
import com.peltevo.carpool.driver.util.SPUtil;

public class OrderTokenTopView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives both the refresh notice and the button clicks. It may be null, and every call site
     * checks for that first.
     */
    private OnTopViewChangeListener mOnTopViewChangeListener;
    /**
     * Index of the row whose bottom_layout is shown, or -1 when every row is collapsed. An index
     * with no matching row also leaves every row collapsed.
     */
    private int                     mCurrentOpenPosition = -1;
    //状态变换标志
    private int                     mLastChildCount      = -1;
    private OrderInfoBean           mBean;

    public OrderTokenTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCurrentOpenPosition(int position) {
        mCurrentOpenPosition = position;
        setUpView();
    }

    public int getCurrentOpenPosition() {
        return mCurrentOpenPosition;
    }

    /**
     * The open index is reset because it referred to the old passenger list.
     */
    public void setOrderInfoBean(OrderInfoBean bean) {
        mBean = bean;
        mCurrentOpenPosition = -1;
        setUpView();
    }

    /**
     * Unlike setOrderInfoBean, this keeps mCurrentOpenPosition, so a later bean may open the row
     * at the old index.
     */
    public void clearData() {
        mBean = null;
        setUpView();
    }

    public void notifyDataSetChanged() {
        mCurrentOpenPosition = -1;
        setUpView();
    }

    public void setUpView() {
        removeAllViews();
        // A null bean, a null list or an empty list all end with no rows.
        if (mBean == null || mBean.takenorder == null || mBean.takenorder.size() == 0) {
            if (mOnTopViewChangeListener != null) {
                // removeAllViews has just run, so getChildCount() is 0 and the listener always
                // receives false on this path.
                mOnTopViewChangeListener.onTopViewChanged((mLastChildCount != getChildCount() && getChildCount() != 0));
            }
            // Recording 0 makes the next non-empty build report true.
            mLastChildCount = 0;
            return;
        }
        Context context = getContext();
        OrderInfoBean.OrderPassengerInfoBean bean;
        View v;
        for (int i = 0; i < mBean.takenorder.size(); i++) {
            bean = mBean.takenorder.get(i);
            // Passing this with attachToRoot false gives the row LinearLayout layout params. The
            // row is attached only by addView at the end of the loop.
            v = LayoutInflater.from(context).inflate(R.layout.order_taken_passenger_item_layout, this, false);
            DataViewHolder dataViewHolder = new DataViewHolder(v);
            dataViewHolder.short_info.setText(bean.getShortInfo());
            dataViewHolder.passenger_info.setText(bean.getPassengerInfo());
            dataViewHolder.paystatus.setText(bean.getPayStatusStr());
            dataViewHolder.type.setText(bean.getTypeStr());
            dataViewHolder.addr_from.setText(bean.saddrname);
            dataViewHolder.addr_to.setText(bean.eaddrname);
            // The expanded row shows its bottom section with the btn_xiala2 arrow. Every other row
            // hides it and uses btn_xiala1.
            if (mCurrentOpenPosition == i) {
                dataViewHolder.bottom_layout.setVisibility(View.VISIBLE);
                dataViewHolder.short_info.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.btn_xiala2, 0, 0, 0);
            } else {
                dataViewHolder.bottom_layout.setVisibility(View.GONE);
                dataViewHolder.short_info.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.btn_xiala1, 0, 0, 0);
            }
            // The navigation button's container is hidden for entries without coordinates.
            if (bean.hasLatLng()) {
                dataViewHolder.btn_navi_root.setVisibility(View.VISIBLE);
            } else {
                dataViewHolder.btn_navi_root.setVisibility(View.GONE);
            }

            // Statuses 0 to 3 fall through to one branch, where the action is enabled only when
            // the driver state is at least 6. Status 4 enables it only at driver state exactly 7.
            // Statuses 5 and 7 show the finished mark instead of the action, and 6 hides both. Any
            // other status keeps the layout's defaults.
            switch (bean.status) {
                case 0:

                case 1:

                case 2:
                case 3:
                    //接
                    dataViewHolder.btn_action.setImageResource(R.drawable.icon_jie);
                    dataViewHolder.btn_action.setEnabled(App.getInstance().getDriverState() >= 6);
                    dataViewHolder.btn_finished.setVisibility(View.GONE);
                    dataViewHolder.btn_action.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    //到
                    dataViewHolder.btn_action.setImageResource(R.drawable.icon_da);
                    dataViewHolder.btn_action.setEnabled(App.getInstance().getDriverState() == 7);
                    dataViewHolder.btn_finished.setVisibility(View.GONE);
                    dataViewHolder.btn_action.setVisibility(View.VISIBLE);
                    break;
                case 5:
                case 7:
                    dataViewHolder.btn_action.setEnabled(false);
                    dataViewHolder.btn_finished.setVisibility(View.VISIBLE);
                    dataViewHolder.btn_action.setVisibility(View.GONE);
                    break;
                case 6:
                    dataViewHolder.btn_finished.setVisibility(View.GONE);
                    dataViewHolder.btn_action.setVisibility(View.GONE);
                    break;
            }

            // The row index is boxed into the tag, and onClick reads it back as the position. Each
            // button carries its passenger entry.
            dataViewHolder.top_layout.setTag(i);
            dataViewHolder.btn_call.setTag(bean);
            dataViewHolder.btn_action.setTag(bean);
            dataViewHolder.btn_navi.setTag(bean);
            // The call count is stored per order under "callcount" plus the order id. For order id
            // 123 the key is "callcount123", and a missing key reads as 0. A count of 0 or less
            // hides the badge, while 3 shows "3".
            int callCount = (int) SPUtil.getInstant(context).get("callcount" + bean.orderid, 0);
            if (callCount <= 0) {
                dataViewHolder.call_count.setVisibility(GONE);
            } else {
                dataViewHolder.call_count.setText(String.valueOf(callCount));
                dataViewHolder.call_count.setVisibility(VISIBLE);
            }
            addView(v);
        }
        if (mOnTopViewChangeListener != null) {
            // At least one row was added here, so the flag is true exactly when the count differs
            // from the last build. For example, going from 2 rows to 3 gives true, 3 again gives
            // false, and the first build after -1 gives true.
            mOnTopViewChangeListener.onTopViewChanged(!(mLastChildCount == getChildCount() || getChildCount() == 0));
        }
        mLastChildCount = getChildCount();
    }

    public void setOnTopViewChangeListener(OnTopViewChangeListener onTopViewChangeListener) {
        this.mOnTopViewChangeListener = onTopViewChangeListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_layout:
                // The Integer set as this tag in setUpView is unboxed here.
                int position = (int) v.getTag();
                // Tapping the open row closes it, and tapping another row opens that one instead.
                // For example, with row 1 open, tapping row 1 gives -1 and tapping row 0 gives 0.
                // Either way all rows are rebuilt.
                if (position == mCurrentOpenPosition) {
                    setCurrentOpenPosition(-1);
                } else {
                    setCurrentOpenPosition(position);
                }
                break;
            case R.id.btn_call:
                if (mOnTopViewChangeListener != null) {
                    // The tapped row's entry comes from the tag, and mBean is whatever bean is
                    // current at click time.
                    mOnTopViewChangeListener.onBtnCallClicked((OrderInfoBean.OrderPassengerInfoBean) v.getTag(), mBean);
                }
                break;
            case R.id.btn_action:
                if (mOnTopViewChangeListener != null) {
                    mOnTopViewChangeListener.onBtnActionClicked((OrderInfoBean.OrderPassengerInfoBean) v.getTag(), mBean);
                }
                break;
            case R.id.btn_navi:
                if (mOnTopViewChangeListener != null) {
                    mOnTopViewChangeListener.onBtnNaviClicked((OrderInfoBean.OrderPassengerInfoBean) v.getTag(), mBean);
                }
                break;
        }
    }

    /**
     * Used here outside any RecyclerView, only to hold one row's views. It is an inner class so
     * that it can register the enclosing view as the click listener.
     */
    public class DataViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.short_info)
        public TextView  short_info;
        @Bind(R.id.passenger_info)
        public TextView  passenger_info;
        @Bind(R.id.type)
        public TextView  type;
        @Bind(R.id.addr_from)
        public TextView  addr_from;
        @Bind(R.id.addr_to)
        public TextView  addr_to;
        @Bind(R.id.paystatus)
        public TextView  paystatus;
        @Bind(R.id.btn_call)
        public ImageView btn_call;
        @Bind(R.id.btn_action)
        public ImageView btn_action;
        @Bind(R.id.bottom_layout)
        public View      bottom_layout;
        @Bind(R.id.btn_finished)
        public View      btn_finished;
        @Bind(R.id.top_layout)
        public View      top_layout;
        @Bind(R.id.btn_navi)
        public TextView  btn_navi;
        @Bind(R.id.call_count)
        public TextView call_count;
        @Bind(R.id.btn_navi_root)
        public View btn_navi_root;

        public DataViewHolder(View v) {
            super(v);
            // The fields are null until this bind, so it has to run before the listeners are
            // attached below.
            ButterKnife.bind(this, v);
            top_layout.setOnClickListener(OrderTokenTopView.this);
            btn_call.setOnClickListener(OrderTokenTopView.this);
            btn_action.setOnClickListener(OrderTokenTopView.this);
            btn_navi.setOnClickListener(OrderTokenTopView.this);

        }


    }

    public interface OnTopViewChangeListener {
        /**
         * 乘客条目刷新后的回调
         *
         * @param show 条目数量有变化且不为0时为true
         */
        void onTopViewChanged(boolean show);

        /**
         * Gets the tapped row's passenger entry and the whole order bean. onBtnActionClicked and
         * onBtnNaviClicked get the same pair.
         */
        void onBtnCallClicked(OrderInfoBean.OrderPassengerInfoBean bean, OrderInfoBean mBean);

        void onBtnActionClicked(OrderInfoBean.OrderPassengerInfoBean bean, OrderInfoBean mBean);

        void onBtnNaviClicked(OrderInfoBean.OrderPassengerInfoBean bean, OrderInfoBean mBean);
    }
}
