package com.peltevo.carpool.driver.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.peltevo.carpool.driver.view.PageAdapterLoadingView;

import java.util.List;

/**
 * Adapter for a paged list. After the items, while more pages may follow, it shows a loading row
 * (view type -1); binding that row asks the Pagingable for the next page, once until
 * onFinishLoading. A failed page leaves the row as "load more", which retries on a tap.
 */
public abstract class BasePageAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_FOOTER = -1;

	protected List<T> mItems;

	private boolean mHasMore = true;
	private boolean mLoading = false;
	private Pagingable mPagingable;
	private PageAdapterLoadingView mFooterView;

	public interface Pagingable {
		void onLoadMoreItems();
	}

	public void init(RecyclerView recyclerView) {
		recyclerView.setAdapter(this);
	}

	public List<T> getItems() {
		return mItems;
	}

	/**
	 * The caller notifies the change.
	 */
	public void setItems(List<T> items) {
		mItems = items;
	}

	/**
	 * Drops the items and starts paging over.
	 */
	public void clearData() {
		mItems = null;
		mHasMore = true;
		mLoading = false;
		notifyDataSetChanged();
	}

	public boolean hasMoreItems() {
		return mHasMore;
	}

	/**
	 * Ends a page load; more says whether further pages may follow.
	 */
	public void onFinishLoading(boolean more) {
		boolean changed = mHasMore != more;
		mHasMore = more;
		mLoading = false;
		if (mFooterView != null) {
			if (more) {
				mFooterView.loadMore();
			} else {
				mFooterView.loadFinished();
			}
		}
		// the loading row comes or goes with more
		if (changed) {
			notifyDataSetChanged();
		}
	}

	public void setPagingableListener(Pagingable pagingable) {
		mPagingable = pagingable;
	}

	protected abstract RecyclerView.ViewHolder initViewHolder(ViewGroup parent, int viewType);

	protected abstract void doBindViewHolder(RecyclerView.ViewHolder holder, int position);

	@Override
	public int getItemCount() {
		// no loading row under an empty list: the first page is requested by the list itself
		if (mItems == null || mItems.isEmpty()) {
			return 0;
		}
		return mItems.size() + (mHasMore ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		return (mItems != null && position < mItems.size()) ? TYPE_ITEM : TYPE_FOOTER;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_FOOTER) {
			final PageAdapterLoadingView footer = new PageAdapterLoadingView(parent.getContext());
			footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mHasMore && !mLoading) {
						requestMore(footer);
					}
				}
			});
			return new FooterViewHolder(footer);
		}
		return initViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof FooterViewHolder) {
			PageAdapterLoadingView footer = (PageAdapterLoadingView) holder.itemView;
			mFooterView = footer;
			if (mLoading) {
				footer.loading();
			} else if (mHasMore) {
				requestMore(footer);
			} else {
				footer.loadFinished();
			}
		} else {
			doBindViewHolder(holder, position);
		}
	}

	private void requestMore(PageAdapterLoadingView footer) {
		if (mPagingable == null) {
			footer.loadMore();
			return;
		}
		mLoading = true;
		footer.loading();
		// posted: the listener may change the adapter, which is not allowed while binding
		footer.post(new Runnable() {
			@Override
			public void run() {
				// skipped when clearData came in between
				if (mPagingable != null && mLoading) {
					mPagingable.onLoadMoreItems();
				}
			}
		});
	}

	private static class FooterViewHolder extends RecyclerView.ViewHolder {
		FooterViewHolder(View itemView) {
			super(itemView);
		}
	}
}
