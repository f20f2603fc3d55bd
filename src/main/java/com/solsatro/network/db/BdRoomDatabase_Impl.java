/*
 * Room database implementation for one table, table_update_version, at schema version 1.
 * createOpenHelper supplies a RoomOpenHelper delegate that creates, drops and validates that table
 * and records the identity hash in room_master_table. createInvalidationTracker watches the same
 * table, and updateDao lazily builds one UpdateDao_Impl that all callers of this instance share.
 */
package com.solsatro.network.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BdRoomDatabase_Impl extends BdRoomDatabase {
  // volatile so that the unsynchronized first read in updateDao sees a fully built UpdateDao_Impl
  // published by another thread.
  private volatile UpdateDao _updateDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 is the schema version that the helper compares with the version stored in the database
    // file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // id is the TEXT primary key and app_id is NOT NULL as well; the other five columns accept
        // null, matching the notNull flags checked in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_update_version` (`id` TEXT NOT NULL, `app_id` TEXT NOT NULL, `is_force` INTEGER, `update_content` TEXT, `version_code` INTEGER, `version_name` TEXT, `ignore_update` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash, which is the same string passed as the first hash to
        // RoomOpenHelper; INSERT OR REPLACE keeps a single row if this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '59e35f916c8096736f1c00743b42e184')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // Only the data table is dropped and room_master_table stays; registered callbacks are
        // then told through onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `table_update_version`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // mDatabase is set and the tracker initialised before any user onOpen callback runs, so
        // those callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTableUpdateVersion = new HashMap<String, TableInfo.Column>(7);
        // The Column arguments are name, type, notNull and primary key position: id is position 1,
        // and 0 on every other column means it is not part of the key.
        _columnsTableUpdateVersion.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableUpdateVersion.put("app_id", new TableInfo.Column("app_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableUpdateVersion.put("is_force", new TableInfo.Column("is_force", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableUpdateVersion.put("update_content", new TableInfo.Column("update_content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableUpdateVersion.put("version_code", new TableInfo.Column("version_code", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableUpdateVersion.put("version_name", new TableInfo.Column("version_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableUpdateVersion.put("ignore_update", new TableInfo.Column("ignore_update", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableUpdateVersion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableUpdateVersion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableUpdateVersion = new TableInfo("table_update_version", _columnsTableUpdateVersion, _foreignKeysTableUpdateVersion, _indicesTableUpdateVersion);
        // This is the schema actually on disk; any difference in columns, types, nullability, key
        // position, foreign keys or indices makes equals fail, and the result then carries both
        // descriptions.
        final TableInfo _existingTableUpdateVersion = TableInfo.read(_db, "table_update_version");
        if (!_infoTableUpdateVersion.equals(_existingTableUpdateVersion)) {
          return new RoomOpenHelper.ValidationResult(false, "table_update_version(com.solsatro.network.data.Update).\n"
                  + " Expected:\n" + _infoTableUpdateVersion + "\n"
                  + " Found:\n" + _existingTableUpdateVersion);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "59e35f916c8096736f1c00743b42e184", "43da377617b30526a41edf3b850a6cc0");
    // The open helper comes from the configured factory, named by config.name and driven by the
    // callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only table_update_version is tracked, with no shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "table_update_version");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, before the writable database is opened.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `table_update_version`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs, and VACUUM follows only when no
      // transaction is open, because SQLite rejects VACUUM inside one; inside an outer transaction
      // the rows are deleted but no VACUUM happens.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // UpdateDao needs no type converters, so its entry maps to an empty list.
    _typeConvertersMap.put(UpdateDao.class, UpdateDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The list is empty: no auto-migrations are defined, and the spec set above is empty too.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public UpdateDao updateDao() {
    // Double-checked locking: once the field is set, the fast path skips the monitor, and the
    // second null check inside synchronized makes sure racing threads create only one
    // UpdateDao_Impl.
    if (_updateDao != null) {
      return _updateDao;
    } else {
      synchronized(this) {
        if(_updateDao == null) {
          _updateDao = new UpdateDao_Impl(this);
        }
        return _updateDao;
      }
    }
  }
}
