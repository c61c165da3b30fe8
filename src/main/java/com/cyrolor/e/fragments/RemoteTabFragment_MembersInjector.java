/*
 * Sets the fragment's appDatabase field from a Provider; this is how the inject call in onCreate
 * fills it. injectMembers throws a NullPointerException for a null fragment, and the static
 * injectAppDatabase sets the field without that check.
 */
package com.cyrolor.e.fragments;

import com.cyrolor.e.helpers.databaseHelper.AppDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RemoteTabFragment_MembersInjector implements MembersInjector<RemoteTabFragment> {
  private final Provider<AppDatabase> appDatabaseProvider;

  public RemoteTabFragment_MembersInjector(Provider<AppDatabase> appDatabaseProvider) {
    assert appDatabaseProvider != null;
    this.appDatabaseProvider = appDatabaseProvider;
  }

  public static MembersInjector<RemoteTabFragment> create(Provider<AppDatabase> appDatabaseProvider) {
    return new RemoteTabFragment_MembersInjector(appDatabaseProvider);
  }

  @Override
  public void injectMembers(RemoteTabFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks the provider again.
    instance.appDatabase = appDatabaseProvider.get();
  }

  public static void injectAppDatabase(RemoteTabFragment instance, Provider<AppDatabase> appDatabaseProvider) {
    instance.appDatabase = appDatabaseProvider.get();
  }
}
