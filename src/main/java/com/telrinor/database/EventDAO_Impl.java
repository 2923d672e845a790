/*
 * Stores EventEntity objects as rows of the EVENT table and rebuilds them from query results,
 * using Room's statement and query helpers. Writes go through three entity adapters
 * (insert-or-replace, delete by event_id, update by event_id) and four shared DELETE statements,
 * and each write runs in its own transaction on the single RoomDatabase handle. Reads turn
 * LocalDate and LocalTime arguments into column values through the shared DBConverters instance,
 * run a SELECT *, and map each row back into a new EventEntity using the same fifteen columns.
 * Three reads return LiveData that Room re-runs whenever the EVENT table is invalidated; the
 * others block and first check that no suspending transaction is active.
 */
package com.telrinor.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;

/**
 * Every method works on the same __db and __dBConverters, so a date or time is written and read
 * through one converter pair; changing one side of a pair changes what existing rows decode to.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDAO_Impl implements EventDAO {
  // Handle that every statement, adapter, transaction and invalidation tracker in this class comes
  // from; all writes open and close their transactions on it, so nested calls from one thread join
  // the outer transaction.
  private final RoomDatabase __db;

  // Adapter behind insert and insertAll; its INSERT OR REPLACE statement and fifteen-slot bind
  // method must list columns in the same order as the values placed into the statement.
  private final EntityInsertionAdapter<EventEntity> __insertionAdapterOfEventEntity;

  // One converter instance per DAO, used both when binding arguments (LocalDate to Long, LocalTime
  // to String) and when decoding cursor values back, so reads only round-trip if both directions
  // stay consistent.
  private final DBConverters __dBConverters = new DBConverters();

  // Adapter behind deleteSingleEvent; it binds only event_id, so every other field of the passed
  // entity is ignored when the row is chosen.
  private final EntityDeletionOrUpdateAdapter<EventEntity> __deletionAdapterOfEventEntity;

  // Adapter behind update and updateAll; it rewrites all fifteen columns of the row whose event_id
  // matches the entity's own id.
  private final EntityDeletionOrUpdateAdapter<EventEntity> __updateAdapterOfEventEntity;

  // Reusable DELETE keyed on repeat_event_id; deleteAllRecurringEventsBy acquires it, binds one
  // string and releases it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRecurringEventsBy;

  // Reusable DELETE for rows whose google_event_id is set to a non-zero value; takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllGoogleCalendarEvents;

  // Reusable DELETE for rows whose birthday_event_id is set to a non-zero value; takes no
  // arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllGoogleBirthdayEvents;

  // Reusable DELETE for rows flagged admin_event; takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllHolidays;

  // Builds each adapter and shared statement once against the given database; their SQL is
  // supplied by createQuery and only compiled when a statement is first acquired, so constructing
  // the DAO does no database work.
  public EventDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventEntity = new EntityInsertionAdapter<EventEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder n receives the nth listed column in bind below; adding, removing or
        // reordering a column here without the same change in bind shifts every later value into
        // the wrong column. OR REPLACE means a row clashing on a unique constraint is deleted and
        // the new one written in its place.
        return "INSERT OR REPLACE INTO `EVENT` (`event_id`,`title`,`start_date`,`end_date`,`admin_event`,`event_time`,`alarm_time`,`alarm_repeat_position`,`google_event_id`,`google_reminder_id`,`birthday_event_id`,`birthday_reminder_id`,`is_original_event`,`repeat_event_id`,`is_user_event`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventEntity value) {
        // A null id is bound as SQL NULL, leaving the value to whatever rule the table's schema
        // applies to this column.
        if (value.getEvent_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getEvent_id());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          // Title is stored as given; a null title becomes SQL NULL rather than an empty string.
          stmt.bindString(2, value.getTitle());
        }
        // The converter returns a boxed Long, which may be null, so the null branch binds SQL NULL
        // instead of unboxing and throwing.
        final Long _tmp = __dBConverters.timestampFromLocalDate(value.getStart_date());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        // End date goes through the same conversion as the start date, so period queries compare
        // the two columns on one numeric scale.
        final Long _tmp_1 = __dBConverters.timestampFromLocalDate(value.getEnd_date());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        // Booleans are stored as 1 or 0; deleteAllHolidays and getSameHolidayFor match admin_event
        // against exactly 1, so any other encoding would stop those from finding these rows.
        final int _tmp_2 = value.getAdmin_event() ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        // Times are stored as strings, so later ORDER BY and > comparisons on event_time and
        // alarm_time follow SQLite's text ordering of whatever the converter produces.
        final String _tmp_3 = __dBConverters.timestampFromLocalTime(value.getEvent_time());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        // Alarm time may end up NULL here; getNearestEvent filters out such rows with alarm_time
        // IS NOT NULL.
        final String _tmp_4 = __dBConverters.timestampFromLocalTime(value.getAlarm_time());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        // Primitive int, so it is always bound and never NULL.
        stmt.bindLong(8, value.getAlarm_repeat_position());
        // Each of the four external ids is a nullable Integer; null is stored as SQL NULL, which
        // the != 0 delete statements never match.
        if (value.getGoogle_event_id() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getGoogle_event_id());
        }
        if (value.getGoogle_reminder_id() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getGoogle_reminder_id());
        }
        if (value.getBirthday_event_id() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getBirthday_event_id());
        }
        if (value.getBirthday_reminder_id() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getBirthday_reminder_id());
        }
        // Stored as 1/0 and read back by comparing with 0, so true and false survive the round
        // trip unchanged.
        final int _tmp_5 = value.is_original_event() ? 1 : 0;
        stmt.bindLong(13, _tmp_5);
        if (value.getRepeat_event_id() == null) {
          stmt.bindNull(14);
        } else {
          // repeat_event_id is text; every occurrence of one recurring series shares this value,
          // which the repeat queries and deletes key on.
          stmt.bindString(14, value.getRepeat_event_id());
        }
        // is_user_event stored as 1/0; getUserEvent and getAllUserEvents select rows where it
        // equals 1.
        final int _tmp_6 = value.is_user_event() ? 1 : 0;
        stmt.bindLong(15, _tmp_6);
      }
    };
    this.__deletionAdapterOfEventEntity = new EntityDeletionOrUpdateAdapter<EventEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletes by id only; if the entity's id is null the comparison event_id = NULL is never
        // true, so nothing is deleted.
        return "DELETE FROM `EVENT` WHERE `event_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventEntity value) {
        // Sole placeholder, so only the id decides which row goes.
        if (value.getEvent_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getEvent_id());
        }
      }
    };
    this.__updateAdapterOfEventEntity = new EntityDeletionOrUpdateAdapter<EventEntity>(__db) {
      @Override
      public String createQuery() {
        // Sixteen placeholders: fifteen new column values followed by the id for the WHERE. OR
        // ABORT makes a constraint violation undo this statement and throw, leaving the row as it
        // was.
        return "UPDATE OR ABORT `EVENT` SET `event_id` = ?,`title` = ?,`start_date` = ?,`end_date` = ?,`admin_event` = ?,`event_time` = ?,`alarm_time` = ?,`alarm_repeat_position` = ?,`google_event_id` = ?,`google_reminder_id` = ?,`birthday_event_id` = ?,`birthday_reminder_id` = ?,`is_original_event` = ?,`repeat_event_id` = ?,`is_user_event` = ? WHERE `event_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventEntity value) {
        // Slots 1 to 15 mirror the insertion adapter's bind exactly, so the two must be edited
        // together.
        if (value.getEvent_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getEvent_id());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        final Long _tmp = __dBConverters.timestampFromLocalDate(value.getStart_date());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        final Long _tmp_1 = __dBConverters.timestampFromLocalDate(value.getEnd_date());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        final int _tmp_2 = value.getAdmin_event() ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        final String _tmp_3 = __dBConverters.timestampFromLocalTime(value.getEvent_time());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        final String _tmp_4 = __dBConverters.timestampFromLocalTime(value.getAlarm_time());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        stmt.bindLong(8, value.getAlarm_repeat_position());
        if (value.getGoogle_event_id() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getGoogle_event_id());
        }
        if (value.getGoogle_reminder_id() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getGoogle_reminder_id());
        }
        if (value.getBirthday_event_id() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getBirthday_event_id());
        }
        if (value.getBirthday_reminder_id() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getBirthday_reminder_id());
        }
        final int _tmp_5 = value.is_original_event() ? 1 : 0;
        stmt.bindLong(13, _tmp_5);
        if (value.getRepeat_event_id() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRepeat_event_id());
        }
        final int _tmp_6 = value.is_user_event() ? 1 : 0;
        stmt.bindLong(15, _tmp_6);
        // Slot 16 is the WHERE key and takes the same id as slot 1, so the row keeps its id; a
        // null id matches no row and the update changes nothing.
        if (value.getEvent_id() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getEvent_id());
        }
      }
    };
    this.__preparedStmtOfDeleteAllRecurringEventsBy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null argument matches no row because repeat_event_id = NULL is never true in SQL.
        final String _query = "DELETE FROM EVENT WHERE repeat_event_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllGoogleCalendarEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // NULL != 0 is not true in SQL, so rows whose google_event_id is NULL, or exactly 0, are
        // kept; only non-zero ids are removed.
        final String _query = "DELETE FROM EVENT WHERE google_event_id != 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllGoogleBirthdayEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same rule as the calendar delete: rows with a NULL or 0 birthday_event_id survive.
        final String _query = "DELETE FROM EVENT WHERE birthday_event_id != 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllHolidays = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches the 1 written for a true admin_event flag; rows stored with 0 are never touched.
        final String _query = "DELETE FROM EVENT WHERE admin_event == 1";
        return _query;
      }
    };
  }

  // Runs the insert in its own transaction and returns the row id SQLite reports for the new row;
  // with OR REPLACE a clashing row is removed first, so the id refers to the freshly written row.
  @Override
  public long insert(final EventEntity event) {
    // Room's guard that this blocking call is not made while a suspending transaction is in
    // progress; it runs before the transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfEventEntity.insertAndReturnId(event);
      // Without this mark endTransaction rolls the insert back, so it must come after the write
      // succeeds and before the return.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path; if the insert threw, the success mark was never set and the change is
      // rolled back.
      __db.endTransaction();
    }
  }

  // All rows are inserted inside one transaction, so if any row fails the whole batch is rolled
  // back and none of the list is kept; an empty list commits nothing.
  @Override
  public void insertAll(final List<EventEntity> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventEntity.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row with the entity's event_id inside a transaction; the count of deleted rows
  // from handle is discarded, so a missing row passes silently.
  @Override
  public void deleteSingleEvent(final EventEntity event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfEventEntity.handle(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the stored row whose event_id equals the entity's id; if no row matches, nothing
  // changes and no error is raised because the affected-row count is dropped.
  @Override
  public void update(final EventEntity event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfEventEntity.handle(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates each entity in the list in turn inside one transaction; an OR ABORT failure on any of
  // them rolls back the updates already made for earlier entries.
  @Override
  public void updateAll(final List<EventEntity> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfEventEntity.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every row whose repeat_event_id equals the argument, i.e. a whole recurring series in
  // one statement; null deletes nothing.
  @Override
  public void deleteAllRecurringEventsBy(final String repeat_event_id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement when it is free, so it must be given back
    // with release once the statement has run.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRecurringEventsBy.acquire();
    int _argIndex = 1;
    // Binding happens before the transaction starts; the acquired statement keeps its bound value
    // until release.
    if (repeat_event_id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, repeat_event_id);
    }
    // The DELETE runs in a transaction so Room's invalidation tracker sees the EVENT table change
    // and re-runs the LiveData queries.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction in the finally block, so the shared statement is returned
      // even when the DELETE throws.
      __preparedStmtOfDeleteAllRecurringEventsBy.release(_stmt);
    }
  }

  // Removes every row with a non-zero google_event_id in one transaction; see the statement's note
  // on NULL and 0 ids.
  @Override
  public void deleteAllGoogleCalendarEvents() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllGoogleCalendarEvents.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returning the statement here keeps it available to the next caller; skipping release would
      // make later calls compile fresh statements.
      __preparedStmtOfDeleteAllGoogleCalendarEvents.release(_stmt);
    }
  }

  // Removes every row with a non-zero birthday_event_id, using the same acquire, transaction,
  // release order as the other shared deletes.
  @Override
  public void deleteAllGoogleBirthdayEvents() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllGoogleBirthdayEvents.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllGoogleBirthdayEvents.release(_stmt);
    }
  }

  // Removes all rows with admin_event stored as 1, leaving user-created and other rows in place.
  @Override
  public void deleteAllHolidays() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllHolidays.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllHolidays.release(_stmt);
    }
  }

  // Returns LiveData holding every event, sorted by stored start_date number and then event_time
  // text; Room re-runs the callable whenever the EVENT table is invalidated by a write through
  // this database.
  @Override
  public LiveData<List<EventEntity>> getAll() {
    // event_time is a string column, so ties on start_date are broken by text order of the stored
    // time; a NULL event_time sorts before any value in ascending order.
    final String _sql = "SELECT * FROM EVENT ORDER BY start_date ASC, event_time ASC";
    // Takes a pooled query object with no arguments; it is held by the callable and only released
    // in finalize, since the same query runs again on each invalidation.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // EVENT is the only table observed, and the false flag runs the query without wrapping it in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"EVENT"}, false, new Callable<List<EventEntity>>() {
      @Override
      public List<EventEntity> call() throws Exception {
        // Opens a fresh cursor each time LiveData recomputes; the finally block closes it so no
        // cursor outlives one run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up once per run by name; getColumnIndexOrThrow throws if a
          // column is missing from the result, so a schema change that drops a column fails here
          // rather than reading wrong data.
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
          final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
          final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
          final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
          final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
          final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
          final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
          final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
          final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
          final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
          final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
          // Sized from the row count so the list does not grow while rows are added.
          final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _tmpEvent_id;
            // The id is checked for NULL before getLong so a NULL column becomes a null Long
            // rather than 0.
            if (_cursor.isNull(_cursorIndexOfEventId)) {
              _tmpEvent_id = null;
            } else {
              _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final LocalDate _tmpStart_date;
            final Long _tmp;
            // The NULL check keeps a missing date as null going into the converter, which then
            // decides the LocalDate value.
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp);
            final LocalDate _tmpEnd_date;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
            }
            _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_1);
            final boolean _tmpAdmin_event;
            final int _tmp_2;
            // Any stored non-zero number counts as true, the inverse of the 1/0 written on insert
            // and update.
            _tmp_2 = _cursor.getInt(_cursorIndexOfAdminEvent);
            _tmpAdmin_event = _tmp_2 != 0;
            final LocalTime _tmpEvent_time;
            final String _tmp_3;
            // The raw string goes to the converter unchecked; a NULL column reaches it as whatever
            // getString returns.
            _tmp_3 = _cursor.getString(_cursorIndexOfEventTime);
            _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_3);
            final LocalTime _tmpAlarm_time;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfAlarmTime);
            _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_4);
            final int _tmpAlarm_repeat_position;
            // Read without a NULL check, matching the primitive int it was written from.
            _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
            final Integer _tmpGoogle_event_id;
            // The four external ids are written with bindLong but read with getInt into Integer,
            // matching the entity's Integer fields; NULL columns stay null.
            if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
              _tmpGoogle_event_id = null;
            } else {
              _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
            }
            final Integer _tmpGoogle_reminder_id;
            if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
              _tmpGoogle_reminder_id = null;
            } else {
              _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
            }
            final Integer _tmpBirthday_event_id;
            if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
              _tmpBirthday_event_id = null;
            } else {
              _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
            }
            final Integer _tmpBirthday_reminder_id;
            if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
              _tmpBirthday_reminder_id = null;
            } else {
              _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
            }
            final boolean _tmpIs_original_event;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
            _tmpIs_original_event = _tmp_5 != 0;
            final String _tmpRepeat_event_id;
            _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
            final boolean _tmpIs_user_event;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsUserEvent);
            _tmpIs_user_event = _tmp_6 != 0;
            // The constructor arguments follow the entity's parameter order, the same order as the
            // columns in the insert statement.
            _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query object is only returned once the callable itself is garbage-collected,
      // because it must stay bound for every re-run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns LiveData of events whose start is on or after periodStart and whose end is strictly
  // before periodEnd. For example, with a period stored as 100 to 130, an event stored as 110 to
  // 129 is included but one ending at 130 is not.
  @Override
  public LiveData<List<EventEntity>> getAllForPeriod(final LocalDate periodStart,
      final LocalDate periodEnd) {
    // Both bounds apply to different columns, so an event that starts before periodStart or runs
    // past periodEnd is left out even if it overlaps the period.
    final String _sql = "SELECT * FROM EVENT WHERE start_date >= ? AND end_date < ? ORDER BY start_date ASC, end_date ASC, event_time ASC";
    // Two placeholders; the bound values stay in this object for every re-run, so the period is
    // fixed for the lifetime of the returned LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // If the converter yields null the bound NULL makes start_date >= NULL unknown, so the query
    // returns an empty list.
    final Long _tmp = __dBConverters.timestampFromLocalDate(periodStart);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // The index is set explicitly for each argument, so placeholder positions follow the order in
    // the SQL string.
    _argIndex = 2;
    final Long _tmp_1 = __dBConverters.timestampFromLocalDate(periodEnd);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    // Observes EVENT only; any insert, update or delete on that table recomputes the list with the
    // same two bound dates.
    return __db.getInvalidationTracker().createLiveData(new String[]{"EVENT"}, false, new Callable<List<EventEntity>>() {
      @Override
      public List<EventEntity> call() throws Exception {
        // Each recompute opens and closes its own cursor; the bound arguments in the query object
        // are reused unchanged.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
          final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
          final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
          final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
          final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
          final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
          final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
          final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
          final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
          final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
          final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
          final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
          // Each row is mapped with the same fifteen-field conversion as getAll; only the local
          // variable numbering differs.
          while(_cursor.moveToNext()) {
            final Long _tmpEvent_id;
            if (_cursor.isNull(_cursorIndexOfEventId)) {
              _tmpEvent_id = null;
            } else {
              _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final LocalDate _tmpStart_date;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp_2);
            final LocalDate _tmpEnd_date;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfEndDate);
            }
            // End date decoded through the same converter as the start date, so both come back on
            // the same scale they were compared on.
            _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_3);
            final boolean _tmpAdmin_event;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfAdminEvent);
            _tmpAdmin_event = _tmp_4 != 0;
            final LocalTime _tmpEvent_time;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfEventTime);
            _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_5);
            final LocalTime _tmpAlarm_time;
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfAlarmTime);
            _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_6);
            final int _tmpAlarm_repeat_position;
            _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
            final Integer _tmpGoogle_event_id;
            if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
              _tmpGoogle_event_id = null;
            } else {
              _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
            }
            final Integer _tmpGoogle_reminder_id;
            if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
              _tmpGoogle_reminder_id = null;
            } else {
              _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
            }
            final Integer _tmpBirthday_event_id;
            if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
              _tmpBirthday_event_id = null;
            } else {
              _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
            }
            final Integer _tmpBirthday_reminder_id;
            if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
              _tmpBirthday_reminder_id = null;
            } else {
              _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
            }
            final boolean _tmpIs_original_event;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
            _tmpIs_original_event = _tmp_7 != 0;
            final String _tmpRepeat_event_id;
            _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
            final boolean _tmpIs_user_event;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfIsUserEvent);
            _tmpIs_user_event = _tmp_8 != 0;
            // One new EventEntity per row, added in the query's sort order.
            _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the two-argument query object once the LiveData's callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns, without LiveData, every event whose stored start is on or before today and whose end
  // is on or after today. The four OR branches cover start = today or start < today, each paired
  // with end = today or end > today, which together equal start <= today AND end >= today.
  @Override
  public List<EventEntity> getAllForTodaySync(final LocalDate today) {
    // Traced with today stored as 50: an event 50 to 50 matches the first branch, 50 to 60 the
    // second, 40 to 50 the third, 40 to 60 the fourth, while 40 to 45 or 55 to 60 match none. Ties
    // are ordered by alarm_time text before event_time.
    final String _sql = "SELECT * FROM EVENT WHERE (start_date = ? and end_date = ?) OR (start_date = ? and end_date > ?) OR (start_date < ? and end_date = ?) OR (start_date < ? and end_date > ?) ORDER BY start_date ASC, alarm_time ASC, event_time ASC";
    // Eight placeholders, all filled with the same converted date.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 8);
    int _argIndex = 1;
    // Each slot converts today again, so all eight receive one identical value; if the converter
    // gives null, every comparison is unknown and no rows come back.
    final Long _tmp = __dBConverters.timestampFromLocalDate(today);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1 = __dBConverters.timestampFromLocalDate(today);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    final Long _tmp_2 = __dBConverters.timestampFromLocalDate(today);
    if (_tmp_2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_2);
    }
    _argIndex = 4;
    final Long _tmp_3 = __dBConverters.timestampFromLocalDate(today);
    if (_tmp_3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_3);
    }
    _argIndex = 5;
    final Long _tmp_4 = __dBConverters.timestampFromLocalDate(today);
    if (_tmp_4 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_4);
    }
    _argIndex = 6;
    final Long _tmp_5 = __dBConverters.timestampFromLocalDate(today);
    if (_tmp_5 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_5);
    }
    _argIndex = 7;
    final Long _tmp_6 = __dBConverters.timestampFromLocalDate(today);
    if (_tmp_6 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_6);
    }
    _argIndex = 8;
    final Long _tmp_7 = __dBConverters.timestampFromLocalDate(today);
    if (_tmp_7 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_7);
    }
    // The guard runs only after binding, just before the blocking query.
    __db.assertNotSuspendingTransaction();
    // Runs once on the calling thread; unlike the LiveData reads, nothing re-runs this query after
    // later writes.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
      final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
      final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
      final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
      final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
      final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
      final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
      final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
      final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
      final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
      // Empty when no event covers today; the caller always gets a list, never null.
      final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpEvent_id;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEvent_id = null;
        } else {
          _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final LocalDate _tmpStart_date;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp_8);
        final LocalDate _tmpEnd_date;
        final Long _tmp_9;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_9);
        final boolean _tmpAdmin_event;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfAdminEvent);
        _tmpAdmin_event = _tmp_10 != 0;
        final LocalTime _tmpEvent_time;
        final String _tmp_11;
        _tmp_11 = _cursor.getString(_cursorIndexOfEventTime);
        _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_11);
        final LocalTime _tmpAlarm_time;
        final String _tmp_12;
        _tmp_12 = _cursor.getString(_cursorIndexOfAlarmTime);
        _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_12);
        final int _tmpAlarm_repeat_position;
        _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
        final Integer _tmpGoogle_event_id;
        if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
          _tmpGoogle_event_id = null;
        } else {
          _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
        }
        final Integer _tmpGoogle_reminder_id;
        if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
          _tmpGoogle_reminder_id = null;
        } else {
          _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
        }
        final Integer _tmpBirthday_event_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
          _tmpBirthday_event_id = null;
        } else {
          _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
        }
        final Integer _tmpBirthday_reminder_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
          _tmpBirthday_reminder_id = null;
        } else {
          _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
        }
        final boolean _tmpIs_original_event;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
        _tmpIs_original_event = _tmp_13 != 0;
        final String _tmpRepeat_event_id;
        _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
        final boolean _tmpIs_user_event;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfIsUserEvent);
        _tmpIs_user_event = _tmp_14 != 0;
        _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
      }
      // Returned list is a plain snapshot; later table changes do not reach it.
      return _result;
    } finally {
      _cursor.close();
      // Released right after the cursor closes because this query object is used for only one run.
      _statement.release();
    }
  }

  // Blocking version of the period read with the same start >= periodStart and end < periodEnd
  // rule, but sorted by start_date, then alarm_time, then event_time instead of end_date first.
  @Override
  public List<EventEntity> getAllForPeriodSync(final LocalDate periodStart,
      final LocalDate periodEnd) {
    // Same filter as the LiveData period query; only the ORDER BY differs, so the two can return
    // the same rows in a different order.
    final String _sql = "SELECT * FROM EVENT WHERE start_date >= ? AND end_date < ? ORDER BY start_date ASC, alarm_time ASC, event_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null from the converter binds NULL and makes the result empty, as in the LiveData version.
    final Long _tmp = __dBConverters.timestampFromLocalDate(periodStart);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1 = __dBConverters.timestampFromLocalDate(periodEnd);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    // Checked after the two arguments are bound and before the cursor opens.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
      final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
      final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
      final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
      final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
      final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
      final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
      final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
      final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
      final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
      final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpEvent_id;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEvent_id = null;
        } else {
          _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final LocalDate _tmpStart_date;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp_2);
        final LocalDate _tmpEnd_date;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_3);
        final boolean _tmpAdmin_event;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAdminEvent);
        _tmpAdmin_event = _tmp_4 != 0;
        final LocalTime _tmpEvent_time;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfEventTime);
        _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_5);
        final LocalTime _tmpAlarm_time;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfAlarmTime);
        // alarm_time is decoded here even when NULL; the converter decides what a missing value
        // becomes.
        _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_6);
        final int _tmpAlarm_repeat_position;
        _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
        final Integer _tmpGoogle_event_id;
        if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
          _tmpGoogle_event_id = null;
        } else {
          _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
        }
        final Integer _tmpGoogle_reminder_id;
        if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
          _tmpGoogle_reminder_id = null;
        } else {
          _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
        }
        final Integer _tmpBirthday_event_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
          _tmpBirthday_event_id = null;
        } else {
          _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
        }
        final Integer _tmpBirthday_reminder_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
          _tmpBirthday_reminder_id = null;
        } else {
          _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
        }
        final boolean _tmpIs_original_event;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
        _tmpIs_original_event = _tmp_7 != 0;
        final String _tmpRepeat_event_id;
        _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
        final boolean _tmpIs_user_event;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsUserEvent);
        _tmpIs_user_event = _tmp_8 != 0;
        _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
      }
      // Snapshot list in the query's order; empty, not null, when nothing matches.
      return _result;
    } finally {
      _cursor.close();
      // The query object goes back to Room's pool here, after the cursor is closed.
      _statement.release();
    }
  }

  // Returns LiveData holding at most one row with is_user_event = 1; with no LIMIT order given,
  // which such row SQLite returns is not fixed by the query.
  @Override
  public LiveData<List<EventEntity>> getUserEvent() {
    // LIMIT 1 without ORDER BY means the chosen row can differ between runs if several rows are
    // flagged.
    final String _sql = "SELECT * FROM EVENT WHERE is_user_event = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs on any change to EVENT, so the list switches between zero and one entries as flagged
    // rows are added or removed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"EVENT"}, false, new Callable<List<EventEntity>>() {
      @Override
      public List<EventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
          final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
          final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
          final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
          final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
          final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
          final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
          final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
          final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
          final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
          final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
          final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _tmpEvent_id;
            if (_cursor.isNull(_cursorIndexOfEventId)) {
              _tmpEvent_id = null;
            } else {
              _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final LocalDate _tmpStart_date;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp);
            final LocalDate _tmpEnd_date;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
            }
            _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_1);
            final boolean _tmpAdmin_event;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAdminEvent);
            _tmpAdmin_event = _tmp_2 != 0;
            final LocalTime _tmpEvent_time;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfEventTime);
            _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_3);
            final LocalTime _tmpAlarm_time;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfAlarmTime);
            _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_4);
            final int _tmpAlarm_repeat_position;
            _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
            final Integer _tmpGoogle_event_id;
            if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
              _tmpGoogle_event_id = null;
            } else {
              _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
            }
            final Integer _tmpGoogle_reminder_id;
            if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
              _tmpGoogle_reminder_id = null;
            } else {
              _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
            }
            final Integer _tmpBirthday_event_id;
            if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
              _tmpBirthday_event_id = null;
            } else {
              _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
            }
            final Integer _tmpBirthday_reminder_id;
            if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
              _tmpBirthday_reminder_id = null;
            } else {
              _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
            }
            final boolean _tmpIs_original_event;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
            _tmpIs_original_event = _tmp_5 != 0;
            final String _tmpRepeat_event_id;
            _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
            final boolean _tmpIs_user_event;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsUserEvent);
            // Every row returned has is_user_event = 1, so this field is always true here.
            _tmpIs_user_event = _tmp_6 != 0;
            _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The zero-argument query object is kept for all re-runs and released only in finalize.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns up to 30 events with an alarm_time that are still ahead of the given moment: any event
  // starting after nowDate, any event running past nowDate, and events ending on nowDate whose
  // alarm_time text is greater than nowTime. Results are sorted by start, end and alarm time, so
  // the earliest come first.
  @Override
  public List<EventEntity> getNearestEvent(final LocalTime nowTime, final LocalDate nowDate) {
    // The five OR branches split by how start and end relate to nowDate; only the two branches
    // where the event ends today compare alarm_time, so an event starting today and ending later
    // is kept even if its alarm time has passed. With nowDate stored as 50 and nowTime as t, an
    // event 50 to 50 with alarm later than t is kept, one with alarm earlier than t is dropped,
    // and 45 to 60 is kept regardless.
    final String _sql = "SELECT * FROM EVENT WHERE alarm_time IS NOT NULL AND ((start_date = ? AND end_date = ? AND alarm_time > ?) OR (start_date > ?) OR (start_date < ? AND end_date = ? AND alarm_time > ?) OR (start_date = ? AND end_date > ?) OR (start_date < ? AND end_date > ?)) ORDER BY start_date ASC, end_date ASC, alarm_time ASC LIMIT 30";
    // Eleven placeholders, nine dates and two times, filled strictly in the order they appear in
    // the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 11);
    int _argIndex = 1;
    final Long _tmp = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1 = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    // Slot 3 is the first alarm_time comparison, so it takes the time as a string rather than a
    // date.
    final String _tmp_2 = __dBConverters.timestampFromLocalTime(nowTime);
    if (_tmp_2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_2);
    }
    // Slot 4 belongs to the start_date > ? branch, which keeps every later event whatever its
    // alarm time.
    _argIndex = 4;
    final Long _tmp_3 = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp_3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_3);
    }
    _argIndex = 5;
    final Long _tmp_4 = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp_4 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_4);
    }
    _argIndex = 6;
    final Long _tmp_5 = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp_5 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_5);
    }
    _argIndex = 7;
    // Slot 7 is the second time comparison, for events that started earlier and end today.
    final String _tmp_6 = __dBConverters.timestampFromLocalTime(nowTime);
    if (_tmp_6 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_6);
    }
    _argIndex = 8;
    // Slots 8 and 9 check start = today with end after today, a branch with no alarm_time
    // comparison.
    final Long _tmp_7 = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp_7 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_7);
    }
    _argIndex = 9;
    final Long _tmp_8 = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp_8 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_8);
    }
    // Slots 10 and 11 catch events spanning today from both sides.
    _argIndex = 10;
    final Long _tmp_9 = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp_9 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_9);
    }
    _argIndex = 11;
    final Long _tmp_10 = __dBConverters.timestampFromLocalDate(nowDate);
    if (_tmp_10 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_10);
    }
    // Guard runs once the eleven arguments are in place.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
      final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
      final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
      final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
      final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
      final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
      final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
      final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
      final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
      final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
      // At most 30 entries because of the LIMIT; empty if no alarmed event lies ahead.
      final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpEvent_id;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEvent_id = null;
        } else {
          _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final LocalDate _tmpStart_date;
        final Long _tmp_11;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp_11);
        final LocalDate _tmpEnd_date;
        final Long _tmp_12;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_12);
        final boolean _tmpAdmin_event;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfAdminEvent);
        _tmpAdmin_event = _tmp_13 != 0;
        final LocalTime _tmpEvent_time;
        final String _tmp_14;
        _tmp_14 = _cursor.getString(_cursorIndexOfEventTime);
        _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_14);
        final LocalTime _tmpAlarm_time;
        final String _tmp_15;
        _tmp_15 = _cursor.getString(_cursorIndexOfAlarmTime);
        // Never decoded from a NULL here, since the WHERE clause requires alarm_time IS NOT NULL.
        _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_15);
        final int _tmpAlarm_repeat_position;
        _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
        final Integer _tmpGoogle_event_id;
        if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
          _tmpGoogle_event_id = null;
        } else {
          _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
        }
        final Integer _tmpGoogle_reminder_id;
        if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
          _tmpGoogle_reminder_id = null;
        } else {
          _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
        }
        final Integer _tmpBirthday_event_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
          _tmpBirthday_event_id = null;
        } else {
          _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
        }
        final Integer _tmpBirthday_reminder_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
          _tmpBirthday_reminder_id = null;
        } else {
          _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
        }
        final boolean _tmpIs_original_event;
        final int _tmp_16;
        _tmp_16 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
        _tmpIs_original_event = _tmp_16 != 0;
        final String _tmpRepeat_event_id;
        _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
        final boolean _tmpIs_user_event;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfIsUserEvent);
        _tmpIs_user_event = _tmp_17 != 0;
        _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
      }
      // The list keeps the query order, so index 0 holds the earliest remaining event by start
      // date, end date, then alarm text.
      return _result;
    } finally {
      _cursor.close();
      // Released in finally, after the cursor, even if row mapping throws.
      _statement.release();
    }
  }

  // Blocking read of every row with is_user_event = 1, ordered by stored start date and then
  // event_time text.
  @Override
  public List<EventEntity> getAllUserEvents() {
    // No arguments, so nothing needs binding before the query runs.
    final String _sql = "SELECT * FROM EVENT WHERE is_user_event = 1 ORDER BY start_date ASC, event_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
      final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
      final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
      final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
      final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
      final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
      final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
      final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
      final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
      final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
      // Empty list when no user events exist.
      final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpEvent_id;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEvent_id = null;
        } else {
          _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final LocalDate _tmpStart_date;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp);
        final LocalDate _tmpEnd_date;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_1);
        final boolean _tmpAdmin_event;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAdminEvent);
        _tmpAdmin_event = _tmp_2 != 0;
        final LocalTime _tmpEvent_time;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfEventTime);
        _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_3);
        final LocalTime _tmpAlarm_time;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfAlarmTime);
        _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_4);
        final int _tmpAlarm_repeat_position;
        _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
        final Integer _tmpGoogle_event_id;
        if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
          _tmpGoogle_event_id = null;
        } else {
          _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
        }
        final Integer _tmpGoogle_reminder_id;
        if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
          _tmpGoogle_reminder_id = null;
        } else {
          _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
        }
        final Integer _tmpBirthday_event_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
          _tmpBirthday_event_id = null;
        } else {
          _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
        }
        final Integer _tmpBirthday_reminder_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
          _tmpBirthday_reminder_id = null;
        } else {
          _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
        }
        final boolean _tmpIs_original_event;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
        _tmpIs_original_event = _tmp_5 != 0;
        final String _tmpRepeat_event_id;
        _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
        final boolean _tmpIs_user_event;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsUserEvent);
        // The WHERE clause keeps only rows stored as 1, so this flag is always true in this
        // method's results.
        _tmpIs_user_event = _tmp_6 != 0;
        _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row of one recurring series, sorted by stored start date, then event_time, then
  // alarm_time; a null argument returns an empty list since repeat_event_id = NULL is never true.
  @Override
  public List<EventEntity> getAllRecurringEventsBy(final String repeat_event_id) {
    // Uses the same key as deleteAllRecurringEventsBy, so the rows returned here are exactly those
    // that delete would remove.
    final String _sql = "SELECT * FROM EVENT WHERE repeat_event_id = ? ORDER BY start_date ASC, event_time ASC, alarm_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The argument is bound as text to match how repeat_event_id is written.
    if (repeat_event_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, repeat_event_id);
    }
    // Guard runs after the single argument is bound.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
      final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
      final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
      final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
      final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
      final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
      final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
      final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
      final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
      final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
      final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpEvent_id;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEvent_id = null;
        } else {
          _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final LocalDate _tmpStart_date;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp_1);
        final LocalDate _tmpEnd_date;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_2);
        final boolean _tmpAdmin_event;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAdminEvent);
        _tmpAdmin_event = _tmp_3 != 0;
        final LocalTime _tmpEvent_time;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfEventTime);
        _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_4);
        final LocalTime _tmpAlarm_time;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfAlarmTime);
        _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_5);
        final int _tmpAlarm_repeat_position;
        _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
        final Integer _tmpGoogle_event_id;
        if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
          _tmpGoogle_event_id = null;
        } else {
          _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
        }
        final Integer _tmpGoogle_reminder_id;
        if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
          _tmpGoogle_reminder_id = null;
        } else {
          _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
        }
        final Integer _tmpBirthday_event_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
          _tmpBirthday_event_id = null;
        } else {
          _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
        }
        final Integer _tmpBirthday_reminder_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
          _tmpBirthday_reminder_id = null;
        } else {
          _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
        }
        final boolean _tmpIs_original_event;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
        _tmpIs_original_event = _tmp_6 != 0;
        final String _tmpRepeat_event_id;
        // Every row returned carries the repeat_event_id that was passed in.
        _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
        final boolean _tmpIs_user_event;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsUserEvent);
        _tmpIs_user_event = _tmp_7 != 0;
        _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
      }
      // Snapshot of the series in date order; not refreshed after later writes.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds holiday rows (admin_event = 1) with exactly the given start date, end date and event
  // time; a non-empty result means an identical holiday is already stored.
  @Override
  public List<EventEntity> getSameHolidayFor(final LocalDate start_date, final LocalDate end_date,
      final LocalTime event_time) {
    // All three values must match exactly, and a NULL in any of them, in the row or the argument,
    // prevents a match, so two holidays with no event_time are never reported as the same.
    final String _sql = "SELECT * FROM EVENT WHERE start_date = ? AND end_date = ? AND event_time = ? AND admin_event = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Dates bind as converter numbers, so they compare equal only when the converter maps both
    // dates to the same Long.
    final Long _tmp = __dBConverters.timestampFromLocalDate(start_date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1 = __dBConverters.timestampFromLocalDate(end_date);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    // The time is compared as a string, so equal times must convert to identical text to match.
    final String _tmp_2 = __dBConverters.timestampFromLocalTime(event_time);
    if (_tmp_2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_2);
    }
    // Blocking check before the query opens its cursor.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
      final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
      final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
      final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
      final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
      final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
      final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
      final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
      final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
      final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
      final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpEvent_id;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEvent_id = null;
        } else {
          _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final LocalDate _tmpStart_date;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp_3);
        final LocalDate _tmpEnd_date;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_4);
        final boolean _tmpAdmin_event;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfAdminEvent);
        // Always true here because the WHERE clause requires admin_event = 1.
        _tmpAdmin_event = _tmp_5 != 0;
        final LocalTime _tmpEvent_time;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfEventTime);
        _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_6);
        final LocalTime _tmpAlarm_time;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfAlarmTime);
        _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_7);
        final int _tmpAlarm_repeat_position;
        _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
        final Integer _tmpGoogle_event_id;
        if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
          _tmpGoogle_event_id = null;
        } else {
          _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
        }
        final Integer _tmpGoogle_reminder_id;
        if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
          _tmpGoogle_reminder_id = null;
        } else {
          _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
        }
        final Integer _tmpBirthday_event_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
          _tmpBirthday_event_id = null;
        } else {
          _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
        }
        final Integer _tmpBirthday_reminder_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
          _tmpBirthday_reminder_id = null;
        } else {
          _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
        }
        final boolean _tmpIs_original_event;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
        _tmpIs_original_event = _tmp_8 != 0;
        final String _tmpRepeat_event_id;
        _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
        final boolean _tmpIs_user_event;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfIsUserEvent);
        _tmpIs_user_event = _tmp_9 != 0;
        _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
      }
      // Empty list when no matching holiday exists.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one event by id and returns it in a list of zero or one element rather than a
  // nullable entity.
  @Override
  public List<EventEntity> getEventById(final long id) {
    // LIMIT 1 caps the list at one row even if several rows shared the id.
    final String _sql = "SELECT * FROM EVENT WHERE event_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A primitive long id is always bound as a number, so no NULL branch is needed here.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfAdminEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "admin_event");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
      final int _cursorIndexOfAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_time");
      final int _cursorIndexOfAlarmRepeatPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_repeat_position");
      final int _cursorIndexOfGoogleEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_event_id");
      final int _cursorIndexOfGoogleReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "google_reminder_id");
      final int _cursorIndexOfBirthdayEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_event_id");
      final int _cursorIndexOfBirthdayReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday_reminder_id");
      final int _cursorIndexOfIsOriginalEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original_event");
      final int _cursorIndexOfRepeatEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_event_id");
      final int _cursorIndexOfIsUserEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_event");
      // Sized from the cursor count, which is 0 or 1 here.
      final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpEvent_id;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEvent_id = null;
        } else {
          _tmpEvent_id = _cursor.getLong(_cursorIndexOfEventId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final LocalDate _tmpStart_date;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStart_date = __dBConverters.localDateFromTimestamp(_tmp);
        final LocalDate _tmpEnd_date;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEnd_date = __dBConverters.localDateFromTimestamp(_tmp_1);
        final boolean _tmpAdmin_event;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAdminEvent);
        _tmpAdmin_event = _tmp_2 != 0;
        final LocalTime _tmpEvent_time;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfEventTime);
        _tmpEvent_time = __dBConverters.localTimeFromTimestamp(_tmp_3);
        final LocalTime _tmpAlarm_time;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfAlarmTime);
        _tmpAlarm_time = __dBConverters.localTimeFromTimestamp(_tmp_4);
        final int _tmpAlarm_repeat_position;
        _tmpAlarm_repeat_position = _cursor.getInt(_cursorIndexOfAlarmRepeatPosition);
        final Integer _tmpGoogle_event_id;
        if (_cursor.isNull(_cursorIndexOfGoogleEventId)) {
          _tmpGoogle_event_id = null;
        } else {
          _tmpGoogle_event_id = _cursor.getInt(_cursorIndexOfGoogleEventId);
        }
        final Integer _tmpGoogle_reminder_id;
        if (_cursor.isNull(_cursorIndexOfGoogleReminderId)) {
          _tmpGoogle_reminder_id = null;
        } else {
          _tmpGoogle_reminder_id = _cursor.getInt(_cursorIndexOfGoogleReminderId);
        }
        final Integer _tmpBirthday_event_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayEventId)) {
          _tmpBirthday_event_id = null;
        } else {
          _tmpBirthday_event_id = _cursor.getInt(_cursorIndexOfBirthdayEventId);
        }
        final Integer _tmpBirthday_reminder_id;
        if (_cursor.isNull(_cursorIndexOfBirthdayReminderId)) {
          _tmpBirthday_reminder_id = null;
        } else {
          _tmpBirthday_reminder_id = _cursor.getInt(_cursorIndexOfBirthdayReminderId);
        }
        final boolean _tmpIs_original_event;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsOriginalEvent);
        _tmpIs_original_event = _tmp_5 != 0;
        final String _tmpRepeat_event_id;
        _tmpRepeat_event_id = _cursor.getString(_cursorIndexOfRepeatEventId);
        final boolean _tmpIs_user_event;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsUserEvent);
        _tmpIs_user_event = _tmp_6 != 0;
        _result.add(new EventEntity(_tmpEvent_id,_tmpTitle,_tmpStart_date,_tmpEnd_date,_tmpAdmin_event,_tmpEvent_time,_tmpAlarm_time,_tmpAlarm_repeat_position,_tmpGoogle_event_id,_tmpGoogle_reminder_id,_tmpBirthday_event_id,_tmpBirthday_reminder_id,_tmpIs_original_event,_tmpRepeat_event_id,_tmpIs_user_event));
      }
      // Callers check for an empty list to detect a missing id.
      return _result;
    } finally {
      _cursor.close();
      // The one-argument query object goes back to the pool after the cursor closes, whether or
      // not a row was found.
      _statement.release();
    }
  }
}
