/*
 * Connects an ActivityMy instance to its layout: bind looks up each view by resource id in source
 * through the finder, casts it where the field has a narrower type, and stores it in the matching
 * field of target. For six ids (avater, balance_root, title_back, xingcheng, msg, version) it also
 * attaches a click listener that hands the clicked view to target.onClick, where the id decides
 * what happens. unbind sets the 13 view fields back to null. bind must run before the activity
 * touches any of these fields.
 */
package com.peltevo.carpool.driver;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ActivityMy$$ViewBinder<T extends com.peltevo.carpool.driver.ActivityMy> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description if the id is absent from source, so each
    // of these views has to exist in the layout; castView turns the View into the field's declared
    // type.
    view = finder.findRequiredView(source, R.id.avater, "field 'mImgAvater' and method 'onClick'");
    target.mImgAvater = finder.castView(view, R.id.avater, "field 'mImgAvater'");
    // The debouncing listener drops a repeat click that arrives while an earlier debounced click
    // is still being handled, then forwards to target.onClick.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    // version_badge, balance_root and msg_badge are held as plain View fields, so they are stored
    // without a cast.
    view = finder.findRequiredView(source, R.id.version_badge, "field 'mVersionBadge'");
    target.mVersionBadge = view;
    view = finder.findRequiredView(source, R.id.text_qr_tip, "field 'mTipQr'");
    target.mTipQr = finder.castView(view, R.id.text_qr_tip, "field 'mTipQr'");
    view = finder.findRequiredView(source, R.id.phone_num, "field 'mTextPhoneNum'");
    target.mTextPhoneNum = finder.castView(view, R.id.phone_num, "field 'mTextPhoneNum'");
    view = finder.findRequiredView(source, R.id.title_view, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.title_view, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.balance_root, "field 'mBalanceRoot' and method 'onClick'");
    target.mBalanceRoot = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.msg_badge, "field 'mViewMsgBadge'");
    target.mViewMsgBadge = view;
    view = finder.findRequiredView(source, R.id.img_qr, "field 'mImgQr'");
    target.mImgQr = finder.castView(view, R.id.img_qr, "field 'mImgQr'");
    view = finder.findRequiredView(source, R.id.version_text, "field 'mTextVersion'");
    target.mTextVersion = finder.castView(view, R.id.version_text, "field 'mTextVersion'");
    view = finder.findRequiredView(source, R.id.car_num, "field 'mTextCarNum'");
    target.mTextCarNum = finder.castView(view, R.id.car_num, "field 'mTextCarNum'");
    view = finder.findRequiredView(source, R.id.progress_balance, "field 'mProgressBalance'");
    target.mProgressBalance = finder.castView(view, R.id.progress_balance, "field 'mProgressBalance'");
    view = finder.findRequiredView(source, R.id.balance, "field 'mBalance'");
    target.mBalance = finder.castView(view, R.id.balance, "field 'mBalance'");
    view = finder.findRequiredView(source, R.id.name, "field 'mTextName'");
    target.mTextName = finder.castView(view, R.id.name, "field 'mTextName'");
    // From here on the ids are click targets only: they get a listener but no field on target.
    view = finder.findRequiredView(source, R.id.title_back, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.xingcheng, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.msg, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.version, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Clears exactly the fields that bind assigned, so target stops holding those views.
   */
  @Override public void unbind(T target) {
    target.mImgAvater = null;
    target.mVersionBadge = null;
    target.mTipQr = null;
    target.mTextPhoneNum = null;
    target.mTitleView = null;
    target.mBalanceRoot = null;
    target.mViewMsgBadge = null;
    target.mImgQr = null;
    target.mTextVersion = null;
    target.mTextCarNum = null;
    target.mProgressBalance = null;
    target.mBalance = null;
    target.mTextName = null;
  }
}
