/*
 * Button that routes text appearance changes and drawable state jumps through a
 * TextViewAppearanceHelper. Each constructor builds the helper with the same attributes and
 * default style it passes to super.
 */
package ru.vellanix.apps.ultima.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FontButton extends AppCompatButton {

  private final TextViewAppearanceHelper mAppearanceHelper;

  public FontButton(Context context) {
    super(context);
    mAppearanceHelper = new TextViewAppearanceHelper(this);
  }

  public FontButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    mAppearanceHelper = new TextViewAppearanceHelper(this, attrs);
  }

  public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mAppearanceHelper = new TextViewAppearanceHelper(this, attrs, defStyleAttr);
  }

  @Override
  public void setTextAppearance(Context context, int resid) {
    super.setTextAppearance(context, resid);
    // This older overload hands the style to the helper only below API 23; the single-argument
    // overload always does.
    if (Build.VERSION.SDK_INT < 23) {
      mAppearanceHelper.setTextAppearance(context, resid);
    }
  }

  @Override
  public void setTextAppearance(int resid) {
    super.setTextAppearance(resid);
    mAppearanceHelper.setTextAppearance(getContext(), resid);
  }

  /**
   * Replaces the platform behaviour entirely: super is not called, and the helper alone performs
   * the jump.
   */
  @SuppressLint("MissingSuperCall")
  @Override
  public void jumpDrawablesToCurrentState() {
    mAppearanceHelper.jumpDrawablesToCurrentState();
  }
}
