/*
 * Maps IftttEntity objects to and from the ifttt_entities table through one RoomDatabase. It uses
 * the same pattern as the other entity access code: the constructor prepares insert-or-replace,
 * delete-by-id, update-by-id and clear-table statements, and each write runs inside a transaction
 * on __db. The showAgain flag is the one non-string column. It is stored as an integer and turned
 * back into a boolean on every read. Reads copy cursor rows into new entities and always close the
 * cursor and release the pooled query.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrolor.e.models.firebaseModels.IftttEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class IftttEntityDao_Impl implements IftttEntityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfIftttEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfIftttEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfIftttEntity;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public IftttEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The bind positions follow the INSERT column order: name is 1, showAgain 2, id 3 and deviceId
    // 4. OR REPLACE overwrites a row whose key collides with the new one.
    this.__insertionAdapterOfIftttEntity = new EntityInsertionAdapter<IftttEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ifttt_entities`(`name`,`showAgain`,`id`,`deviceId`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IftttEntity value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        _tmp = value.isShowAgain() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceId());
        }
      }
    };
    // The match is on id only; a null id binds NULL, which matches no row, so nothing is deleted.
    this.__deletionAdapterOfIftttEntity = new EntityDeletionOrUpdateAdapter<IftttEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ifttt_entities` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IftttEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    // OR ABORT stops the statement on a constraint violation instead of replacing rows.
    this.__updateAdapterOfIftttEntity = new EntityDeletionOrUpdateAdapter<IftttEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `ifttt_entities` SET `name` = ?,`showAgain` = ?,`id` = ?,`deviceId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IftttEntity value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        final int _tmp;
        _tmp = value.isShowAgain() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceId());
        }
        // The id is bound again, at position 5, for the WHERE clause; position 3 writes the same
        // value, so the row keeps its id.
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getId());
        }
      }
    };
    // One compiled statement shared across calls; it must be acquired before use and released
    // afterwards.
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ifttt_entities";
        return _query;
      }
    };
  }

  @Override
  public void insertIftttEntity(IftttEntity iftttEntity) {
    // If the insert throws, the transaction is never marked successful, and endTransaction rolls
    // it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfIftttEntity.insert(iftttEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(IftttEntity... iftttEntities) {
    __db.beginTransaction();
    try {
      // The whole array is inserted in one transaction, so one failure discards all of it.
      __insertionAdapterOfIftttEntity.insert(iftttEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(IftttEntity iftttEntity) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfIftttEntity.handle(iftttEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(IftttEntity iftttEntity) {
    __db.beginTransaction();
    try {
      __updateAdapterOfIftttEntity.handle(iftttEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    // The statement is released in finally, after endTransaction, so it returns for reuse even
    // when the delete fails.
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
  public List<IftttEntity> getAll() {
    final String _sql = "SELECT * FROM ifttt_entities";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfShowAgain = _cursor.getColumnIndexOrThrow("showAgain");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      // The list is presized to the row count; an empty table gives an empty list, not null.
      final List<IftttEntity> _result = new ArrayList<IftttEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final IftttEntity _item;
        _item = new IftttEntity();
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final boolean _tmpShowAgain;
        final int _tmp;
        // Any non-zero value reads as true, so a stored 1 becomes true and 0 becomes false.
        _tmp = _cursor.getInt(_cursorIndexOfShowAgain);
        _tmpShowAgain = _tmp != 0;
        _item.setShowAgain(_tmpShowAgain);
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
  public IftttEntity getById(String iftttId) {
    final String _sql = "SELECT * FROM ifttt_entities WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL; id = NULL never matches, so the method returns null for it.
    if (iftttId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, iftttId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfShowAgain = _cursor.getColumnIndexOrThrow("showAgain");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final IftttEntity _result;
      // Only the first row is used; no matching row gives a null result.
      if(_cursor.moveToFirst()) {
        _result = new IftttEntity();
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final boolean _tmpShowAgain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfShowAgain);
        _tmpShowAgain = _tmp != 0;
        _result.setShowAgain(_tmpShowAgain);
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
      // Cleanup runs on both success and exception, so the cursor is closed and the query goes
      // back to its pool.
      _cursor.close();
      _statement.release();
    }
  }
}
