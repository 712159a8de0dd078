/*
 * Forwards a FragmentTransaction's cosmetic settings to a wrapped instance, while every structural
 * call throws UnsupportedOperationException, including setPrimaryNavigationFragment and
 * setReorderingAllowed. The wrapper keeps no state of its own: everything read or set lives in the
 * wrapped transaction, so any commit has to be done on that object by whoever holds it. Every
 * forwarding setter except runOnCommit returns the wrapped transaction's result rather than this.
 */
package ru.vellanix.apps.ultima.utils;

import android.view.View;

import androidx.annotation.AnimRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/** Обёртка над транзакцией: пробрасывает настройки анимаций и заголовков, но запрещает операции
 * с фрагментами, back stack и коммиты.
 */
@Deprecated
public final class FragmentTransactionWrapper extends FragmentTransaction {

  /**
   * Sole holder of all transaction state; set once in the constructor and never replaced.
   */
  private final FragmentTransaction mFragmentTransaction;

  public FragmentTransactionWrapper(@NonNull FragmentTransaction fragmentTransaction) {
    mFragmentTransaction = fragmentTransaction;
  }

  /**
   * Like every add, replace, remove, hide, show, attach and detach overload here, this throws
   * before touching the wrapped transaction, so a rejected call leaves it unchanged.
   */
  @Override
  public FragmentTransaction add(Fragment fragment, String tag) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction add(@IdRes int containerViewId, Fragment fragment) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction add(@IdRes int containerViewId, Fragment fragment, @Nullable String tag) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction replace(@IdRes int containerViewId, Fragment fragment) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction replace(@IdRes int containerViewId, Fragment fragment, @Nullable String tag) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction remove(Fragment fragment) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction hide(Fragment fragment) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction show(Fragment fragment) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction detach(Fragment fragment) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction attach(Fragment fragment) {
    throw new UnsupportedOperationException();
  }

  /**
   * Reports on the wrapped transaction, which may hold operations added directly to it even though
   * none can be added through this wrapper.
   */
  @Override
  public boolean isEmpty() {
    return mFragmentTransaction.isEmpty();
  }

  /**
   * Returns the wrapped transaction, not the wrapper, so a chained call after this goes straight
   * to the wrapped transaction.
   */
  @Override
  public FragmentTransaction setCustomAnimations(@AnimRes int enter, @AnimRes int exit) {
    return mFragmentTransaction.setCustomAnimations(enter, exit);
  }

  @Override
  public FragmentTransaction setCustomAnimations(@AnimRes int enter, @AnimRes int exit, @AnimRes int popEnter, @AnimRes int popExit) {
    return mFragmentTransaction.setCustomAnimations(enter, exit, popEnter, popExit);
  }

  @Override
  public FragmentTransaction addSharedElement(View sharedElement, String name) {
    return mFragmentTransaction.addSharedElement(sharedElement, name);
  }

  @Override
  public FragmentTransaction setTransition(int transition) {
    return mFragmentTransaction.setTransition(transition);
  }

  @Override
  public FragmentTransaction setTransitionStyle(@StyleRes int styleRes) {
    return mFragmentTransaction.setTransitionStyle(styleRes);
  }

  /**
   * Both back stack setters throw, while isAddToBackStackAllowed below still reports the wrapped
   * transaction's flag.
   */
  @Override
  public FragmentTransaction addToBackStack(@Nullable String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isAddToBackStackAllowed() {
    return mFragmentTransaction.isAddToBackStackAllowed();
  }

  @Override
  public FragmentTransaction disallowAddToBackStack() {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction setBreadCrumbTitle(@StringRes int res) {
    return mFragmentTransaction.setBreadCrumbTitle(res);
  }

  @Override
  public FragmentTransaction setBreadCrumbTitle(CharSequence text) {
    return mFragmentTransaction.setBreadCrumbTitle(text);
  }

  @Override
  public FragmentTransaction setBreadCrumbShortTitle(@StringRes int res) {
    return mFragmentTransaction.setBreadCrumbShortTitle(res);
  }

  @Override
  public FragmentTransaction setBreadCrumbShortTitle(CharSequence text) {
    return mFragmentTransaction.setBreadCrumbShortTitle(text);
  }

  /**
   * All four commit variants throw; committing is only possible on the wrapped transaction.
   */
  @Override
  public int commit() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int commitAllowingStateLoss() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void commitNow() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void commitNowAllowingStateLoss() {
    throw new UnsupportedOperationException();
  }

  /**
   * Forwarded, unlike setReorderingAllowed further down, which throws.
   */
  @Override
  public FragmentTransaction setAllowOptimization(boolean allowOptimization) {
    return mFragmentTransaction.setAllowOptimization(allowOptimization);
  }

  @Override
  public FragmentTransaction setPrimaryNavigationFragment(Fragment fragment) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FragmentTransaction setReorderingAllowed(boolean reorderingAllowed) {
    throw new UnsupportedOperationException();
  }

  /**
   * Unlike the other forwarding setters, this returns the wrapper itself, so chaining stays on it.
   * The runnable is registered on the wrapped transaction and runs when that transaction is
   * committed.
   */
  @Override
  public FragmentTransaction runOnCommit(Runnable runnable) {
    mFragmentTransaction.runOnCommit(runnable);
    return this;
  }
}
