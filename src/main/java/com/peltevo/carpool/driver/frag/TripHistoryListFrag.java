/*
 * Lists past trips in pages of 20 and opens the detail screen for a tapped trip. initNetTask asks
 * for the page starting at skip, and convertToBeanList either parses the response into the items
 * the adapter shows or toasts the server's tip on failure. Each row carries its trip's udlid as a
 * tag on its root view. A tap reads that tag and starts ActivityForFragmentNormal with
 * TripDetailFrag named in the extras, and TripDetailFrag reads the same udlid argument.
 */
package com.peltevo.carpool.driver.frag;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.peltevo.carpool.driver.ActivityForFragmentNormal;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.adapter.BasePageAdapter;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.TripHistoryBean;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;

import java.util.List;

public class TripHistoryListFrag extends BaseListFragment {

    private TripHistoryBean mTripHistoryBean;

    protected void initViews(View rootView){
        super.initViews(rootView);
        mTitleView.setTitle(R.string.my_xingcheng);
        mTitleView.setTitleBackVisibility(View.VISIBLE);
        // The listener goes on the whole title view rather than on its back button, so a tap
        // anywhere on the title finishes the activity.
        mTitleView.setOnClickListener(new View.OnClickListener() {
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
            // Posts the toast to the UI thread. The Thread is never started and serves only as a
            // Runnable, and null is returned in place of a list.
            if (getActivity() != null) getActivity().runOnUiThread(new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Unlike the detail screen, this tests isResultFailed. It reads the field at
                    // run time, so the toast follows the most recently parsed bean.
                    if (mTripHistoryBean.isResultFailed()) {
                        CPDUtil.toastUser(mViewList.getContext(),  mTripHistoryBean.getShowTip(mViewList.getContext()));
                    }
                }
            });
            return null;
        }
    }

    @Override
    protected BasePageAdapter initAdapter() {
        return new TripHistoryAdapter();
    }

    @Override
    protected boolean isSwipeRefreshLayoutEnabled() {
        return true;
    }

    @Override
    protected int getSizeInPage() {
        // Page size sent with each request; initNetTask forwards it together with the skip offset
        // from the base list fragment.
        return 20;
    }

    @Override
    protected void initNetTask(int skip) {
        NetAdapter.getTripHistories(mViewList.getContext(), skip, getSizeInPage(), new DataAsyncHandler());
    }

    @Override
    protected boolean isDataGotSucc() {
        return mTripHistoryBean.isResultSuccess();
    }

    public class TripHistoryAdapter extends BasePageAdapter<TripHistoryBean.TripHistoryItemBean>{

        @Override
        protected RecyclerView.ViewHolder initViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.trip_history_item_layout, parent, false);
            return new DataViewHolder(v);
        }

        @Override
        public void doBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DataViewHolder){
                DataViewHolder dataViewHolder = (DataViewHolder) holder;
                TripHistoryBean.TripHistoryItemBean bean = mItems.get(position);
                dataViewHolder.mTextCount.setText(Html.fromHtml(bean.getShowCount()));
                dataViewHolder.mTextRoute.setText(bean.getShowRoute());
                dataViewHolder.mTextTime.setText(bean.getShowTime());
                dataViewHolder.mTextType.setText(bean.getShowType(dataViewHolder.mTextType.getContext()));
                // The tag carries the trip id to the click listener. Rebinding a recycled holder
                // replaces the tag, so a tap opens the trip the row now shows.
                dataViewHolder.mItemRoot.setTag(bean.udlid);
            }
        }

        public class DataViewHolder extends RecyclerView.ViewHolder{

            @Bind(R.id.type)
            public TextView mTextType;
            @Bind(R.id.time)
            public TextView mTextTime;
            @Bind(R.id.passenger_count)
            public TextView mTextCount;
            @Bind(R.id.route)
            public TextView mTextRoute;
            @Bind(R.id.root)
            public View mItemRoot;

            public DataViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                // Registered once per holder; it reads the tag at click time instead of capturing
                // a bean.
                mItemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null or non-String tag, such as a trip with no udlid, leads to no
                        // navigation.
                        if (view.getTag() != null && view.getTag() instanceof String) {
                            Intent intent = new Intent();
                            intent.setClass(view.getContext(), ActivityForFragmentNormal.class);
                            // "frag" names the fragment class to host, and "udlid" is the key
                            // TripDetailFrag.initViews reads its trip id from.
                            intent.putExtra("frag", "com.peltevo.carpool.driver.frag.TripDetailFrag");
                            intent.putExtra("ext_theme", "main");
                            intent.putExtra("udlid", (String) view.getTag());
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }
}
