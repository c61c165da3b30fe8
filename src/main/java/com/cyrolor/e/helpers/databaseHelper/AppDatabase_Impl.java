/*
 * Creates, checks and opens the app's local SQLite store of seven tables, and hands out one
 * data-access object per table. RoomOpenHelper drives the delegate built in createOpenHelper. On a
 * fresh database it runs createAllTables and then onCreate. On an upgrade it runs
 * validateMigration after the migrations, which compares each live table with its expected shape.
 * Every open ends in onOpen, which records the handle and starts the invalidation tracker over the
 * same seven table names. clearAllTables empties every table in one transaction. Each DAO getter
 * builds its object lazily against this database and caches it in a volatile field.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is written once, under the lock, by its getter. Being volatile
   * lets the getter's unlocked first read see a fully built instance published by another thread.
   */
  private volatile PreferenceDao _preferenceDao;

  private volatile AppEntityDao _appEntityDao;

  private volatile ContactEntityDao _contactEntityDao;

  private volatile HarmonyActivityEntityDao _harmonyActivityEntityDao;

  private volatile AlexaTextDao _alexaTextDao;

  private volatile IftttEntityDao _iftttEntityDao;

  private volatile TeclaSwitchDao _teclaSwitchDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper calls these delegate methods at create, upgrade and open time. The trailing
    // string argument must equal the value inserted into room_master_table below, or opening an
    // existing database fails Room's identity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table except tecla_switch is keyed by a nullable TEXT id that the caller supplies.
        // Each column's name, type and key position here must match the TableInfo built for it in
        // validateMigration, or that check throws after a migration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_entities` (`name` TEXT, `url` TEXT, `icon` TEXT, `deviceType` TEXT, `id` TEXT, `deviceId` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `alexa_text_entities` (`text` TEXT, `id` TEXT, `deviceId` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact_entities` (`familyName` TEXT, `givenName` TEXT, `imageData` TEXT, `phoneNumber` TEXT, `message` TEXT, `subject` TEXT, `email` TEXT, `type` TEXT, `imageUrl` TEXT, `imageContent` BLOB, `id` TEXT, `deviceId` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `harmony_activities` (`activityId` TEXT, `actionName` TEXT, `name` TEXT, `hubId` TEXT, `imageUrl` TEXT, `id` TEXT, `deviceId` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `preferences` (`id` TEXT, `commandDataId` TEXT, `commandType` TEXT, `image` TEXT, `name` TEXT, `number` INTEGER, `tabNumber` INTEGER, `userEmail` TEXT, `isAndroid` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ifttt_entities` (`name` TEXT, `showAgain` INTEGER, `id` TEXT, `deviceId` TEXT, PRIMARY KEY(`id`))");
        // tecla_switch alone uses an INTEGER AUTOINCREMENT key, so SQLite assigns ids itself and
        // never reuses one after a row is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tecla_switch` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `losantId` TEXT, `switchId` INTEGER, `showAgain` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at id 42, so running creation again overwrites that
        // row instead of adding a second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e90e00d9b1b1255dc3f09cb54a631ce0\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the same seven tables that createAllTables makes, but not room_master_table; a
        // later createAllTables rewrites that table's row.
        _db.execSQL("DROP TABLE IF EXISTS `app_entities`");
        _db.execSQL("DROP TABLE IF EXISTS `alexa_text_entities`");
        _db.execSQL("DROP TABLE IF EXISTS `contact_entities`");
        _db.execSQL("DROP TABLE IF EXISTS `harmony_activities`");
        _db.execSQL("DROP TABLE IF EXISTS `preferences`");
        _db.execSQL("DROP TABLE IF EXISTS `ifttt_entities`");
        _db.execSQL("DROP TABLE IF EXISTS `tecla_switch`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks registered on the database builder and is null when none
        // were added, hence the check before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The base class keeps this handle; it must be set before tracking starts so that later
        // work has the open database.
        mDatabase = _db;
        // Begins tracking writes to the tables named in createInvalidationTracker, so observers
        // can be told when those tables change.
        internalInitInvalidationTracker(_db);
      }

      // Runs after migrations have been applied. For each table it builds the expected TableInfo
      // and compares it with the live schema read by TableInfo.read. The first mismatch throws
      // IllegalStateException showing both shapes, so an incomplete migration fails as soon as the
      // database opens instead of later, at query time.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAppEntities = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, type affinity, notNull (false for every column here) and
        // primary-key position (1 for id, 0 for all other columns). The map's initial capacity
        // equals the column count.
        _columnsAppEntities.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsAppEntities.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsAppEntities.put("icon", new TableInfo.Column("icon", "TEXT", false, 0));
        _columnsAppEntities.put("deviceType", new TableInfo.Column("deviceType", "TEXT", false, 0));
        _columnsAppEntities.put("id", new TableInfo.Column("id", "TEXT", false, 1));
        _columnsAppEntities.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppEntities = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoAppEntities = new TableInfo("app_entities", _columnsAppEntities, _foreignKeysAppEntities);
        final TableInfo _existingAppEntities = TableInfo.read(_db, "app_entities");
        // TableInfo equality compares the table name, the column map and the foreign keys; none of
        // these tables declares a foreign key, so the set is empty.
        if (! _infoAppEntities.equals(_existingAppEntities)) {
          throw new IllegalStateException("Migration didn't properly handle app_entities(com.cyrolor.e.models.firebaseModels.AppEntity).\n"
                  + " Expected:\n" + _infoAppEntities + "\n"
                  + " Found:\n" + _existingAppEntities);
        }
        final HashMap<String, TableInfo.Column> _columnsAlexaTextEntities = new HashMap<String, TableInfo.Column>(3);
        _columnsAlexaTextEntities.put("text", new TableInfo.Column("text", "TEXT", false, 0));
        _columnsAlexaTextEntities.put("id", new TableInfo.Column("id", "TEXT", false, 1));
        _columnsAlexaTextEntities.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlexaTextEntities = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoAlexaTextEntities = new TableInfo("alexa_text_entities", _columnsAlexaTextEntities, _foreignKeysAlexaTextEntities);
        final TableInfo _existingAlexaTextEntities = TableInfo.read(_db, "alexa_text_entities");
        if (! _infoAlexaTextEntities.equals(_existingAlexaTextEntities)) {
          throw new IllegalStateException("Migration didn't properly handle alexa_text_entities(com.cyrolor.e.models.firebaseModels.AlexaTextEntity).\n"
                  + " Expected:\n" + _infoAlexaTextEntities + "\n"
                  + " Found:\n" + _existingAlexaTextEntities);
        }
        final HashMap<String, TableInfo.Column> _columnsContactEntities = new HashMap<String, TableInfo.Column>(12);
        _columnsContactEntities.put("familyName", new TableInfo.Column("familyName", "TEXT", false, 0));
        _columnsContactEntities.put("givenName", new TableInfo.Column("givenName", "TEXT", false, 0));
        _columnsContactEntities.put("imageData", new TableInfo.Column("imageData", "TEXT", false, 0));
        _columnsContactEntities.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", false, 0));
        _columnsContactEntities.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        _columnsContactEntities.put("subject", new TableInfo.Column("subject", "TEXT", false, 0));
        _columnsContactEntities.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsContactEntities.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsContactEntities.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0));
        _columnsContactEntities.put("imageContent", new TableInfo.Column("imageContent", "BLOB", false, 0));
        _columnsContactEntities.put("id", new TableInfo.Column("id", "TEXT", false, 1));
        _columnsContactEntities.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactEntities = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoContactEntities = new TableInfo("contact_entities", _columnsContactEntities, _foreignKeysContactEntities);
        final TableInfo _existingContactEntities = TableInfo.read(_db, "contact_entities");
        if (! _infoContactEntities.equals(_existingContactEntities)) {
          throw new IllegalStateException("Migration didn't properly handle contact_entities(com.cyrolor.e.models.firebaseModels.ContactEntity).\n"
                  + " Expected:\n" + _infoContactEntities + "\n"
                  + " Found:\n" + _existingContactEntities);
        }
        final HashMap<String, TableInfo.Column> _columnsHarmonyActivities = new HashMap<String, TableInfo.Column>(7);
        _columnsHarmonyActivities.put("activityId", new TableInfo.Column("activityId", "TEXT", false, 0));
        _columnsHarmonyActivities.put("actionName", new TableInfo.Column("actionName", "TEXT", false, 0));
        _columnsHarmonyActivities.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsHarmonyActivities.put("hubId", new TableInfo.Column("hubId", "TEXT", false, 0));
        _columnsHarmonyActivities.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0));
        _columnsHarmonyActivities.put("id", new TableInfo.Column("id", "TEXT", false, 1));
        _columnsHarmonyActivities.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHarmonyActivities = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoHarmonyActivities = new TableInfo("harmony_activities", _columnsHarmonyActivities, _foreignKeysHarmonyActivities);
        final TableInfo _existingHarmonyActivities = TableInfo.read(_db, "harmony_activities");
        if (! _infoHarmonyActivities.equals(_existingHarmonyActivities)) {
          throw new IllegalStateException("Migration didn't properly handle harmony_activities(com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity).\n"
                  + " Expected:\n" + _infoHarmonyActivities + "\n"
                  + " Found:\n" + _existingHarmonyActivities);
        }
        final HashMap<String, TableInfo.Column> _columnsPreferences = new HashMap<String, TableInfo.Column>(9);
        // The order of puts does not matter, because the comparison is between maps; id being
        // listed first here changes nothing.
        _columnsPreferences.put("id", new TableInfo.Column("id", "TEXT", false, 1));
        _columnsPreferences.put("commandDataId", new TableInfo.Column("commandDataId", "TEXT", false, 0));
        _columnsPreferences.put("commandType", new TableInfo.Column("commandType", "TEXT", false, 0));
        _columnsPreferences.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsPreferences.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPreferences.put("number", new TableInfo.Column("number", "INTEGER", false, 0));
        _columnsPreferences.put("tabNumber", new TableInfo.Column("tabNumber", "INTEGER", false, 0));
        _columnsPreferences.put("userEmail", new TableInfo.Column("userEmail", "TEXT", false, 0));
        _columnsPreferences.put("isAndroid", new TableInfo.Column("isAndroid", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPreferences = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoPreferences = new TableInfo("preferences", _columnsPreferences, _foreignKeysPreferences);
        final TableInfo _existingPreferences = TableInfo.read(_db, "preferences");
        if (! _infoPreferences.equals(_existingPreferences)) {
          throw new IllegalStateException("Migration didn't properly handle preferences(com.cyrolor.e.models.firebaseModels.PreferenceModel).\n"
                  + " Expected:\n" + _infoPreferences + "\n"
                  + " Found:\n" + _existingPreferences);
        }
        final HashMap<String, TableInfo.Column> _columnsIftttEntities = new HashMap<String, TableInfo.Column>(4);
        _columnsIftttEntities.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsIftttEntities.put("showAgain", new TableInfo.Column("showAgain", "INTEGER", false, 0));
        _columnsIftttEntities.put("id", new TableInfo.Column("id", "TEXT", false, 1));
        _columnsIftttEntities.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIftttEntities = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoIftttEntities = new TableInfo("ifttt_entities", _columnsIftttEntities, _foreignKeysIftttEntities);
        final TableInfo _existingIftttEntities = TableInfo.read(_db, "ifttt_entities");
        if (! _infoIftttEntities.equals(_existingIftttEntities)) {
          throw new IllegalStateException("Migration didn't properly handle ifttt_entities(com.cyrolor.e.models.firebaseModels.IftttEntity).\n"
                  + " Expected:\n" + _infoIftttEntities + "\n"
                  + " Found:\n" + _existingIftttEntities);
        }
        final HashMap<String, TableInfo.Column> _columnsTeclaSwitch = new HashMap<String, TableInfo.Column>(4);
        // The expected id has INTEGER type and key position 1. AUTOINCREMENT is not a column
        // attribute that TableInfo.Column records, so it plays no part in this comparison.
        _columnsTeclaSwitch.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTeclaSwitch.put("losantId", new TableInfo.Column("losantId", "TEXT", false, 0));
        _columnsTeclaSwitch.put("switchId", new TableInfo.Column("switchId", "INTEGER", false, 0));
        _columnsTeclaSwitch.put("showAgain", new TableInfo.Column("showAgain", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTeclaSwitch = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoTeclaSwitch = new TableInfo("tecla_switch", _columnsTeclaSwitch, _foreignKeysTeclaSwitch);
        final TableInfo _existingTeclaSwitch = TableInfo.read(_db, "tecla_switch");
        if (! _infoTeclaSwitch.equals(_existingTeclaSwitch)) {
          throw new IllegalStateException("Migration didn't properly handle tecla_switch(com.cyrolor.e.models.TeclaSwitchDb).\n"
                  + " Expected:\n" + _infoTeclaSwitch + "\n"
                  + " Found:\n" + _existingTeclaSwitch);
        }
      }
    }, "e90e00d9b1b1255dc3f09cb54a631ce0");
    // The version (7, passed to the Delegate) must rise with every schema change. Otherwise
    // existing installs keep the old tables and never run a migration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the builder's configuration supplies the SQLite implementation; the
    // callback built above is what carries out create, upgrade and open.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All seven deletes share one transaction. If any statement throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back, leaving every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `app_entities`");
      _db.execSQL("DELETE FROM `alexa_text_entities`");
      _db.execSQL("DELETE FROM `contact_entities`");
      _db.execSQL("DELETE FROM `harmony_activities`");
      _db.execSQL("DELETE FROM `preferences`");
      _db.execSQL("DELETE FROM `ifttt_entities`");
      _db.execSQL("DELETE FROM `tecla_switch`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs whether or not the deletes succeeded. The WAL checkpoint writes the
      // log back into the main database file, and VACUUM is run only when no enclosing transaction
      // is still open, because SQLite rejects VACUUM inside a transaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables created above, since the tracker watches changes by table
    // name.
    return new InvalidationTracker(this, "app_entities","alexa_text_entities","contact_entities","harmony_activities","preferences","ifttt_entities","tecla_switch");
  }

  /**
   * Double-checked locking: the fast path returns the cached DAO without locking; on a miss it
   * locks this database and checks again, so concurrent first callers all receive the same
   * PreferenceDao_Impl.
   */
  @Override
  public PreferenceDao preferenceDao() {
    if (_preferenceDao != null) {
      return _preferenceDao;
    } else {
      synchronized(this) {
        if(_preferenceDao == null) {
          _preferenceDao = new PreferenceDao_Impl(this);
        }
        return _preferenceDao;
      }
    }
  }

  /**
   * Same lazy, locked pattern as preferenceDao; the AppEntityDao_Impl is built once with this
   * database.
   */
  @Override
  public AppEntityDao appEntityDao() {
    if (_appEntityDao != null) {
      return _appEntityDao;
    } else {
      synchronized(this) {
        if(_appEntityDao == null) {
          _appEntityDao = new AppEntityDao_Impl(this);
        }
        return _appEntityDao;
      }
    }
  }

  @Override
  public ContactEntityDao contactEntityDao() {
    if (_contactEntityDao != null) {
      return _contactEntityDao;
    } else {
      synchronized(this) {
        if(_contactEntityDao == null) {
          _contactEntityDao = new ContactEntityDao_Impl(this);
        }
        return _contactEntityDao;
      }
    }
  }

  /**
   * Built once and then shared; every caller gets the same HarmonyActivityEntityDao_Impl bound to
   * this database.
   */
  @Override
  public HarmonyActivityEntityDao harmonyActivityEntityDao() {
    if (_harmonyActivityEntityDao != null) {
      return _harmonyActivityEntityDao;
    } else {
      synchronized(this) {
        if(_harmonyActivityEntityDao == null) {
          _harmonyActivityEntityDao = new HarmonyActivityEntityDao_Impl(this);
        }
        return _harmonyActivityEntityDao;
      }
    }
  }

  @Override
  public AlexaTextDao alexaTextDao() {
    if (_alexaTextDao != null) {
      return _alexaTextDao;
    } else {
      synchronized(this) {
        if(_alexaTextDao == null) {
          _alexaTextDao = new AlexaTextDao_Impl(this);
        }
        return _alexaTextDao;
      }
    }
  }

  @Override
  public IftttEntityDao iftttEntityDao() {
    if (_iftttEntityDao != null) {
      return _iftttEntityDao;
    } else {
      synchronized(this) {
        if(_iftttEntityDao == null) {
          _iftttEntityDao = new IftttEntityDao_Impl(this);
        }
        return _iftttEntityDao;
      }
    }
  }

  /**
   * The last getter follows the same pattern; the shared lock on this database is held only while
   * the instance is first created.
   */
  @Override
  public TeclaSwitchDao teclaSwitchDao() {
    if (_teclaSwitchDao != null) {
      return _teclaSwitchDao;
    } else {
      synchronized(this) {
        if(_teclaSwitchDao == null) {
          _teclaSwitchDao = new TeclaSwitchDao_Impl(this);
        }
        return _teclaSwitchDao;
      }
    }
  }
}
