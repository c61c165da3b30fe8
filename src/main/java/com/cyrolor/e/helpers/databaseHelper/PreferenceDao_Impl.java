/*
 * Implements PreferenceDao on a Room database by running fixed SQL against the preferences table
 * and mapping each PreferenceModel to nine columns and back. The constructor builds one adapter or
 * shared statement per write, and each write method wraps its statement in a transaction so that a
 * thrown exception rolls the change back. Shared statements are acquired before the transaction
 * and released in finally. The three read methods bind their arguments to a pooled query, copy
 * each cursor row into a new PreferenceModel, then close the cursor and return the query to the
 * pool.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrolor.e.models.firebaseModels.PreferenceModel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PreferenceDao_Impl implements PreferenceDao {
  /**
   * Database that every adapter and statement below is compiled against, and that supplies the
   * transactions and cursors.
   */
  private final RoomDatabase __db;

  /**
   * Writes one row per model, binding all nine columns in the order of its INSERT column list.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPreferenceModel;

  /**
   * Removes rows matched by id alone; no other field of the passed model takes part.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPreferenceModel;

  /**
   * Rewrites every column of the row whose id equals the model's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPreferenceModel;

  /**
   * Shared statements are compiled once and reused across calls, so each use must pair acquire
   * with release.
   */
  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePreferencePosition;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePreferenceName;

  public PreferenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPreferenceModel = new EntityInsertionAdapter<PreferenceModel>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes with the new one on a unique or primary-key
        // constraint is deleted and the new row written, so re-inserting an existing entry
        // overwrites it instead of failing.
        return "INSERT OR REPLACE INTO `preferences`(`id`,`commandDataId`,`commandType`,`image`,`name`,`number`,`tabNumber`,`userEmail`,`isAndroid`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PreferenceModel value) {
        // Placeholder positions 1 to 9 must follow the column list above. Each nullable String is
        // bound as SQL NULL rather than passed to bindString.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getCommandDataId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCommandDataId());
        }
        if (value.getCommandType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCommandType());
        }
        if (value.getImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImage());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        // number and tabNumber have no null branch, so these columns always receive a value.
        stmt.bindLong(6, value.getNumber());
        stmt.bindLong(7, value.getTabNumber());
        if (value.getUserEmail() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUserEmail());
        }
        // isAndroid is stored as 1 for true and 0 for false; the readers turn any nonzero value
        // back into true.
        final int _tmp;
        _tmp = value.isAndroid() ? 1 : 0;
        stmt.bindLong(9, _tmp);
      }
    };
    this.__deletionAdapterOfPreferenceModel = new EntityDeletionOrUpdateAdapter<PreferenceModel>(__db) {
      @Override
      public String createQuery() {
        // A null id binds NULL, and `id = NULL` is never true in SQL, so such a model deletes
        // nothing.
        return "DELETE FROM `preferences` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PreferenceModel value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfPreferenceModel = new EntityDeletionOrUpdateAdapter<PreferenceModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT undoes this statement's changes and throws if the new values break a
        // constraint. Placeholders 1 to 9 carry the new values and 10 selects the row, so a model
        // whose id matches no row changes nothing.
        return "UPDATE OR ABORT `preferences` SET `id` = ?,`commandDataId` = ?,`commandType` = ?,`image` = ?,`name` = ?,`number` = ?,`tabNumber` = ?,`userEmail` = ?,`isAndroid` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PreferenceModel value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getCommandDataId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCommandDataId());
        }
        if (value.getCommandType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCommandType());
        }
        if (value.getImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImage());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        stmt.bindLong(6, value.getNumber());
        stmt.bindLong(7, value.getTabNumber());
        if (value.getUserEmail() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUserEmail());
        }
        final int _tmp;
        _tmp = value.isAndroid() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        // The tenth placeholder is the same id as the first, so the row is found and keeps its id.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getId());
        }
      }
    };
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row is removed.
        final String _query = "DELETE FROM preferences";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePreferencePosition = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new number and 2 the id; the method below binds in that order.
        final String _query = "UPDATE preferences SET number = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePreferenceName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE preferences SET name = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertPreference(PreferenceModel preferenceModel) {
    // setTransactionSuccessful is reached only if the insert does not throw, and endTransaction in
    // finally then commits or rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPreferenceModel.insert(preferenceModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(PreferenceModel... preferences) {
    __db.beginTransaction();
    try {
      // All models go in within one transaction, so if any insert throws, the earlier ones in the
      // batch are rolled back too.
      __insertionAdapterOfPreferenceModel.insert(preferences);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<PreferenceModel> preferenceModels) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfPreferenceModel.insert(preferenceModels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(PreferenceModel preference) {
    __db.beginTransaction();
    try {
      // handle binds the model's id and runs the delete for it.
      __deletionAdapterOfPreferenceModel.handle(preference);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(PreferenceModel preference) {
    __db.beginTransaction();
    try {
      __updateAdapterOfPreferenceModel.handle(preference);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it returns to the shared slot even when execution throws.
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
  public void updatePreferencePosition(String preferenceId, int number) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePreferencePosition.acquire();
    __db.beginTransaction();
    try {
      // For example, updatePreferencePosition("p1", 4) binds 4 to ?1 and "p1" to ?2, giving SET
      // number = 4 WHERE id = 'p1'. An unknown or null id updates zero rows without error.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, number);
      _argIndex = 2;
      if (preferenceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, preferenceId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePreferencePosition.release(_stmt);
    }
  }

  @Override
  public void updatePreferenceName(String preferenceId, String newLabel) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePreferenceName.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null newLabel stores NULL in the name column instead of being skipped.
      if (newLabel == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, newLabel);
      }
      _argIndex = 2;
      if (preferenceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, preferenceId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePreferenceName.release(_stmt);
    }
  }

  @Override
  public List<PreferenceModel> getAll() {
    final String _sql = "SELECT * FROM preferences";
    // The query takes zero arguments and is released in finally, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name once per query, so the mapping does not depend on the column
      // order of SELECT *. getColumnIndexOrThrow throws if the table lacks any of them.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCommandDataId = _cursor.getColumnIndexOrThrow("commandDataId");
      final int _cursorIndexOfCommandType = _cursor.getColumnIndexOrThrow("commandType");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfTabNumber = _cursor.getColumnIndexOrThrow("tabNumber");
      final int _cursorIndexOfUserEmail = _cursor.getColumnIndexOrThrow("userEmail");
      final int _cursorIndexOfIsAndroid = _cursor.getColumnIndexOrThrow("isAndroid");
      // getCount presizes the list. An empty table gives an empty list, never null.
      final List<PreferenceModel> _result = new ArrayList<PreferenceModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PreferenceModel _item;
        _item = new PreferenceModel();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpCommandDataId;
        _tmpCommandDataId = _cursor.getString(_cursorIndexOfCommandDataId);
        _item.setCommandDataId(_tmpCommandDataId);
        final String _tmpCommandType;
        _tmpCommandType = _cursor.getString(_cursorIndexOfCommandType);
        _item.setCommandType(_tmpCommandType);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _item.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpNumber;
        _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
        _item.setNumber(_tmpNumber);
        final int _tmpTabNumber;
        _tmpTabNumber = _cursor.getInt(_cursorIndexOfTabNumber);
        _item.setTabNumber(_tmpTabNumber);
        final String _tmpUserEmail;
        _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
        _item.setUserEmail(_tmpUserEmail);
        final boolean _tmpIsAndroid;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsAndroid);
        // Any nonzero stored value reads back as true.
        _tmpIsAndroid = _tmp != 0;
        _item.setIsAndroid(_tmpIsAndroid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PreferenceModel getById(String preferenceId) {
    final String _sql = "SELECT * FROM preferences WHERE id = ?";
    // One argument slot, filled with the id below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which matches no row, so the method returns null.
    if (preferenceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, preferenceId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCommandDataId = _cursor.getColumnIndexOrThrow("commandDataId");
      final int _cursorIndexOfCommandType = _cursor.getColumnIndexOrThrow("commandType");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfTabNumber = _cursor.getColumnIndexOrThrow("tabNumber");
      final int _cursorIndexOfUserEmail = _cursor.getColumnIndexOrThrow("userEmail");
      final int _cursorIndexOfIsAndroid = _cursor.getColumnIndexOrThrow("isAndroid");
      final PreferenceModel _result;
      // Only the first row is read. When no row matches, the result is null, so callers must
      // handle null.
      if(_cursor.moveToFirst()) {
        _result = new PreferenceModel();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpCommandDataId;
        _tmpCommandDataId = _cursor.getString(_cursorIndexOfCommandDataId);
        _result.setCommandDataId(_tmpCommandDataId);
        final String _tmpCommandType;
        _tmpCommandType = _cursor.getString(_cursorIndexOfCommandType);
        _result.setCommandType(_tmpCommandType);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _result.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final int _tmpNumber;
        _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
        _result.setNumber(_tmpNumber);
        final int _tmpTabNumber;
        _tmpTabNumber = _cursor.getInt(_cursorIndexOfTabNumber);
        _result.setTabNumber(_tmpTabNumber);
        final String _tmpUserEmail;
        _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
        _result.setUserEmail(_tmpUserEmail);
        final boolean _tmpIsAndroid;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsAndroid);
        _tmpIsAndroid = _tmp != 0;
        _result.setIsAndroid(_tmpIsAndroid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PreferenceModel> getPreferencesByTabNumber(int tabNumber) {
    // ORDER BY number returns the tab's entries in ascending position, as set by
    // updatePreferencePosition. Entries with equal numbers come in no guaranteed order.
    final String _sql = "SELECT * FROM preferences WHERE tabNumber = ? ORDER BY number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tabNumber);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCommandDataId = _cursor.getColumnIndexOrThrow("commandDataId");
      final int _cursorIndexOfCommandType = _cursor.getColumnIndexOrThrow("commandType");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfTabNumber = _cursor.getColumnIndexOrThrow("tabNumber");
      final int _cursorIndexOfUserEmail = _cursor.getColumnIndexOrThrow("userEmail");
      final int _cursorIndexOfIsAndroid = _cursor.getColumnIndexOrThrow("isAndroid");
      final List<PreferenceModel> _result = new ArrayList<PreferenceModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PreferenceModel _item;
        _item = new PreferenceModel();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpCommandDataId;
        _tmpCommandDataId = _cursor.getString(_cursorIndexOfCommandDataId);
        _item.setCommandDataId(_tmpCommandDataId);
        final String _tmpCommandType;
        _tmpCommandType = _cursor.getString(_cursorIndexOfCommandType);
        _item.setCommandType(_tmpCommandType);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _item.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpNumber;
        _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
        _item.setNumber(_tmpNumber);
        final int _tmpTabNumber;
        _tmpTabNumber = _cursor.getInt(_cursorIndexOfTabNumber);
        _item.setTabNumber(_tmpTabNumber);
        final String _tmpUserEmail;
        _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
        _item.setUserEmail(_tmpUserEmail);
        final boolean _tmpIsAndroid;
        // Same nonzero-means-true rule as the other readers, written inline.
        _tmpIsAndroid = _cursor.getInt(_cursorIndexOfIsAndroid) != 0;
        _item.setIsAndroid(_tmpIsAndroid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
