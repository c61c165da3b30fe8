/*
 * Fills DbUtil's injected appDatabase field from a provider of AppDatabase. The constructor and
 * create only hold the provider, while injectMembers does the assignment.
 */
package com.cyrolor.e.utils;

import com.cyrolor.e.helpers.databaseHelper.AppDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets DbUtil.appDatabase from the provider, calling get() once per injection.
 */
public final class DbUtil_MembersInjector implements MembersInjector<DbUtil> {
  private final Provider<AppDatabase> appDatabaseProvider;

  public DbUtil_MembersInjector(Provider<AppDatabase> appDatabaseProvider) {
    assert appDatabaseProvider != null;
    this.appDatabaseProvider = appDatabaseProvider;
  }

  public static MembersInjector<DbUtil> create(Provider<AppDatabase> appDatabaseProvider) {
    return new DbUtil_MembersInjector(appDatabaseProvider);
  }

  @Override
  public void injectMembers(DbUtil instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks the provider again, so whether instances repeat depends on that
    // provider.
    instance.appDatabase = appDatabaseProvider.get();
  }
}
