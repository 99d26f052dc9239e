/*
 * Base fragment for a swipe-to-refresh, pageable RecyclerView with an empty-state panel. initViews
 * wires the list, adapter, refresh widget and empty panel, then posts a delayed message that
 * starts the first load. Each load goes through requestData to the subclass's initNetTask, whose
 * callback is a DataAsyncHandler. The response is parsed off the main thread by GetBeanListTask
 * via convertToBeanList, then handed to onBeanListGot, which appends rows and decides paging and
 * empty state.
 */
package com.peltevo.carpool.driver.frag;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.WaitingTask;
import com.peltevo.carpool.driver.adapter.BasePageAdapter;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.view.DividerItemDecoration;
import com.peltevo.carpool.driver.view.TitleView;

import java.util.List;

import org.apache.http.Header;

public abstract class BaseListFragment extends BaseFrag implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Delay in milliseconds for the first automatic load; the message is queued on the main
	 * looper, so it runs only after initViews and onCreateView have returned.
	 */
	private static final long FIRST_INIT_DELAY = 50;
	private static final int MSG_REQUEST_DATA = 1;

	
	private TextView mEmptyTipImg;
	private View mEmptyTips;
	protected  RecyclerView mViewList;
	SwipeRefreshLayout mSwipeRefreshLayout;
	protected TitleView mTitleView;
	BasePageAdapter mAdapter;
	/**
	 * Starts the initial load: shows the spinner and requests from an offset equal to the
	 * adapter's item count, which is 0 when the list is null.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REQUEST_DATA:
				mSwipeRefreshLayout.setRefreshing(true);
				requestData((mAdapter.getItems() == null ? 0 :mAdapter.getItems().size()), false);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 子类重写这个方法来做他们自己的事情
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.list_normal, container, false);
		initViews(root);
		return root;
	}

	/**
	 * The refresh layout must be looked up before the delayed first-load message is posted,
	 * because that message's handler calls setRefreshing on it.
	 */
	protected void initViews(View root) {
		mTitleView = (TitleView) root.findViewById(R.id.title_view);
		mViewList = (RecyclerView) root.findViewById(R.id.recycler_view);
		mViewList.setLayoutManager(initLayoutManager());
		mAdapter = initAdapter();
		mAdapter.init(mViewList);
		mViewList.setItemAnimator(new DefaultItemAnimator());
		
		RecyclerView.ItemDecoration itemDecoration = getItemDecoration();
		if(itemDecoration != null){
			mViewList.addItemDecoration(itemDecoration);
		}
		
		mEmptyTips = root.findViewById(R.id.empty_propt);
		mEmptyTipImg = (TextView) root.findViewById(R.id.empty_propt_img);
		mEmptyTips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CPDUtil.isNetworkConnected(mViewList.getContext())) {
					CPDUtil.toastUser(mTitleView.getContext(), R.string.network_not_connection);
				} else {
					mSwipeRefreshLayout.setRefreshing(true);
					requestData(0, false);
				}
			}
		});
		// Requests the next page from the current item count; when the adapter reports no more
		// items it ends loading with false and sends no request.
		mAdapter.setPagingableListener(new BasePageAdapter.Pagingable() {
			@Override
			public void onLoadMoreItems() {
				if (mAdapter.hasMoreItems()) {
					requestData(mAdapter.getItems() == null ? 0 : mAdapter.getItems().size(), false);
				} else {
					mAdapter.onFinishLoading(false);
				}
			}
		});
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_widget);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setEnabled(isSwipeRefreshLayoutEnabled());
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refrsh_color1, R.color.swipe_refrsh_color2,
				R.color.swipe_refrsh_color3, R.color.swipe_refrsh_color4);

		mViewList.setAdapter(mAdapter);
		
		mHandler.sendEmptyMessageDelayed(MSG_REQUEST_DATA, FIRST_INIT_DELAY);
	}
	
	/**
	 * 返回 RecyclerView 的 ItemDecoration，默认为DividerItemDecoration
	 * 如果一并显示在 header view 前有冲突可重写并返回null
	 */
	public RecyclerView.ItemDecoration getItemDecoration(){
		return new DividerItemDecoration(mViewList.getContext(), LinearLayoutManager.VERTICAL);
	}

	protected abstract boolean isSwipeRefreshLayoutEnabled();

	protected abstract void initNetTask(int start);

	protected abstract int getSizeInPage();

	protected abstract BasePageAdapter initAdapter();


	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// Without a network the spinner is stopped here, because no response will arrive to stop
		// it.
		if (CPDUtil.isNetworkConnected(mViewList.getContext())) {
			reloadData();
		} else {
			CPDUtil.toastUser(mTitleView.getContext(), R.string.network_not_connection);
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}
	

	/**
	 * Clears existing rows first, so onBeanListGot appends the new first page to an empty list
	 * rather than to old data.
	 */
	public void reloadData(){
		if(mAdapter != null){
			mAdapter.clearData();
		}
		requestData(0, false);
	}
	
	public void reloadWithUi(){
		if(mViewList != null && mViewList.getContext() != null){
			if(CPDUtil.isNetworkConnected(mViewList.getContext())){
				mSwipeRefreshLayout.setRefreshing(true);
				reloadData();
			}else{
				CPDUtil.toastUser(mTitleView.getContext(), R.string.network_not_connection);
			}
		}
	}

	protected void requestData(int start, boolean showloading) {
		// The empty panel stays hidden while the request is pending.
		initNetTask(start);
		hideEmpty();
		if(showloading){
			WaitingTask.showWait(mViewList.getContext());
		}
	};

	public void showEmpty(){
		// Picks the empty image: no network, a successful request with no rows, or a generic
		// error; the base isDataGotSucc returns false, so without an override a connected device
		// always gets the error image.
		mViewList.setVisibility(View.GONE);
		if(!CPDUtil.isNetworkConnected(mViewList.getContext())){
			mEmptyTipImg.setBackgroundResource(R.drawable.loadwebview_error_no_net_bg);
		}else{
			if(isDataGotSucc()){
				//请求数据成功，但无数据返回
				mEmptyTipImg.setBackgroundResource(R.drawable.loadwebview_no_data_tv_bg);
			}else{
				mEmptyTipImg.setBackgroundResource(R.drawable.loadwebview_error_tv_bg);
			}
		}
		mEmptyTips.setVisibility(View.VISIBLE);
	}

	public void hideEmpty() {
		mViewList.setVisibility(View.VISIBLE);
		mEmptyTips.setVisibility(View.GONE);
	}

	@SuppressWarnings("rawtypes")
	protected RecyclerView.LayoutManager initLayoutManager() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(mViewList.getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		return layoutManager;
	}

	protected  boolean isDataGotSucc(){
		return false;
	}

	public class DataAsyncHandler extends AsyncStringHandler {

		/**
		 * Registering itself as current makes every earlier handler stale, so only the latest
		 * request's response reaches the list.
		 */
		public DataAsyncHandler() {
			mCurrentDataAsyncHandler = this;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
			// A failed request goes through the same parse path with an empty body, leaving
			// convertToBeanList to decide the result.
			if (mCurrentDataAsyncHandler == this) {
				new GetBeanListTask().execute("");
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			if (mCurrentDataAsyncHandler == this) {
				new GetBeanListTask().execute(content == null ? "" : content);
			}
		}
	}

	private DataAsyncHandler mCurrentDataAsyncHandler;

	/**
	 * Parses on a background thread and delivers the list on the main thread, where view updates
	 * are allowed.
	 */
	private class GetBeanListTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			return convertToBeanList(params[0].toString());
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			@SuppressWarnings("unchecked")
			List<BaseBean> listResult = result == null ? null : (List<BaseBean>) result;
			onBeanListGot(listResult);
		}
	}

	/**
	 * A null list ends loading with true and may show the empty panel. Otherwise rows are appended
	 * in place, and a page shorter than getSizeInPage ends loading with false; with a page size of
	 * 20, 15 rows pass false and 20 rows pass true.
	 */
	protected void onBeanListGot(List<BaseBean> listResult) {
		WaitingTask.closeDialog();
		mSwipeRefreshLayout.setRefreshing(false);
		hideEmpty();
		if (listResult == null) {
			mAdapter.onFinishLoading(true);
			checkShowEmpty(mAdapter);
		} else {
			List<BaseBean> items = mAdapter.getItems();
			if (items == null) {
				items = listResult;
			} else {
				items.addAll(listResult);
			}
			mAdapter.setItems(items);
			if (listResult.size() < getSizeInPage()) {
				mAdapter.onFinishLoading(false);
			} else {
				mAdapter.onFinishLoading(true);
			}
			checkShowEmpty(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the empty panel only when no rows remain after the update, covering a failed first
	 * load and a successful empty one.
	 */
	protected void checkShowEmpty(BasePageAdapter adapter) {
		List<BaseBean> items = adapter.getItems();
		if (items == null || items.size() == 0) {
			showEmpty();
		}
	}

	protected abstract List<? extends BaseBean> convertToBeanList(String json);



}
