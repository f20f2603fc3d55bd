/*
 * Room DAO implementation for table_update_version, working against the RoomDatabase it is given.
 * add binds an Update into an INSERT OR REPLACE statement inside a transaction. getIgnoreVersion
 * runs a two-argument SELECT and maps each row back into an Update. Both methods run through
 * CoroutinesRoom.execute and return their result through the Kotlin continuation.
 */
package com.solsatro.network.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solsatro.network.data.Update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UpdateDao_Impl implements UpdateDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert.
  private final EntityInsertionAdapter<Update> __insertionAdapterOfUpdate;

  public UpdateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUpdate = new EntityInsertionAdapter<Update>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a row whose id already exists is replaced, as the DAO declares.
        return "INSERT OR REPLACE INTO `table_update_version` (`id`,`app_id`,`is_force`,`update_content`,`version_code`,`version_name`,`ignore_update`) VALUES (?,?,?,?,?,?,?)";
      }

      // Parameter indexes 1 to 7 follow the column list in createQuery. A null getter result is
      // bound as SQL NULL rather than skipped, so the positions never shift.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final Update entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getAppId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAppId());
        }
        if (entity.isForce() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.isForce());
        }
        if (entity.getUpdateContent() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUpdateContent());
        }
        if (entity.getVersionCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getVersionCode());
        }
        if (entity.getVersionName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getVersionName());
        }
        if (entity.getIgnoreUpdate() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getIgnoreUpdate());
        }
      }
    };
  }

  @Override
  public Object add(final Update update, final Continuation<? super Long> $completion) {
    // true makes CoroutinesRoom treat this as a transactional write and run it on Room's
    // transaction dispatcher.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // The result is the SQLite rowid of the inserted row; with REPLACE, an existing id is
          // deleted and inserted again, so its rowid can change. setTransactionSuccessful runs
          // only if the insert did not throw, and endTransaction in finally then commits or rolls
          // back.
          final Long _result = __insertionAdapterOfUpdate.insertAndReturnId(update);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getIgnoreVersion(final int versionCode, final String versionName,
      final Continuation<? super List<Update>> $completion) {
    final String _sql = "SELECT * FROM table_update_version WHERE version_code = ? AND version_name = ? AND ignore_update = 1 ORDER BY version_code DESC";
    // Takes a pooled statement sized for two arguments; it goes back to the pool in the finally
    // below, after all rows are read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, versionCode);
    _argIndex = 2;
    // A null versionName is bound as NULL, and version_name = NULL is never true in SQL, so such a
    // call returns an empty list.
    if (versionName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, versionName);
    }
    // The signal lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction, so this read runs on Room's query dispatcher.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Update>>() {
      @Override
      public List<Update> call() throws Exception {
        // The false argument leaves the cursor uncopied, so rows are read straight from it and it
        // must be closed, which the finally does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each index is looked up once by name and each lookup throws if the column is missing,
          // so a schema mismatch fails before any row is built.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
          final int _cursorIndexOfIsForce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_force");
          final int _cursorIndexOfUpdateContent = CursorUtil.getColumnIndexOrThrow(_cursor, "update_content");
          final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
          final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "version_name");
          final int _cursorIndexOfIgnoreUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "ignore_update");
          // Sized from the row count; an empty result gives an empty list, never null.
          final List<Update> _result = new ArrayList<Update>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Update _item;
            final String _tmpId;
            // Every column is checked for SQL NULL first, so nullable INTEGER columns come back as
            // null rather than the 0 that getInt returns for NULL.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpAppId;
            if (_cursor.isNull(_cursorIndexOfAppId)) {
              _tmpAppId = null;
            } else {
              _tmpAppId = _cursor.getString(_cursorIndexOfAppId);
            }
            final Integer _tmpIsForce;
            if (_cursor.isNull(_cursorIndexOfIsForce)) {
              _tmpIsForce = null;
            } else {
              _tmpIsForce = _cursor.getInt(_cursorIndexOfIsForce);
            }
            final String _tmpUpdateContent;
            if (_cursor.isNull(_cursorIndexOfUpdateContent)) {
              _tmpUpdateContent = null;
            } else {
              _tmpUpdateContent = _cursor.getString(_cursorIndexOfUpdateContent);
            }
            final Integer _tmpVersionCode;
            if (_cursor.isNull(_cursorIndexOfVersionCode)) {
              _tmpVersionCode = null;
            } else {
              _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
            }
            final String _tmpVersionName;
            if (_cursor.isNull(_cursorIndexOfVersionName)) {
              _tmpVersionName = null;
            } else {
              _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
            }
            final Integer _tmpIgnoreUpdate;
            if (_cursor.isNull(_cursorIndexOfIgnoreUpdate)) {
              _tmpIgnoreUpdate = null;
            } else {
              _tmpIgnoreUpdate = _cursor.getInt(_cursorIndexOfIgnoreUpdate);
            }
            // Arguments follow the Update constructor order, which is also the table's column
            // order.
            _item = new Update(_tmpId,_tmpAppId,_tmpIsForce,_tmpUpdateContent,_tmpVersionCode,_tmpVersionName,_tmpIgnoreUpdate);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No converters are needed; BdRoomDatabase_Impl registers this empty list for UpdateDao.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
