package com.cyrolor.e.dagger;

import android.arch.persistence.room.Room;
import android.content.Context;

import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.databaseHelper.AppDatabase;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Provides the application context and the Room database. The database is used from the UI
 * thread too, and a schema version change drops the old tables (there are no migrations).
 */
@Module
public class AppModule {

    private static final String DATABASE_NAME = "tecla-database";

    private final Tecla app;

    public AppModule(Tecla app) {
        this.app = app;
    }

    @Provides
    @Singleton
    AppDatabase provideDatabase() {
        return Room.databaseBuilder(app, AppDatabase.class, DATABASE_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
    }

    @Provides
    @Singleton
    Context provideContext() {
        return app;
    }
}
