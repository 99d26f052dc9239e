/*
 * Shows a row with a spinner and a text that switches between loading, load more, hidden and
 * no-more states. The constructor builds the row once. Each state method then sets the spinner's
 * visibility and the text and calls invalidate.
 */
package com.peltevo.carpool.driver.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;

public class PageAdapterLoadingView extends LinearLayout {
    public ProgressBar mProgressBar;
    public TextView mTextView;

    public PageAdapterLoadingView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the layout root's own params. The params given to
        // addView below replace them, using App's mScreenWidth as the width and wrap_content as
        // the height.
        View view = inflater.inflate(R.layout.page_adapter_loading, null);
        mProgressBar = (ProgressBar) view
                .findViewById(R.id.page_adapter_loading_progress);
        mTextView = (TextView) view
                .findViewById(R.id.page_adapter_loading_text);
        addView(view, new LinearLayout.LayoutParams(App.getInstance()
                .mScreenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 显示加载状态
     */
    public void loading() {
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setText(R.string.page_adapter_loading_text);
        invalidate();
    }

    /**
     * 显示加载更多
     */
    public void loadMore() {
        // Only the loading state shows the spinner, and every other state hides it.
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText(R.string.page_adapter_loading_text_more);
        invalidate();
    }

    /**
     * 隐藏
     */
    public void hide() {
        // The row stays attached to its parent and only shows no spinner and an empty text.
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText("");
        invalidate();
    }

    /**
     * 显示到底了
     */
    public void loadFinished() {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText(R.string.page_adapter_loading_text_no_more);
        invalidate();
    }
}
