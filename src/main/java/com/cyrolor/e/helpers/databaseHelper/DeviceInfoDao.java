/*
 * Declares Room operations on the deviceInformation table for DeviceInfo rows, which lookups find
 * by deviceId. They cover a replace-on-conflict insert, select all or one, delete, update and
 * delete-all.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrolor.e.models.DeviceInfo;

import java.util.List;

@Dao
public interface DeviceInfoDao {

    /**
     * The table name shared by every query below, so it must match the table of the DeviceInfo
     * entity.
     */
    String TABLE_NAME = "deviceInformation";

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDeviceInfo(DeviceInfo deviceInfo);



    @Query("SELECT * FROM " + TABLE_NAME)
    List<DeviceInfo> getAll();

    @Query("SELECT * FROM " + TABLE_NAME + " WHERE deviceId = :deviceId")
    DeviceInfo getById(String deviceId);

    @Delete
    void delete(DeviceInfo deviceInfo);

    @Update
    void update(DeviceInfo deviceInfo);

    @Query("DELETE FROM " + TABLE_NAME)
    void nukeTable();
}
