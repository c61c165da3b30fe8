/*
 * Stores switch records in tecla_switch: a row id, losantId, switchId and a showAgain flag kept as
 * 0 or 1. Inserts replace conflicting rows and let SQLite choose the id when the entity's id is 0.
 * Deletion is by id, updateTeclaConfigured changes only the flag of one row, and nukeTable clears
 * everything. Each write runs inside its own transaction. Reads turn cursor rows back into new
 * TeclaSwitchDb objects and close the cursor and release the pooled query in finally.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrolor.e.models.TeclaSwitchDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO implementation for the tecla_switch table. Every write runs in its own transaction.
 */
@SuppressWarnings("unchecked")
public class TeclaSwitchDao_Impl implements TeclaSwitchDao {
  private final RoomDatabase __db;

  /**
   * Shared insert statement, compiled once and rebound for each switch.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTeclaSwitchDb;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTeclaSwitchDb;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTeclaConfigured;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public TeclaSwitchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTeclaSwitchDb = new EntityInsertionAdapter<TeclaSwitchDb>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL, so SQLite assigns the next AUTOINCREMENT id to a new switch.
        return "INSERT OR REPLACE INTO `tecla_switch`(`id`,`losantId`,`switchId`,`showAgain`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TeclaSwitchDb value) {
        // A nonzero id replaces the existing row with that id through OR REPLACE. For example,
        // inserting id 3 rewrites row 3's losantId, switchId and showAgain.
        stmt.bindLong(1, value.getId());
        if (value.getLosantId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLosantId());
        }
        stmt.bindLong(3, value.getSwitchId());
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers turn any
        // nonzero value back into true.
        _tmp = value.isShowAgain() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__deletionAdapterOfTeclaSwitchDb = new EntityDeletionOrUpdateAdapter<TeclaSwitchDb>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tecla_switch` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TeclaSwitchDb value) {
        // insertTeclaSwitch never stores id 0, so deleting an entity whose id is still 0 matches
        // no row.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfUpdateTeclaConfigured = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tecla_switch SET showAgain = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tecla_switch";
        return _query;
      }
    };
  }

  @Override
  public void insertTeclaSwitch(TeclaSwitchDb teclaSwitch) {
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back.
      __insertionAdapterOfTeclaSwitchDb.insert(teclaSwitch);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(TeclaSwitchDb teclaSwitch) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTeclaSwitchDb.handle(teclaSwitch);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTeclaConfigured(int id, boolean showAgain) {
    // The statement is acquired outside the transaction and released after endTransaction in
    // finally, so it goes back to the pool even on failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTeclaConfigured.acquire();
    __db.beginTransaction();
    try {
      // Binds follow the SQL order: showAgain (?1), then id (?2).
      int _argIndex = 1;
      final int _tmp;
      _tmp = showAgain ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      // An id with no row updates nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTeclaConfigured.release(_stmt);
    }
  }

  @Override
  public void nukeTable() {
    // Same acquire, transaction and release order as updateTeclaConfigured, with nothing to bind.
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
  public List<TeclaSwitchDb> getAll() {
    final String _sql = "SELECT * FROM tecla_switch";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLosantId = _cursor.getColumnIndexOrThrow("losantId");
      final int _cursorIndexOfSwitchId = _cursor.getColumnIndexOrThrow("switchId");
      final int _cursorIndexOfShowAgain = _cursor.getColumnIndexOrThrow("showAgain");
      // Presized to the row count. An empty table gives an empty list.
      final List<TeclaSwitchDb> _result = new ArrayList<TeclaSwitchDb>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TeclaSwitchDb _item;
        _item = new TeclaSwitchDb();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setLosantId(_cursor.getString(_cursorIndexOfLosantId));
        _item.setSwitchId(_cursor.getInt(_cursorIndexOfSwitchId));
        // Reads the flag back as getInt != 0, the inverse of the 1/0 binding on insert.
        _item.setShowAgain(_cursor.getInt(_cursorIndexOfShowAgain) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TeclaSwitchDb getById(String losantId, int switchId) {
    // Looks up by the pair of losantId and switchId, not by the row id. A null losantId binds
    // NULL, and `losantId = NULL` matches no row.
    final String _sql = "SELECT * FROM tecla_switch WHERE losantId = ? AND switchId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (losantId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, losantId);
    }
    // The switch number goes to the second placeholder, after losantId.
    _argIndex = 2;
    _statement.bindLong(_argIndex, switchId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLosantId = _cursor.getColumnIndexOrThrow("losantId");
      final int _cursorIndexOfSwitchId = _cursor.getColumnIndexOrThrow("switchId");
      final int _cursorIndexOfShowAgain = _cursor.getColumnIndexOrThrow("showAgain");
      final TeclaSwitchDb _result;
      // Only the first matching row is read; no match returns null.
      if(_cursor.moveToFirst()) {
        _result = new TeclaSwitchDb();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setLosantId(_cursor.getString(_cursorIndexOfLosantId));
        _result.setSwitchId(_cursor.getInt(_cursorIndexOfSwitchId));
        _result.setShowAgain(_cursor.getInt(_cursorIndexOfShowAgain) != 0);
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
