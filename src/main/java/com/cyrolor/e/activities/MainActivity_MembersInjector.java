/*
 * Fills MainActivity's appDatabase field from a Provider of AppDatabase. create builds an injector
 * around the provider. injectMembers rejects a null activity and then assigns a value from the
 * provider. injectAppDatabase performs the same assignment on a given instance without the null
 * check.
 */
package com.cyrolor.e.activities;

import com.cyrolor.e.helpers.databaseHelper.AppDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AppDatabase> appDatabaseProvider;

  public MainActivity_MembersInjector(Provider<AppDatabase> appDatabaseProvider) {
    assert appDatabaseProvider != null;
    this.appDatabaseProvider = appDatabaseProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<AppDatabase> appDatabaseProvider) {
    return new MainActivity_MembersInjector(appDatabaseProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.appDatabase = appDatabaseProvider.get();
  }

  public static void injectAppDatabase(MainActivity instance, Provider<AppDatabase> appDatabaseProvider) {
    instance.appDatabase = appDatabaseProvider.get();
  }
}
