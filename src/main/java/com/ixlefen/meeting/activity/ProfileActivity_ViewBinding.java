/*
 * Connects ProfileActivity's @BindView fields to their views and releases them again. The
 * constructor looks up each id inside the source view, checks the view's type and stores it in the
 * matching field of the target. unbind sets every one of those fields to null and drops the
 * target, so a binding can be released only once.
 */
package com.ixlefen.meeting.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

/**
 * Implements ButterKnife's Unbinder; a non-null target marks the binding as active.
 */
public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType raises an error that names the quoted field when the view is missing
    // or has another type.
    target.etNickname = Utils.findRequiredViewAsType(source, R.id.etNickname, "field 'etNickname'", EditText.class);
    target.tvMail = Utils.findRequiredViewAsType(source, R.id.tvMail, "field 'tvMail'", TextView.class);
    target.tvAge = Utils.findRequiredViewAsType(source, R.id.tvAge, "field 'tvAge'", TextView.class);
    target.tvCountry = Utils.findRequiredViewAsType(source, R.id.tvCountry, "field 'tvCountry'", TextView.class);
    target.tvMotto = Utils.findRequiredViewAsType(source, R.id.tvMotto, "field 'tvMotto'", EditText.class);
    target.tvPoint = Utils.findRequiredViewAsType(source, R.id.tvPoint, "field 'tvPoint'", TextView.class);
    target.tvCash = Utils.findRequiredViewAsType(source, R.id.tvCash, "field 'tvCash'", TextView.class);
    target.btSexMale = Utils.findRequiredViewAsType(source, R.id.btSexMale, "field 'btSexMale'", RadioButton.class);
    target.btSexFemale = Utils.findRequiredViewAsType(source, R.id.btSexFemale, "field 'btSexFemale'", RadioButton.class);
    target.swSound = Utils.findRequiredViewAsType(source, R.id.swSound, "field 'swSound'", Switch.class);
    target.swVibration = Utils.findRequiredViewAsType(source, R.id.swVibration, "field 'swVibration'", Switch.class);
    target.btAlarmVideoOn = Utils.findRequiredViewAsType(source, R.id.btAlarmVideoOn, "field 'btAlarmVideoOn'", RadioButton.class);
    target.btAlarmVideoOff = Utils.findRequiredViewAsType(source, R.id.btAlarmVideoOff, "field 'btAlarmVideoOff'", RadioButton.class);
    target.btWaitingOn = Utils.findRequiredViewAsType(source, R.id.btWaitingOn, "field 'btWaitingOn'", RadioButton.class);
    target.btWaitingOff = Utils.findRequiredViewAsType(source, R.id.btWaitingOff, "field 'btWaitingOff'", RadioButton.class);
  }

  @Override
  public void unbind() {
    ProfileActivity target = this.target;
    // A second unbind throws, because target was set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be collected even while the activity object is still
    // referenced.
    target.etNickname = null;
    target.tvMail = null;
    target.tvAge = null;
    target.tvCountry = null;
    target.tvMotto = null;
    target.tvPoint = null;
    target.tvCash = null;
    target.btSexMale = null;
    target.btSexFemale = null;
    target.swSound = null;
    target.swVibration = null;
    target.btAlarmVideoOn = null;
    target.btAlarmVideoOff = null;
    target.btWaitingOn = null;
    target.btWaitingOff = null;
  }
}
