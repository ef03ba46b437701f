/*
 * Implements every Animator.AnimatorListener callback as an empty method, so subclasses override
 * only the callbacks they need.
 */
package com.peldeto.android.helper;

import android.animation.Animator;

public abstract class AppAnimatorListener implements Animator.AnimatorListener {

  @Override
  public void onAnimationStart(Animator animation) {
  }

  @Override
  public void onAnimationEnd(Animator animation) {
  }

  @Override
  public void onAnimationCancel(Animator animation) {
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
  }
}
