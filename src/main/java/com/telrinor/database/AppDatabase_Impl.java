package com.telrinor.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class implements AppDatabase for Room, which loads it by name from Room.databaseBuilder. It
 * creates, checks and tracks the single EVENT table at version 7.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so the unlocked first check in eventDAO sees a fully built instance.
  private volatile EventDAO _eventDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper gets this schema's identity hash twice: as the hash it writes and as the
    // legacy hash it also accepts. Opening a file that holds any other hash fails.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns follow the order EventDAO_Impl binds them in, which is also the EVENT_NEW
        // table MIGRATION_6_7 builds. A migrated file and a new one therefore validate alike.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EVENT` (`event_id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT, `start_date` INTEGER, `end_date` INTEGER, `admin_event` INTEGER NOT NULL, `event_time` TEXT, `alarm_time` TEXT, `alarm_repeat_position` INTEGER NOT NULL, `google_event_id` INTEGER, `google_reminder_id` INTEGER, `birthday_event_id` INTEGER, `birthday_reminder_id` INTEGER, `is_original_event` INTEGER NOT NULL, `repeat_event_id` TEXT, `is_user_event` INTEGER NOT NULL)");
        // Created first, so the INSERT below has its table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The same hash is passed to RoomOpenHelper below, which writes it again after create and
        // after each migration and checks it on every open.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d2f5a91c4e83b06a1f9d7c25e4b8036')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this for a destructive migration. EVENT is the only table, so every event is
        // lost.
        _db.execSQL("DROP TABLE IF EXISTS `EVENT`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Assigned before the tracker and callbacks run, since both use the open database.
        mDatabase = _db;
        // Sets up the triggers that let LiveData queries on EVENT re-run after a write.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Room runs this before migrations. With no FTS tables here, no triggers match.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Default values are left null here, so the DEFAULT 1 and DEFAULT 0 of MIGRATION_6_7 are
        // not compared. Types, NOT NULL flags and the primary key are.
        final HashMap<String, TableInfo.Column> _columnsEVENT = new HashMap<String, TableInfo.Column>(15);
        // The 1 is the primary-key position. notNull is false, matching the plain INTEGER PRIMARY
        // KEY in the CREATE.
        _columnsEVENT.put("event_id", new TableInfo.Column("event_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("start_date", new TableInfo.Column("start_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("admin_event", new TableInfo.Column("admin_event", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("event_time", new TableInfo.Column("event_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("alarm_time", new TableInfo.Column("alarm_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("alarm_repeat_position", new TableInfo.Column("alarm_repeat_position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("google_event_id", new TableInfo.Column("google_event_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("google_reminder_id", new TableInfo.Column("google_reminder_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("birthday_event_id", new TableInfo.Column("birthday_event_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("birthday_reminder_id", new TableInfo.Column("birthday_reminder_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("is_original_event", new TableInfo.Column("is_original_event", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("repeat_event_id", new TableInfo.Column("repeat_event_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEVENT.put("is_user_event", new TableInfo.Column("is_user_event", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEVENT = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEVENT = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEVENT = new TableInfo("EVENT", _columnsEVENT, _foreignKeysEVENT, _indicesEVENT);
        final TableInfo _existingEVENT = TableInfo.read(_db, "EVENT");
        // Any difference in columns, keys or indices fails the open with both descriptions in the
        // message.
        if (! _infoEVENT.equals(_existingEVENT)) {
          return new RoomOpenHelper.ValidationResult(false, "EVENT(com.telrinor.database.EventEntity).\n"
                  + " Expected:\n" + _infoEVENT + "\n"
                  + " Found:\n" + _existingEVENT);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7d2f5a91c4e83b06a1f9d7c25e4b8036", "7d2f5a91c4e83b06a1f9d7c25e4b8036");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so Room's builder chooses the SQLite
    // implementation.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views; EVENT is the only table observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the table names given here get triggers; a table added later must be listed too.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EVENT");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // EVENT has no foreign keys, so no PRAGMA foreign_keys handling is needed around the delete.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `EVENT`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction, so the delete is in the main file before VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped while an outer one is open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EventDAO eventDAO() {
    if (_eventDAO != null) {
      return _eventDAO;
    } else {
      // Double-checked locking: only one EventDAO_Impl is ever built for this database.
      synchronized(this) {
        if(_eventDAO == null) {
          _eventDAO = new EventDAO_Impl(this);
        }
        return _eventDAO;
      }
    }
  }
}
