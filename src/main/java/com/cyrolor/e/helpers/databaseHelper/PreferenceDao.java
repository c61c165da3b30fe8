/*
 * Declares the data-access operations for the preferences table: bulk and single reads, inserts
 * that replace on conflict, delete and update, and single-column updates of name and position by
 * id. It also lists one tab's rows ordered by their number.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrolor.e.models.firebaseModels.PreferenceModel;

import java.util.List;

@Dao
public interface PreferenceDao {
    @Query("SELECT * FROM preferences")
    List<PreferenceModel> getAll();

    @Query("SELECT * FROM preferences WHERE id = :preferenceId")
    PreferenceModel getById(String preferenceId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPreference(PreferenceModel preferenceModel);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(PreferenceModel... preferenceModels);

    /**
     * The List overload accepts a collection without first converting it to an array; both
     * overloads replace conflicting rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<PreferenceModel> preferenceModels);

    @Delete
    void delete(PreferenceModel preferenceModel);

    @Update
    void update(PreferenceModel preferenceModel);

    @Query("DELETE FROM preferences")
    void nukeTable();

    /**
     * Filters to one tab and sorts ascending by number; for example, rows numbered 3, 1, 2 on tab
     * 0 come back as 1, 2, 3.
     */
    @Query("SELECT * FROM preferences WHERE tabNumber = :tabNumber ORDER BY number")
    List<PreferenceModel> getPreferencesByTabNumber(int tabNumber);

    /**
     * Changes only the name column of the row with that id, without loading the row; an unknown id
     * changes nothing.
     */
    @Query("UPDATE preferences SET name = :newLabel WHERE id = :preferenceId")
    void updatePreferenceName(String preferenceId, String newLabel);

    /**
     * Sets only the number column, which getPreferencesByTabNumber sorts on; other rows are not
     * renumbered.
     */
    @Query("UPDATE preferences SET number = :number WHERE id = :preferenceId")
    void updatePreferencePosition(String preferenceId, int number);
}
