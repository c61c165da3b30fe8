/*
 * Implements AppComponent, wiring AppModule's bindings into one members injector per injectable
 * type. Builder must receive an AppModule before build. The constructor then runs initialize once
 * to create the providers and injectors. The database and context providers are each wrapped in
 * DoubleCheck, so each value is created once on first request and the same instance is shared by
 * every injector in this component. ImportDataActivity, FirebaseHelper and ImageHelper use no-op
 * injectors, so injecting them leaves them unchanged.
 */
package com.cyrolor.e.dagger;

import android.content.Context;

import com.cyrolor.e.activities.ImportDataActivity;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.activities.MainActivity_MembersInjector;
import com.cyrolor.e.fragments.MonitorFragment;
import com.cyrolor.e.fragments.MonitorFragment_MembersInjector;
import com.cyrolor.e.fragments.RemoteTabFragment;
import com.cyrolor.e.fragments.RemoteTabFragment_MembersInjector;
import com.cyrolor.e.fragments.TeclaESwitchesFragment;
import com.cyrolor.e.fragments.TeclaESwitchesFragment_MembersInjector;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.ImageHelper;
import com.cyrolor.e.helpers.databaseHelper.AppDatabase;
import com.cyrolor.e.utils.DbUtil;
import com.cyrolor.e.utils.DbUtil_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<AppDatabase> provideDatabaseProvider;

  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private MembersInjector<RemoteTabFragment> remoteTabFragmentMembersInjector;

  private MembersInjector<DbUtil> dbUtilMembersInjector;

  private Provider<Context> provideContextProvider;

  private MembersInjector<MonitorFragment> monitorFragmentMembersInjector;

  private MembersInjector<TeclaESwitchesFragment> teclaESwitchesFragmentMembersInjector;

  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // DoubleCheck makes this lazy and memoizing: the database is created at the first injection
    // that needs it, not when the component is built.
    this.provideDatabaseProvider =
        DoubleCheck.provider(AppModule_ProvideDatabaseFactory.create(builder.appModule));
    this.mainActivityMembersInjector = MainActivity_MembersInjector.create(provideDatabaseProvider);
    this.remoteTabFragmentMembersInjector =
        RemoteTabFragment_MembersInjector.create(provideDatabaseProvider);
    this.dbUtilMembersInjector = DbUtil_MembersInjector.create(provideDatabaseProvider);
    // Only the MonitorFragment injector uses the context provider.
    this.provideContextProvider =
        DoubleCheck.provider(AppModule_ProvideContextFactory.create(builder.appModule));
    this.monitorFragmentMembersInjector = MonitorFragment_MembersInjector.create(provideContextProvider);
    this.teclaESwitchesFragmentMembersInjector = TeclaESwitchesFragment_MembersInjector.create(provideDatabaseProvider);
  }

  @Override
  public void inject(MainActivity target) {
    mainActivityMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(ImportDataActivity target) {
    // No-op injector: this call has no effect on the target.
    MembersInjectors.<ImportDataActivity>noOp().injectMembers(target);
  }

  @Override
  public void inject(FirebaseHelper target) {
    MembersInjectors.<FirebaseHelper>noOp().injectMembers(target);
  }

  @Override
  public void inject(ImageHelper target) {
    MembersInjectors.<ImageHelper>noOp().injectMembers(target);
  }

  @Override
  public void inject(RemoteTabFragment target) {
    remoteTabFragmentMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(DbUtil target) {
    dbUtilMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(MonitorFragment target) {
    monitorFragmentMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(TeclaESwitchesFragment target) {
    teclaESwitchesFragmentMembersInjector.injectMembers(target);
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public AppComponent build() {
      // Calling build without appModule raises IllegalStateException. Passing null to appModule
      // fails earlier, in checkNotNull.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
