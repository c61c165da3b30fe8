/*
 * Declares the Room database at schema version 7, with seven entity tables including
 * TeclaSwitchDb, and one DAO accessor per table. Room supplies the concrete class and the DAO
 * instances, so callers get DAOs from a built database rather than constructing them. Changing a
 * listed entity's columns calls for a higher version and a migration where the database is built;
 * otherwise Room rejects the existing file on open.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.cyrolor.e.models.TeclaSwitchDb;
import com.cyrolor.e.models.firebaseModels.AlexaTextEntity;
import com.cyrolor.e.models.firebaseModels.AppEntity;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;

@Database(entities = {
        AppEntity.class,
        AlexaTextEntity.class,
        ContactEntity.class,
        HarmonyActivityEntity.class,
        PreferenceModel.class,
        IftttEntity.class,
        TeclaSwitchDb.class},
        version = 7)
public abstract class AppDatabase extends RoomDatabase {
    public abstract AppEntityDao appEntityDao();
    public abstract AlexaTextDao alexaTextDao();
    public abstract ContactEntityDao contactEntityDao();
    public abstract HarmonyActivityEntityDao harmonyActivityEntityDao();
    public abstract PreferenceDao preferenceDao();
    public abstract IftttEntityDao iftttEntityDao();
    public abstract TeclaSwitchDao teclaSwitchDao();
}
