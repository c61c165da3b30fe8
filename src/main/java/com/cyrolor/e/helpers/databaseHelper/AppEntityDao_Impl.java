/*
 * Stores and reads AppEntity rows in the app_entities table of a Room database. The constructor
 * prepares one statement adapter for each kind of write: insert-or-replace, delete by id, update
 * by id and delete all. Each write method runs its adapter inside its own transaction on the
 * shared __db, so a failing write leaves the table unchanged. The two read methods run a SELECT
 * and copy each cursor row, column by column, into a new AppEntity through its setters. Both close
 * the cursor and release the pooled query in a finally block.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrolor.e.models.firebaseModels.AppEntity;

import java.util.ArrayList;
import java.util.List;

public class AppEntityDao_Impl implements AppEntityDao {
  /**
   * The one database that every adapter, transaction and cursor in this class goes through.
   */
  private final RoomDatabase __db;

  /**
   * Writes with INSERT OR REPLACE, so a uniqueness conflict replaces the old row instead of
   * aborting the insert.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAppEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAppEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAppEntity;

  /**
   * Reusable DELETE of every row, acquired and released around each nukeTable call.
   */
  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public AppEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppEntity = new EntityInsertionAdapter<AppEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order must match the bind indices below: 1 name, 2 url, 3 icon, 4
        // deviceType, 5 id, 6 deviceId.
        return "INSERT OR REPLACE INTO `app_entities`(`name`,`url`,`icon`,`deviceType`,`id`,`deviceId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEntity value) {
        // Each field is checked first, so a null value is stored as SQL NULL through bindNull
        // rather than passed to bindString.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIcon());
        }
        if (value.getDeviceType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceType());
        }
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDeviceId());
        }
      }
    };
    this.__deletionAdapterOfAppEntity = new EntityDeletionOrUpdateAdapter<AppEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches rows by id only. An entity with a null id binds NULL, and because id = NULL is
        // never true in SQL, nothing is deleted.
        return "DELETE FROM `app_entities` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfAppEntity = new EntityDeletionOrUpdateAdapter<AppEntity>(__db) {
      @Override
      public String createQuery() {
        // There are seven placeholders: six for the SET list and a seventh for WHERE id. The row
        // is found by the entity's own id, and id is rewritten to that same value. OR ABORT makes
        // a constraint violation abort the statement instead of replacing rows.
        return "UPDATE OR ABORT `app_entities` SET `name` = ?,`url` = ?,`icon` = ?,`deviceType` = ?,`id` = ?,`deviceId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEntity value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIcon());
        }
        if (value.getDeviceType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceType());
        }
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDeviceId());
        }
        // The seventh slot is the WHERE key. Binding id again here keeps it in step with slot 5,
        // and a null id updates no row.
        if (value.getId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getId());
        }
      }
    };
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no placeholders, so the same compiled statement can be shared across calls without
        // rebinding.
        final String _query = "DELETE FROM app_entities";
        return _query;
      }
    };
  }

  @Override
  public void insertAppEntity(AppEntity appEntity) {
    // The order is begin, mark successful, then end in finally. If insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppEntity.insert(appEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(AppEntity... appEntities) {
    __db.beginTransaction();
    try {
      // All entities go in one transaction, so either every one is written or, after a failure
      // part way through, none are.
      __insertionAdapterOfAppEntity.insert(appEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AppEntity appEntity) {
    __db.beginTransaction();
    try {
      // Runs the delete bound from this entity's id. An id with no matching row changes nothing
      // and raises no error.
      __deletionAdapterOfAppEntity.handle(appEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AppEntity appEntity) {
    __db.beginTransaction();
    try {
      // Changes only the row whose id equals the entity's id. If no such row exists, the call does
      // nothing.
      __updateAdapterOfAppEntity.handle(appEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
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
  public List<AppEntity> getAll() {
    final String _sql = "SELECT * FROM app_entities";
    // Takes zero bind arguments. The pooled query is released in finally, after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once, before the loop. getColumnIndexOrThrow throws if the
      // result lacks any of these columns.
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfDeviceType = _cursor.getColumnIndexOrThrow("deviceType");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      // Presized to the row count. An empty table yields an empty list, never null.
      final List<AppEntity> _result = new ArrayList<AppEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppEntity _item;
        _item = new AppEntity();
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpIcon;
        _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        _item.setIcon(_tmpIcon);
        final String _tmpDeviceType;
        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
        _item.setDeviceType(_tmpDeviceType);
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
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppEntity getById(String appEntityId) {
    final String _sql = "SELECT * FROM app_entities WHERE id = ?";
    // Has one bind slot, for the id. A null appEntityId binds NULL, which matches no row, so the
    // method then returns null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (appEntityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, appEntityId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfDeviceType = _cursor.getColumnIndexOrThrow("deviceType");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final AppEntity _result;
      // Only the first row is read, so if several rows shared an id the rest would be ignored.
      // With no row at all, the result is null.
      if(_cursor.moveToFirst()) {
        _result = new AppEntity();
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _result.setUrl(_tmpUrl);
        final String _tmpIcon;
        _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        _result.setIcon(_tmpIcon);
        final String _tmpDeviceType;
        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
        _result.setDeviceType(_tmpDeviceType);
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
