/*
 * Declares Room operations on the harmony_activities table for HarmonyActivityEntity: single and
 * bulk inserts that replace a conflicting row, select all or by id, delete, update and delete-all.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;

import java.util.List;

@Dao
public interface HarmonyActivityEntityDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertHarmonyActivityEntity(HarmonyActivityEntity harmonyActivityEntity);

    /**
     * Varargs bulk insert; a call with no arguments writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(HarmonyActivityEntity...harmonyActivityEntities);

    @Query("SELECT * FROM harmony_activities")
    List<HarmonyActivityEntity> getAll();

    /**
     * Returns null when no row matches the id.
     */
    @Query("SELECT * FROM harmony_activities WHERE id = :harmonyActivityEntityId")
    HarmonyActivityEntity getById(String harmonyActivityEntityId);

    /**
     * Delete and update find the row by the entity's primary key.
     */
    @Delete
    void delete(HarmonyActivityEntity harmonyActivityEntity);

    @Update
    void update(HarmonyActivityEntity harmonyActivityEntity);

    @Query("DELETE FROM harmony_activities")
    void nukeTable();
}
