/*
 * Declares the Room operations on the contact_entities table for ContactEntity: single and bulk
 * inserts that replace a conflicting row, select all or by id, delete, update and delete-all.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrolor.e.models.firebaseModels.ContactEntity;

import java.util.List;

@Dao
public interface ContactEntityDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertContactEntity(ContactEntity contactEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ContactEntity...contactEntities);

    @Query("SELECT * FROM contact_entities")
    List<ContactEntity> getAll();

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM contact_entities WHERE id = :contactEntityId")
    ContactEntity getById(String contactEntityId);

    @Delete
    void delete(ContactEntity contactEntity);

    @Update
    void update(ContactEntity contactEntity);

    /**
     * Clears every row; the table itself stays.
     */
    @Query("DELETE FROM contact_entities")
    void nukeTable();
}
