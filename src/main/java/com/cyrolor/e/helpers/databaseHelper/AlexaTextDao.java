/*
 * Declares the Room queries for the alexa_text_entities table: read all rows or one by id, insert,
 * update, delete and clear. Both insert methods replace any conflicting row, so saving an entity
 * with an existing id overwrites it.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrolor.e.models.firebaseModels.AlexaTextEntity;

import java.util.List;

@Dao
public interface AlexaTextDao {
    @Query("SELECT * FROM alexa_text_entities")
    List<AlexaTextEntity> getAll();

    /**
     * Returns null when no row has the given id.
     */
    @Query("SELECT * FROM alexa_text_entities WHERE id = :alexaTextId")
    AlexaTextEntity getById(String alexaTextId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAlexaTextEntity(AlexaTextEntity alexaTextEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(AlexaTextEntity... alexaTextEntities);

    @Delete
    void delete(AlexaTextEntity alexaTextEntity);

    @Update
    void update(AlexaTextEntity alexaTextEntity);

    /**
     * Removes every row but keeps the table itself.
     */
    @Query("DELETE FROM alexa_text_entities")
    void nukeTable();
}
