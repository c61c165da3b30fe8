/*
 * Declares the data-access operations for the ifttt_entities table: read all rows or one row by
 * id, insert with replace on conflict, delete, update, and clear the table.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrolor.e.models.firebaseModels.IftttEntity;

import java.util.List;

@Dao
public interface IftttEntityDao {
    @Query("SELECT * FROM ifttt_entities")
    List<IftttEntity> getAll();

    @Query("SELECT * FROM ifttt_entities WHERE id = :iftttId")
    IftttEntity getById(String iftttId);

    /**
     * With REPLACE, inserting an entity whose key matches an existing row overwrites that row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertIftttEntity(IftttEntity iftttEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(IftttEntity... iftttEntities);

    @Delete
    void delete(IftttEntity iftttEntity);

    @Update
    void update(IftttEntity iftttEntity);

    @Query("DELETE FROM ifttt_entities")
    void nukeTable();
}
