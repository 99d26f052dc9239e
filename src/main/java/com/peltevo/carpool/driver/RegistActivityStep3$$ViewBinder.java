/*
 * Wires the layout of RegistActivityStep3 to the activity. bind looks up each required view in the
 * source and stores the four image views and the title view in the target's fields. It attaches a
 * ButterKnife debouncing click listener to those four image views and to the back, previous-step
 * and finish views. The last three get only a listener, so the activity reaches them solely
 * through onClick by view id.
 */
package com.peltevo.carpool.driver;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.peltevo.carpool.driver.view.TitleView;

public class RegistActivityStep3$$ViewBinder<T extends com.peltevo.carpool.driver.RegistActivityStep3> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is missing from the layout; the
    // description string names the field and method in that failure message.
    view = finder.findRequiredView(source, R.id.img_car_licence, "field 'img_car_licence' and method 'onClick'");
    target.img_car_licence = finder.castView(view, R.id.img_car_licence, "field 'img_car_licence'");
    // Every listener in this method forwards to the same target.onClick, which branches on the
    // clicked view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.title_view, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.title_view, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.img_id_card, "field 'img_id_card' and method 'onClick'");
    target.img_id_card = finder.castView(view, R.id.img_id_card, "field 'img_id_card'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.img_car_photo, "field 'img_car_photo' and method 'onClick'");
    target.img_car_photo = finder.castView(view, R.id.img_car_photo, "field 'img_car_photo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.img_driving_licence, "field 'img_driving_licence' and method 'onClick'");
    target.img_driving_licence = finder.castView(view, R.id.img_driving_licence, "field 'img_driving_licence'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // No field receives this view; only its click is bound.
    view = finder.findRequiredView(source, R.id.title_back, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.last_step, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.finish, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Only the five field references are dropped; the views keep their click listeners, which still
   * reach the target.
   */
  @Override public void unbind(T target) {
    target.img_car_licence = null;
    target.mTitleView = null;
    target.img_id_card = null;
    target.img_car_photo = null;
    target.img_driving_licence = null;
  }
}
