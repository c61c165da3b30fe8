/*
 * Dagger component, singleton-scoped and built from AppModule, that declares member-injection
 * entry points for the listed activities, fragments, helpers and DbUtil. Calling inject with one
 * of these objects fills its injected fields from AppModule's bindings. DaggerAppComponent is the
 * implementation that does this.
 */
package com.cyrolor.e.dagger;

import com.cyrolor.e.activities.ImportDataActivity;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.fragments.MonitorFragment;
import com.cyrolor.e.fragments.RemoteTabFragment;
import com.cyrolor.e.fragments.TeclaESwitchesFragment;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.ImageHelper;
import com.cyrolor.e.utils.DbUtil;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    void inject(MainActivity target);

    void inject(ImportDataActivity target);

    void inject(FirebaseHelper target);

    void inject(ImageHelper target);

    void inject(RemoteTabFragment target);

    void inject(DbUtil target);

    void inject(MonitorFragment target);

    void inject(TeclaESwitchesFragment target);
}
