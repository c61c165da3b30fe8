/*
 * Declares the queries on app_entities: read all rows or one by id, update, replacing inserts, a
 * single delete and a delete of every row.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrolor.e.models.firebaseModels.AppEntity;

import java.util.List;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

@Dao
public interface AppEntityDao {

    @Query("SELECT * FROM app_entities")
    List<AppEntity> getAll();

    @Query("SELECT * FROM app_entities WHERE id = :appEntityId")
    AppEntity getById(String appEntityId);

    @Update
    void update(AppEntity appEntity);

    /**
     * With REPLACE, an entity whose id already exists overwrites that row instead of failing the
     * insert.
     */
    @Insert(onConflict = REPLACE)
    void insertAll(AppEntity... appEntities);

    @Insert(onConflict = REPLACE)
    void insertAppEntity(AppEntity appEntity);

    @Delete
    void delete(AppEntity appEntity);

    @Query("DELETE FROM app_entities")
    void nukeTable();

}
