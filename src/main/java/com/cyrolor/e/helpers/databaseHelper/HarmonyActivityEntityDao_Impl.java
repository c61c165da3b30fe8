/*
 * Maps HarmonyActivityEntity objects to and from rows of the harmony_activities table through one
 * RoomDatabase. The constructor builds one reusable statement holder for each write:
 * insert-or-replace, delete by id, update by id, and clear-table. Each public write method runs
 * its holder inside a transaction on the shared __db. Reads take a pooled query and copy each
 * cursor row, column by column, into a new entity. They close the cursor and release the query in
 * finally. Every field is a string, and a null field is written as SQL NULL.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class HarmonyActivityEntityDao_Impl implements HarmonyActivityEntityDao {
  /**
   * The database that all adapters and queries here run against; each adapter gets the same
   * instance, so their statements run inside the transactions this class opens.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfHarmonyActivityEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfHarmonyActivityEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfHarmonyActivityEntity;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public HarmonyActivityEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The bind order must match the column list in the INSERT text: activityId is 1, actionName 2,
    // name 3, hubId 4, imageUrl 5, id 6 and deviceId 7. With OR REPLACE, a row whose unique key
    // collides with the new row is removed and the new row is written. So inserting an entity with
    // an existing id overwrites that row instead of failing.
    this.__insertionAdapterOfHarmonyActivityEntity = new EntityInsertionAdapter<HarmonyActivityEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `harmony_activities`(`activityId`,`actionName`,`name`,`hubId`,`imageUrl`,`id`,`deviceId`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HarmonyActivityEntity value) {
        // Each getter is checked so that null goes in as SQL NULL; bindString is only called with
        // a non-null value.
        if (value.getActivityId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getActivityId());
        }
        if (value.getActionName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getActionName());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getHubId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHubId());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImageUrl());
        }
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDeviceId());
        }
      }
    };
    // Deletes match on id alone, and the entity's other fields are ignored. A null id binds NULL,
    // and since id = NULL is never true in SQL, nothing is deleted.
    this.__deletionAdapterOfHarmonyActivityEntity = new EntityDeletionOrUpdateAdapter<HarmonyActivityEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `harmony_activities` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HarmonyActivityEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    // Every column is rewritten from the entity, and the row is found by id. With OR ABORT, a
    // constraint violation aborts the statement instead of replacing other rows.
    this.__updateAdapterOfHarmonyActivityEntity = new EntityDeletionOrUpdateAdapter<HarmonyActivityEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `harmony_activities` SET `activityId` = ?,`actionName` = ?,`name` = ?,`hubId` = ?,`imageUrl` = ?,`id` = ?,`deviceId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HarmonyActivityEntity value) {
        if (value.getActivityId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getActivityId());
        }
        if (value.getActionName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getActionName());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getHubId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHubId());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImageUrl());
        }
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDeviceId());
        }
        // The id is bound a second time, at position 8, for the WHERE clause, while position 6
        // sets the same value, so the row keeps its id. If an entity's id is changed before
        // update, the statement targets the row with the new id, not the old one.
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getId());
        }
      }
    };
    // One compiled statement reused across calls; each use must acquire it and then release it.
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM harmony_activities";
        return _query;
      }
    };
  }

  @Override
  public void insertHarmonyActivityEntity(HarmonyActivityEntity harmonyActivityEntity) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHarmonyActivityEntity.insert(harmonyActivityEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(HarmonyActivityEntity... harmonyActivityEntities) {
    __db.beginTransaction();
    try {
      // All entities are written in one transaction, so if one fails, none of them are kept. An
      // empty array commits an empty transaction.
      __insertionAdapterOfHarmonyActivityEntity.insert(harmonyActivityEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(HarmonyActivityEntity harmonyActivityEntity) {
    __db.beginTransaction();
    try {
      // A row that no longer exists is not an error; the delete simply affects zero rows.
      __deletionAdapterOfHarmonyActivityEntity.handle(harmonyActivityEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(HarmonyActivityEntity harmonyActivityEntity) {
    __db.beginTransaction();
    try {
      // An entity whose id matches no row changes nothing, and no exception is raised.
      __updateAdapterOfHarmonyActivityEntity.handle(harmonyActivityEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    // The statement is acquired before the transaction and released only after endTransaction in
    // finally, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfNukeTable.release(_stmt);
    }
  }

  @Override
  public List<HarmonyActivityEntity> getAll() {
    final String _sql = "SELECT * FROM harmony_activities";
    // The 0 is the number of bind arguments. The query object comes from a pool and must be
    // released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the table lacks a column, instead of reading the wrong one.
      final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activityId");
      final int _cursorIndexOfActionName = _cursor.getColumnIndexOrThrow("actionName");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfHubId = _cursor.getColumnIndexOrThrow("hubId");
      final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      // The list is presized to the row count; an empty table gives an empty list, never null.
      final List<HarmonyActivityEntity> _result = new ArrayList<HarmonyActivityEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HarmonyActivityEntity _item;
        _item = new HarmonyActivityEntity();
        final String _tmpActivityId;
        _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
        _item.setActivityId(_tmpActivityId);
        final String _tmpActionName;
        _tmpActionName = _cursor.getString(_cursorIndexOfActionName);
        _item.setActionName(_tmpActionName);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpHubId;
        _tmpHubId = _cursor.getString(_cursorIndexOfHubId);
        _item.setHubId(_tmpHubId);
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _item.setImageUrl(_tmpImageUrl);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _item.setDeviceId(_tmpDeviceId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // This runs on both return and exception, so neither the cursor nor the pooled query is left
      // open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HarmonyActivityEntity getById(String harmonyActivityEntityId) {
    final String _sql = "SELECT * FROM harmony_activities WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL; because id = NULL matches no row, the method then returns null.
    if (harmonyActivityEntityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, harmonyActivityEntityId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activityId");
      final int _cursorIndexOfActionName = _cursor.getColumnIndexOrThrow("actionName");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfHubId = _cursor.getColumnIndexOrThrow("hubId");
      final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final HarmonyActivityEntity _result;
      // Only the first row is read, so if several rows share the id, the others are ignored. No
      // row gives null, which callers must check.
      if(_cursor.moveToFirst()) {
        _result = new HarmonyActivityEntity();
        final String _tmpActivityId;
        _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
        _result.setActivityId(_tmpActivityId);
        final String _tmpActionName;
        _tmpActionName = _cursor.getString(_cursorIndexOfActionName);
        _result.setActionName(_tmpActionName);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpHubId;
        _tmpHubId = _cursor.getString(_cursorIndexOfHubId);
        _result.setHubId(_tmpHubId);
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _result.setImageUrl(_tmpImageUrl);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _result.setDeviceId(_tmpDeviceId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
