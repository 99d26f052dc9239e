/*
 * Shows the items of one trip, identified by the udlid argument, as a list of rows. initViews
 * reads the id and sets up the title bar, and the base list fragment then calls initNetTask. The
 * response JSON comes back through convertToBeanList, and the parsed items feed TripDetailAdapter,
 * which fills each row's text fields. The last parsed bean is kept in a field, so both
 * isDataGotSucc and the failure toast read the same result.
 */
package com.peltevo.carpool.driver.frag;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import com.peltevo.carpool.driver.bean.TripHistoryBean;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;

import java.util.List;

public class TripDetailFrag extends BaseListFragment {

    private TripHistoryBean mTripHistoryBean;
    /**
     * Trip id taken from the fragment arguments. It stays null when the "udlid" key is absent, and
     * is then sent as is in the request.
     */
    private String mudlid;

    protected void initViews(View rootView){
        super.initViews(rootView);
        if (getArguments() != null && getArguments().containsKey("udlid")){
            mudlid = getArguments().getString("udlid");
        }
        mTitleView.setTitle("行程详情");
        mTitleView.setTitleBackVisibility(View.VISIBLE);
        mTitleView.setTitleBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    protected List<? extends BaseBean> convertToBeanList(String json) {
        mTripHistoryBean = App.getInstance().getBeanFromJson(json, TripHistoryBean.class);
        if (mTripHistoryBean.isResultSuccess()){
            return mTripHistoryBean.data;
        }else{
            // On a failed result, the Thread object is only handed to runOnUiThread as a Runnable
            // and is never started, so its run method shows the toast on the UI thread. Null is
            // returned instead of a list.
            if (getActivity() != null) getActivity().runOnUiThread(new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Reads the field when the runnable runs, so it tests whichever bean was
                    // parsed last rather than the one that failed here.
                    if (!mTripHistoryBean.isResultSuccess()) {
                        CPDUtil.toastUser(mViewList.getContext(),  mTripHistoryBean.getShowTip(mViewList.getContext()));
                    }
                }
            });
            return null;
        }
    }

    @Override
    protected BasePageAdapter initAdapter() {
        return new TripDetailAdapter();
    }

    @Override
    protected boolean isSwipeRefreshLayoutEnabled() {
        return true;
    }

    @Override
    protected int getSizeInPage() {
        // One response carries the whole detail, since initNetTask passes neither skip nor a size
        // to the request.
        return Integer.MAX_VALUE;
    }

    @Override
    protected void initNetTask(int skip) {
        CPDUtil.err("---------mudlid-----" + mudlid);
        NetAdapter.getTripDetail(mTitleView.getContext(), mudlid, new DataAsyncHandler());
    }

    @Override
    protected boolean isDataGotSucc() {
        return mTripHistoryBean.isResultSuccess();
    }

    public class TripDetailAdapter extends BasePageAdapter<TripHistoryBean.TripHistoryItemBean>{

        @Override
        protected RecyclerView.ViewHolder initViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.trip_detail_item_layout, parent, false);
            return new DataViewHolder(v);
        }

        @Override
        public void doBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DataViewHolder){
                DataViewHolder dataViewHolder = (DataViewHolder) holder;
                TripHistoryBean.TripHistoryItemBean bean = mItems.get(position);
                // getShowCount returns markup that Html.fromHtml renders into styled text; the
                // other fields are set as plain strings.
                dataViewHolder.mTextCount.setText(Html.fromHtml(bean.getShowCount()));
                dataViewHolder.mTextRoute.setText(bean.getShowRoute());
                dataViewHolder.mTextType.setText(bean.getShowType(dataViewHolder.mTextType.getContext()));
                dataViewHolder.mDisplayInfo.setText(bean.getDisplayInfo(mTitleView.getContext()));
                dataViewHolder.mPayStatus.setText(bean.getPayStatus());
            }
        }

        public class DataViewHolder extends RecyclerView.ViewHolder{

            @Bind(R.id.type)
            public TextView mTextType;
            @Bind(R.id.route)
            public TextView mTextRoute;
            @Bind(R.id.pay_status)
            public TextView mPayStatus;
            @Bind(R.id.display_info)
            public TextView mDisplayInfo;
            @Bind(R.id.passenger_count)
            public TextView mTextCount;

            public DataViewHolder(View itemView) {
                super(itemView);
                // Fills the five @Bind fields through the matching ViewBinder, and throws if the
                // inflated layout lacks any of those ids.
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
