/*
 * Maps ContactEntity objects to rows of contact_entities and back through a RoomDatabase. Writes
 * use statements built once in the constructor: an insertion adapter that replaces any conflicting
 * row, an update adapter and a delete adapter both keyed on id, and a shared statement that
 * empties the table. Each write method wraps its statement in beginTransaction,
 * setTransactionSuccessful and endTransaction. If the statement throws, the success mark is
 * skipped and endTransaction rolls the change back. Reads acquire a pooled RoomSQLiteQuery, build
 * a new ContactEntity from each cursor row column by column, and close the cursor and release the
 * query in finally.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrolor.e.models.firebaseModels.ContactEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO implementation for the contact_entities table. Every write runs in its own
 * transaction; imageContent is the only BLOB column.
 */
@SuppressWarnings("unchecked")
public class ContactEntityDao_Impl implements ContactEntityDao {
  /**
   * Owns the connection and the transactions; every adapter and statement below is tied to it.
   */
  private final RoomDatabase __db;

  /**
   * Reused for every insert: its statement is compiled once and rebound for each entity.
   */
  private final EntityInsertionAdapter __insertionAdapterOfContactEntity;

  /**
   * Used by delete(); it binds only the id.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfContactEntity;

  /**
   * Used by update(); it binds all twelve columns plus the id again for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfContactEntity;

  /**
   * Statement without arguments that is borrowed and given back in nukeTable, so repeated calls
   * can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public ContactEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Bind index n must stay in step with the n-th column named in the INSERT. Adding a field
    // means changing both the SQL and the binds.
    this.__insertionAdapterOfContactEntity = new EntityInsertionAdapter<ContactEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that inserting a contact which conflicts with an existing row deletes
        // the old row and writes the new one, so insert also serves as an upsert. Every column is
        // overwritten, and a field left null in the entity becomes NULL.
        return "INSERT OR REPLACE INTO `contact_entities`(`familyName`,`givenName`,`imageData`,`phoneNumber`,`message`,`subject`,`email`,`type`,`imageUrl`,`imageContent`,`id`,`deviceId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
        // Each nullable getter is checked first, so a null value is written as SQL NULL and
        // bindString is only ever given non-null text.
        if (value.getFamilyName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFamilyName());
        }
        if (value.getGivenName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGivenName());
        }
        if (value.getImageData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImageData());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneNumber());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessage());
        }
        if (value.getSubject() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubject());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEmail());
        }
        if (value.getType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getType());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getImageUrl());
        }
        // imageContent is the one value bound as a blob; the others are text, so the icon bytes
        // come back unchanged through getBlob.
        if (value.getImageContent() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindBlob(10, value.getImageContent());
        }
        if (value.getId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDeviceId());
        }
      }
    };
    // Deletes by id alone and ignores the other fields of the entity passed in. An id that matches
    // no row deletes nothing.
    this.__deletionAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `contact_entities` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
        // A null id binds NULL, and `id = NULL` is never true in SQL, so no row is deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    // Rewrites all twelve columns of the row whose id matches, including id itself with the same
    // value. OR ABORT makes a constraint failure abort the statement, and the exception skips
    // setTransactionSuccessful in update(). An id with no row changes nothing and creates no row.
    this.__updateAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `contact_entities` SET `familyName` = ?,`givenName` = ?,`imageData` = ?,`phoneNumber` = ?,`message` = ?,`subject` = ?,`email` = ?,`type` = ?,`imageUrl` = ?,`imageContent` = ?,`id` = ?,`deviceId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
        if (value.getFamilyName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFamilyName());
        }
        if (value.getGivenName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGivenName());
        }
        if (value.getImageData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImageData());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneNumber());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessage());
        }
        if (value.getSubject() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubject());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEmail());
        }
        if (value.getType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getType());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getImageUrl());
        }
        if (value.getImageContent() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindBlob(10, value.getImageContent());
        }
        if (value.getId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDeviceId());
        }
        // Index 13 feeds the WHERE clause with the same id as index 11.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getId());
        }
      }
    };
    // The SQL has no placeholders, so nothing needs binding between acquire and execute.
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM contact_entities";
        return _query;
      }
    };
  }

  @Override
  public void insertContactEntity(ContactEntity contactEntity) {
    // Begin, mark successful, end: if insert throws, the mark is skipped and endTransaction rolls
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfContactEntity.insert(contactEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(ContactEntity... contactEntities) {
    // All entities go into one transaction, so either every entity is written or none is. An empty
    // array commits an empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfContactEntity.insert(contactEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ContactEntity contactEntity) {
    __db.beginTransaction();
    try {
      // handle runs the DELETE bound to this entity's id.
      __deletionAdapterOfContactEntity.handle(contactEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ContactEntity contactEntity) {
    __db.beginTransaction();
    try {
      // handle runs the UPDATE once for this entity, inside the same transaction pattern as the
      // writes above.
      __updateAdapterOfContactEntity.handle(contactEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it is returned even when the delete throws.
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
  public List<ContactEntity> getAll() {
    // Full table scan without ORDER BY, so the order of the list is whatever order SQLite returns.
    final String _sql = "SELECT * FROM contact_entities";
    // Zero arguments; the pooled query must be released in finally, which happens below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is absent from the result.
      final int _cursorIndexOfFamilyName = _cursor.getColumnIndexOrThrow("familyName");
      final int _cursorIndexOfGivenName = _cursor.getColumnIndexOrThrow("givenName");
      final int _cursorIndexOfImageData = _cursor.getColumnIndexOrThrow("imageData");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
      final int _cursorIndexOfImageContent = _cursor.getColumnIndexOrThrow("imageContent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      // Presized to the row count. An empty table yields an empty list, never null.
      final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ContactEntity _item;
        _item = new ContactEntity();
        final String _tmpFamilyName;
        _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
        _item.setFamilyName(_tmpFamilyName);
        final String _tmpGivenName;
        _tmpGivenName = _cursor.getString(_cursorIndexOfGivenName);
        _item.setGivenName(_tmpGivenName);
        final String _tmpImageData;
        _tmpImageData = _cursor.getString(_cursorIndexOfImageData);
        _item.setImageData(_tmpImageData);
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        _item.setPhoneNumber(_tmpPhoneNumber);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final String _tmpSubject;
        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
        _item.setSubject(_tmpSubject);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _item.setEmail(_tmpEmail);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _item.setImageUrl(_tmpImageUrl);
        final byte[] _tmpImageContent;
        // getBlob returns null for a NULL column, so a contact stored without image bytes reads
        // back with a null imageContent.
        _tmpImageContent = _cursor.getBlob(_cursorIndexOfImageContent);
        _item.setImageContent(_tmpImageContent);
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
      // Runs even when reading throws, so the cursor is closed and the pooled query is returned in
      // every case.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ContactEntity getById(String contactEntityId) {
    final String _sql = "SELECT * FROM contact_entities WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which equals no id, so the lookup then returns null.
    if (contactEntityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contactEntityId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFamilyName = _cursor.getColumnIndexOrThrow("familyName");
      final int _cursorIndexOfGivenName = _cursor.getColumnIndexOrThrow("givenName");
      final int _cursorIndexOfImageData = _cursor.getColumnIndexOrThrow("imageData");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
      final int _cursorIndexOfImageContent = _cursor.getColumnIndexOrThrow("imageContent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final ContactEntity _result;
      // Only the first row is read. With no match the method returns null rather than an empty
      // entity.
      if(_cursor.moveToFirst()) {
        _result = new ContactEntity();
        final String _tmpFamilyName;
        _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
        _result.setFamilyName(_tmpFamilyName);
        final String _tmpGivenName;
        _tmpGivenName = _cursor.getString(_cursorIndexOfGivenName);
        _result.setGivenName(_tmpGivenName);
        final String _tmpImageData;
        _tmpImageData = _cursor.getString(_cursorIndexOfImageData);
        _result.setImageData(_tmpImageData);
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        _result.setPhoneNumber(_tmpPhoneNumber);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
        final String _tmpSubject;
        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
        _result.setSubject(_tmpSubject);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _result.setImageUrl(_tmpImageUrl);
        final byte[] _tmpImageContent;
        _tmpImageContent = _cursor.getBlob(_cursorIndexOfImageContent);
        _result.setImageContent(_tmpImageContent);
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
