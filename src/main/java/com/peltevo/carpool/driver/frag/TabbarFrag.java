/*
 * Builds a tab bar of five cells from fixed id and title arrays, and lets callers mark one cell as
 * selected and show or hide a text badge on any cell. Each operation finds a cell through
 * getCellViewByIdx, which returns null for an index outside 0..4. The selection and title setters
 * skip a null cell. Badges are BadgeView children added to the cell itself, and they are found
 * again by scanning its children.
 */
package com.peltevo.carpool.driver.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.view.BadgeView;

public class TabbarFrag extends Fragment {
    public final int[] cellids  = { R.id.tabbar_cell1, R.id.tabbar_cell2, R.id.tabbar_cell3, R.id.tabbar_cell4, R.id.tabbar_cell5 };
    public final int[] cellTitles = { R.string.tabbar_title1,R.string.tabbar_title2, R.string.tabbar_title3, R.string.tabbar_title4, R.string.tabbar_title5 };
    public final int[] cellImgReses = new int[]{};
    /**
     * Sized from cellids, so all three index loops cover exactly five cells.
     */
    public View[] cellViews = new View[cellids.length];
    /**
     * Set by every setCellViewByIdx call, including one with an invalid index. After onCreateView
     * it holds 4, the last cell it set up.
     */
    protected int currentIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbar_layout, container, false);
        for (int i = 0; i < cellids.length; i++) {
            cellViews[i] = (View) view.findViewById(cellids[i]);
        }
        for (int i = 0; i < cellViews.length; i++) {
            // cells without an image resource get none
            setCellViewByIdx(cellTitles[i], i < cellImgReses.length ? cellImgReses[i] : 0, i);
        }
        return view;
    }

    public View getCellViewByIdx(int idx) {
        if (idx < 0 || idx >= cellViews.length) {
            return null;
        }
        return cellViews[idx];
    }

    public int getCurrentSelectIdx() {
        return currentIndex;
    }

    public void setCellViewByIdx(String cellTitle, int resid, int idx) {
        currentIndex = idx;
        View v = getCellViewByIdx(idx);
        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.tabbar_cell_tv);
            ImageView iv = (ImageView) v.findViewById(R.id.tabbar_cell_iv);
            if (cellTitle == null) {
                // A null title only hides the text view. A later non-null title sets the text but
                // does not make it visible again.
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(cellTitle);
            }
            iv.setImageResource(resid);
        }
    }

    public void setCellViewByIdx(int titleId, int resid, int idx) {
        String title = null;
        // A titleId of 0 becomes a null title, which hides the cell's text.
        if (titleId != 0)
            title = getString(titleId);
        setCellViewByIdx(title, resid, idx);
    }

    protected void setCellSelectState(int idx, boolean sel) {
        View v = getCellViewByIdx(idx);
        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.tabbar_cell_tv);
            ImageView iv = (ImageView) v.findViewById(R.id.tabbar_cell_iv);
            tv.setSelected(sel);
            iv.setSelected(sel);
            v.setSelected(sel);
        }
    }

    public void setSelectedIdx(int idx) {
        // Clears every cell first, so at most one stays selected. An out-of-range idx leaves all
        // five unselected.
        for (int i = 0; i < cellViews.length; i++) {
            setCellSelectState(i, false);
        }
        setCellSelectState(idx, true);
    }

    private void showBadgeView(int tabIndex, String txt, boolean bInstantly, Animation anim) {
        // The cell is cast to ViewGroup because the badge is added as its child. tabIndex must
        // name an existing cell.
        ViewGroup targetParentView = (ViewGroup) getCellViewByIdx(tabIndex);
        BadgeView msgBadgeView = getBadgeView(tabIndex);
        // Reuses a badge already on the cell, so repeated calls only update its text. A new badge
        // gets 10sp text.
        if (msgBadgeView == null) {
            msgBadgeView = new BadgeView(getActivity());
            msgBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            targetParentView.addView(msgBadgeView);
        }
        msgBadgeView.setBadgePosition(2);
        msgBadgeView.setText(txt);
        // A non-null animation takes precedence, and bInstantly is then ignored.
        if (anim != null) {
            msgBadgeView.show(anim);
        } else {
            msgBadgeView.show(bInstantly);
        }
    }

    public void showBadgeView(int tabIndex, String txt) {
        // Shows the badge without an animation and not instantly.
        showBadgeView(tabIndex, txt, false, null);
    }

    public BadgeView getBadgeView(int tabIndex) {
        ViewGroup targetParentView = (ViewGroup) getCellViewByIdx(tabIndex);
        // Calls getChildCount on the cell, so tabIndex must be within 0..4. Returns the first
        // BadgeView child, or null if the cell has none.
        int cnt = targetParentView.getChildCount();
        BadgeView v = null;
        for (int i = 0; i < cnt; i++) {
            if ((targetParentView.getChildAt(i)) instanceof BadgeView) {
                v = (BadgeView) targetParentView.getChildAt(i);
                break;
            }
        }
        return v;
    }

    public void hideBadgeView(int tabIndex) {
        BadgeView v = getBadgeView(tabIndex);
        // Does nothing when the cell has no badge.
        if (v != null)
            v.hide(false);
    }
}
