/*
 * Sets TeclaESwitchesFragment's appDatabase field from a Provider, either through injectMembers or
 * the static injectAppDatabase. Each call asks the provider again, so whether instances share one
 * database depends on that provider.
 */
package com.cyrolor.e.fragments;

import com.cyrolor.e.helpers.databaseHelper.AppDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TeclaESwitchesFragment_MembersInjector implements MembersInjector<TeclaESwitchesFragment> {

    private final Provider<AppDatabase> appDatabaseProvider;

    public TeclaESwitchesFragment_MembersInjector(Provider<AppDatabase> appDatabaseProvider) {
        // The assert only runs when assertions are enabled, so a null provider may otherwise pass
        // unnoticed until injection.
        assert appDatabaseProvider != null;
        this.appDatabaseProvider = appDatabaseProvider;
    }

    public static MembersInjector<TeclaESwitchesFragment> create(Provider<AppDatabase> appDatabaseProvider) {
        return new TeclaESwitchesFragment_MembersInjector(appDatabaseProvider);
    }

    @Override
    public void injectMembers(TeclaESwitchesFragment instance) {
        // injectMembers rejects a null fragment with an explicit message; the static
        // injectAppDatabase has no such check.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.appDatabase = this.appDatabaseProvider.get();
    }

    public static void injectAppDatabase(TeclaESwitchesFragment instance, Provider<AppDatabase> appDatabaseProvider) {
        instance.appDatabase = appDatabaseProvider.get();
    }
}
