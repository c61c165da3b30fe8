/*
 * Implements AlexaTextDao against a RoomDatabase by binding entity fields to prepared SQLite
 * statements and mapping cursor rows back to AlexaTextEntity objects. The constructor builds one
 * adapter per kind of write and a shared statement for clearing the table. Each write runs inside
 * a transaction. Each read acquires a query, walks the cursor, and releases both in finally.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrolor.e.models.firebaseModels.AlexaTextEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class AlexaTextDao_Impl implements AlexaTextDao {
  /**
   * Every adapter and statement built below is tied to this database instance.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAlexaTextEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAlexaTextEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAlexaTextEntity;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public AlexaTextDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlexaTextEntity = new EntityInsertionAdapter<AlexaTextEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholders run text, id, deviceId, and bind must fill positions 1 to 3 in that order.
        // In SQLite, OR REPLACE removes a row that conflicts on a unique key before inserting.
        return "INSERT OR REPLACE INTO `alexa_text_entities`(`text`,`id`,`deviceId`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlexaTextEntity value) {
        // Each getter is checked so that a null field becomes SQL NULL rather than being passed to
        // bindString.
        if (value.getText() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getText());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceId());
        }
      }
    };
    this.__deletionAdapterOfAlexaTextEntity = new EntityDeletionOrUpdateAdapter<AlexaTextEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on id only, so the text and deviceId of the passed entity play no part.
        return "DELETE FROM `alexa_text_entities` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlexaTextEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfAlexaTextEntity = new EntityDeletionOrUpdateAdapter<AlexaTextEntity>(__db) {
      @Override
      public String createQuery() {
        // id appears twice: position 2 sets the value and position 4 selects the row, both from
        // getId, so the row keeps its id. OR ABORT makes a constraint conflict fail the statement.
        return "UPDATE OR ABORT `alexa_text_entities` SET `text` = ?,`id` = ?,`deviceId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlexaTextEntity value) {
        if (value.getText() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getText());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceId());
        }
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
      }
    };
    // One compiled statement is reused across nukeTable calls. acquire and release must always be
    // paired.
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM alexa_text_entities";
        return _query;
      }
    };
  }

  @Override
  public void insertAlexaTextEntity(AlexaTextEntity alexaTextEntity) {
    // The order is begin, mark successful, then end in finally. If the insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the change back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlexaTextEntity.insert(alexaTextEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(AlexaTextEntity... alexaTextEntities) {
    __db.beginTransaction();
    try {
      // All entities go in one transaction, so a failure partway through leaves none of them
      // written.
      __insertionAdapterOfAlexaTextEntity.insert(alexaTextEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AlexaTextEntity alexaTextEntity) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfAlexaTextEntity.handle(alexaTextEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AlexaTextEntity alexaTextEntity) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAlexaTextEntity.handle(alexaTextEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    // The statement is acquired before the transaction and released in finally after it ends. This
    // returns it to the pool even when the delete throws.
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
  public List<AlexaTextEntity> getAll() {
    final String _sql = "SELECT * FROM alexa_text_entities";
    // The argument count is 0 because the SQL has no placeholders. The acquired query is released
    // in finally, after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name, so mapping does not depend on column order. A
      // missing column makes getColumnIndexOrThrow throw.
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      // The list is sized to the row count up front. An empty table gives an empty list, not null.
      final List<AlexaTextEntity> _result = new ArrayList<AlexaTextEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AlexaTextEntity _item;
        _item = new AlexaTextEntity();
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        _item.setText(_tmpText);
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
  public AlexaTextEntity getById(String alexaTextId) {
    final String _sql = "SELECT * FROM alexa_text_entities WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as NULL. Under SQL rules, id = NULL matches no row, so the method then
    // returns null.
    if (alexaTextId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, alexaTextId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final AlexaTextEntity _result;
      // Only the first matching row is mapped. With no rows, the result is null.
      if(_cursor.moveToFirst()) {
        _result = new AlexaTextEntity();
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        _result.setText(_tmpText);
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
