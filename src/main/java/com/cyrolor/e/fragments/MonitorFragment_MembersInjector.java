/*
 * Dagger-style injector that sets MonitorFragment's package-visible context field from a Provider.
 * injectMembers rejects a null fragment and asks the provider for a value on each call. The static
 * injectContext does the same without the null check.
 */
package com.cyrolor.e.fragments;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MonitorFragment_MembersInjector implements MembersInjector<MonitorFragment> {

  private final Provider<Context> contextProvider;

  public MonitorFragment_MembersInjector(Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<MonitorFragment> create(Provider<Context> contextProvider) {
    return new MonitorFragment_MembersInjector(contextProvider);
  }

  @Override
  public void injectMembers(MonitorFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }

  public static void injectContext(MonitorFragment instance, Provider<Context> contextProvider) {
    instance.context = contextProvider.get();
  }
}
