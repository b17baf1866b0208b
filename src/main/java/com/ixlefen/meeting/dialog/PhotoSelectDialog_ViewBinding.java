/*
 * Connects PhotoSelectDialog's fields and click methods to views found under the source view, and
 * undoes that in unbind. Each click listener is debounced and calls the matching dialog method.
 * The views are kept in fields so that unbind can detach their listeners.
 */
package com.ixlefen.meeting.dialog;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class PhotoSelectDialog_ViewBinding implements Unbinder {
  private PhotoSelectDialog target;

  private View viewCamera;

  private View viewDialogContent;

  private View viewGallary;

  public PhotoSelectDialog_ViewBinding(final PhotoSelectDialog target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field or method if the id is missing
    // under source or has the wrong type.
    target.m_llButtons = Utils.findRequiredViewAsType(source, R.id.llButtons, "field 'm_llButtons'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btCamera, "field 'm_btCamera' and method 'onCamera'");
    target.m_btCamera = Utils.castView(view, R.id.btCamera, "field 'm_btCamera'", ImageButton.class);
    viewCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.btGallary, "field 'm_btGallary' and method 'onGallary'");
    target.m_btGallary = Utils.castView(view, R.id.btGallary, "field 'm_btGallary'", ImageButton.class);
    viewGallary = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGallary();
      }
    });
    // The content frame has no field on the dialog, only a click method, so it is looked up
    // without a cast.
    view = Utils.findRequiredView(source, R.id.flDialogContent, "method 'onViewClick'");
    viewDialogContent = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick();
      }
    });
  }

  @Override
  public void unbind() {
    PhotoSelectDialog target = this.target;
    // Unbind may run only once; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_llButtons = null;
    target.m_btCamera = null;
    target.m_btGallary = null;

    viewCamera.setOnClickListener(null);
    viewCamera = null;
    viewGallary.setOnClickListener(null);
    viewGallary = null;
    viewDialogContent.setOnClickListener(null);
    viewDialogContent = null;
  }
}
