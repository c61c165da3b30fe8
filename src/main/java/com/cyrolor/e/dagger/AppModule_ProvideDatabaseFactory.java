/*
 * Dagger factory that yields the AppDatabase by calling AppModule.provideDatabase on every get.
 * Any caching comes from the wrapper: DaggerAppComponent wraps it in DoubleCheck.
 */
package com.cyrolor.e.dagger;

import com.cyrolor.e.helpers.databaseHelper.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideDatabaseFactory implements Factory<AppDatabase> {
    private final AppModule module;

    public AppModule_ProvideDatabaseFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public AppDatabase get() {
        // If provideDatabase returns null, this throws NullPointerException with the given message
        // instead of handing null to an injector.
        return Preconditions.checkNotNull(
                module.provideDatabase(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AppDatabase> create(AppModule module) {
        return new AppModule_ProvideDatabaseFactory(module);
    }
}
