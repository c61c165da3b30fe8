/*
 * Declares the Room queries on the tecla_switch table: read all rows, read one by losantId and
 * switchId, insert with replace on conflict, set showAgain by id, delete one row, or clear the
 * table.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.cyrolor.e.models.TeclaSwitchDb;

import java.util.List;

@Dao
public interface TeclaSwitchDao {

    @Query("SELECT * FROM tecla_switch")
    List<TeclaSwitchDb> getAll();

    /**
     * Both arguments must match. If no row matches, the result is null.
     */
    @Query("SELECT * FROM tecla_switch WHERE losantId = :losantId AND switchId = :switchId")
    TeclaSwitchDb getById(String losantId, int switchId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTeclaSwitch(TeclaSwitchDb teclaSwitch);

    @Query("UPDATE tecla_switch SET showAgain = :showAgain WHERE id = :id")
    void updateTeclaConfigured(int id, boolean showAgain);

    @Delete
    void delete(TeclaSwitchDb teclaSwitch);

    @Query("DELETE FROM tecla_switch")
    void nukeTable();


}
