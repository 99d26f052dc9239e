/*
 * Builds a title bar from a layout whose ids are each resolved through ThemeUtil.getRemoteId,
 * given a name, a resource type and a built-in id. The constructor inflates the layout, and
 * onFinishInflate then finds the child views and sets the bar's height. After that, setters fill
 * in text, drawables and click listeners. A text setter hides its view for empty text and shows it
 * otherwise. If setShowCoin(true) is called before the view is attached, it registers with
 * EventBus and updates the coin text from CoinEvent posts until it is detached.
 */
package com.peltevo.carpool.driver.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.util.EventBusUtil;
import com.peltevo.carpool.driver.util.ThemeUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 标题栏控件，
 * 调用示例：
 * titleView.setTitle("hahaha");
 * titleView.setTitleLocation("上海");
 * titleView.setTitleBackOnClickListener(listener);
 * ......
 */

public class TitleView extends LinearLayout {
    RelativeLayout mTitleViewRoot;
    ImageView mTitleBack;
    TextView mTitleName;
    TextView mTitleRight;
    TextView mTitleAddr;
    TextView mTitleScan;
    TextView mTitleCoin;
    TextView mTitleLeft;
    
    private boolean mShowCoin = false;
    
    public TitleView(Context context, AttributeSet attr) {
        super(context, attr);
        
        // The id returned by getRemoteId is the layout that is inflated, and inflating with root
        // this adds its views as children of this bar.
        int layoutId = ThemeUtil.getRemoteId(context, "activity_title", "layout", R.layout.activity_title);
        LayoutInflater.from(context).inflate(layoutId, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleViewRoot = (RelativeLayout) findViewById(ThemeUtil.getRemoteId(getContext(), "title_view_root", "id", R.id.title_view_root));
        mTitleBack = (ImageView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_back", "id", R.id.title_back)); 
        mTitleName = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_name", "id", R.id.title_name));
        mTitleRight = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_right", "id", R.id.title_right));
        mTitleAddr = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_location", "id", R.id.title_location));
        mTitleLeft = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_left", "id", R.id.title_left));
        mTitleScan = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_scan", "id", R.id.title_scan));
        mTitleCoin = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_coin", "id", R.id.title_coin));
        
        // The cast holds because title_view_root is a direct child of this LinearLayout. Its
        // height is forced to the title_height dimension.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mTitleViewRoot.getLayoutParams();
        param.height = getResources().getDimensionPixelSize(ThemeUtil.getRemoteId(getContext(), "title_height", "dimen", R.dimen.title_height));
        mTitleViewRoot.setLayoutParams(param);
    }
    
    public void setTitle(int resid) {
        setTitle(getResources().getString(resid));
    }

    public void setTitle(String title) {
        if (mTitleName != null) {
            mTitleName.setText(title);
        }
    }
    
    public void setTitleDrawable(int drawableid) {
        if (mTitleName != null) {
            mTitleName.setCompoundDrawablesWithIntrinsicBounds(drawableid, 0, 0, 0);
        }
    }
    
    public void setTitleBackVisibility(int visibility) {
        if (mTitleBack != null) {
            mTitleBack.setVisibility(visibility);
        }
    }
    
    public void setTitleRightText(String text) {
        if (mTitleRight != null) {
            // Both null and "" hide the right view.
            if (TextUtils.isEmpty(text)) {
                mTitleRight.setVisibility(View.GONE);
            } else {
                mTitleRight.setText(text);
                mTitleRight.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void setTitleRightDrawable(int drawableid) {
        if (mTitleRight != null) {
            // A drawable id of 0 or less clears the drawable and hides the view, which also hides
            // any text set by setTitleRightText, because both use mTitleRight.
            if (drawableid <= 0) {
                mTitleRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mTitleRight.setVisibility(View.GONE);
            } else {
                mTitleRight.setCompoundDrawablesWithIntrinsicBounds(drawableid, 0, 0, 0);
                mTitleRight.setVisibility(View.VISIBLE);
            }
        }
    }
    public void setTitleLocation(String addr) { 
        // For empty input the old text is cleared as well as hidden.
        if (TextUtils.isEmpty(addr)) {
            mTitleAddr.setText("");
            mTitleAddr.setVisibility(View.GONE);
        } else {
            mTitleAddr.setText(addr);
            mTitleAddr.setVisibility(View.VISIBLE);
        }
    }
    
    public void setTitleLocationOnClickListener(OnClickListener listener) {
        if (mTitleAddr != null) {
            mTitleAddr.setOnClickListener(listener);
        }
    }
    
    public void setTitleBackOnClickListener(OnClickListener listener) {
        if (mTitleBack != null) {
            mTitleBack.setOnClickListener(listener);
        }
    }
    
    public void setTitleRightOnClickListener(OnClickListener listener) {
        if (mTitleRight != null) {
            mTitleRight.setOnClickListener(listener);
        }
    }
    
    public void setStatusBarTopInsert(int topMargin) {
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mTitleViewRoot.getLayoutParams();
        // The height is recomputed from the base dimension on each call, so repeated calls do not
        // add up. For example, with a 144px base and topMargin 72 the height becomes 216, and
        // calling again with 72 still gives 216.
        param.height = getResources().getDimensionPixelSize(ThemeUtil.getRemoteId(getContext(), "title_height", "dimen", R.dimen.title_height)) + topMargin;
        mTitleViewRoot.setLayoutParams(param);
    }
    
    public void setTitleLeftText(String text) {
        if (mTitleLeft != null) {
            if (TextUtils.isEmpty(text)) {
                mTitleLeft.setVisibility(View.GONE);
            } else {
                mTitleLeft.setText(text);
                mTitleLeft.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void setTitleLeftOnClickListener(OnClickListener listener) {
        if (mTitleLeft != null) {
            mTitleLeft.setOnClickListener(listener);
        }
    }
    
    public void setTitleScanText(String text) {
        if (mTitleScan != null) {
            if (TextUtils.isEmpty(text)) {
                mTitleScan.setVisibility(View.GONE);
            } else {
                mTitleScan.setText(text);
                mTitleScan.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void setTitleCoinText(String text) {
        if (mTitleCoin != null) {
            if (TextUtils.isEmpty(text)) {
                mTitleCoin.setVisibility(View.GONE);
            } else {
                mTitleCoin.setText(text);
                mTitleCoin.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void setTitleScanOnClickListener(OnClickListener listener) {
        if (mTitleScan != null) {
            mTitleScan.setOnClickListener(listener);
        }
    }
    
    /**
     * onAttachedToWindow reads this flag only at attach time, so a change made while attached
     * takes effect on the next attach.
     */
    public void setShowCoin(boolean showCoin) {
        mShowCoin = showCoin;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mShowCoin){
            EventBus.getDefault().register(this);
        }
    }
    
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The unregister call runs whether or not the view registered on attach.
		EventBus.getDefault().unregister(this);
	}
    
    /**
     * Events arrive only while the view is registered. A coin number of -1 hides the coin view,
     * and any other number shows it, so 25 becomes "金币：25".
     */
    @Subscribe
    public void onHappenCoinEvent(EventBusUtil.CoinEvent coinEvent){
        if(coinEvent.getCoinNum()==-1){
            setTitleCoinText(null);
        }else{
            setTitleCoinText("金币："+coinEvent.getCoinNum());
        }
    }
}
