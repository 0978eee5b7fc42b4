/*
 * Keeps one process-wide SQLite helper for the chatBoardItem table, which holds one row per chat
 * for each local user. onCreate builds the version-12 schema directly. onUpgrade moves older
 * databases forward through a fall-through switch, one step per old version, and ends with a table
 * rebuild that keeps exactly the columns named by buildCreateTableSql and getColumnList. Those two
 * builders must list the same columns in the same order, because the rebuild copies rows by
 * position. rowExists is a separate query helper that works on any table.
 */
package com.pelrorel.social_core_lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;

import org.json.JSONArray;
import org.json.JSONException;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Volatile so that a thread which reads a non-null value under the double-checked locking in
     * getInstance also sees a fully built helper.
     */
    private static volatile AppDatabaseHelper instance = null;

    /**
     * Only the first call creates the helper, so the Context passed on that call is the one kept,
     * and Context arguments on later calls are ignored.
     */
    public static AppDatabaseHelper getInstance(Context context) {
        //Double-checked locking
        if(instance == null) {
            synchronized (AppDatabaseHelper.class) {
                if (instance == null) {
                    instance = new AppDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    private AppDatabaseHelper(Context context) {
        // Database file name and schema version; raising the version makes SQLiteOpenHelper call
        // onUpgrade with the old number, so each new version needs a matching case there.
        this(context, "appDatabase", null, 12);
    }

    private AppDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs only when the database does not exist yet, so a fresh install gets the full current
     * schema and skips every upgrade step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(buildCreateTableSql("chatBoardItem", false));
    }

    /**
     * Returns the CREATE statement for the full chatBoardItem schema under any table name, which
     * lets the upgrade reuse it for the temporary backup table.
     */
    private String buildCreateTableSql(String table, boolean isTemporary) {
        StringBuilder sb = new StringBuilder();
        // The composite key (chatId, myUserId) lets the same chat appear once for each local user,
        // and a second row with both values equal fails on the key; the column order here must
        // match getColumnList.
        sb.append("CREATE ")
                .append(isTemporary ? "TEMPORARY " : "")
                .append("TABLE ")
                .append(table)
                .append("(")
                .append("chatId").append(" TEXT,")
                .append("lastReceiveMessageDate").append(" INTEGER,")
                .append("newMessagesCounter").append(" INTEGER,")
                .append("withUserProfile").append(" TEXT,")
                .append("lastMessageReceived").append(" TEXT,")
                .append("lastMissedCall").append(" INTEGER,")
                .append("isSendPlayAvailable").append(" INTEGER,")
                .append("isWithUserFavorite").append(" INTEGER,")
                .append("isBlocking").append(" INTEGER,")
                .append("isBlocked").append(" INTEGER,")
                .append("status").append(" INTEGER,")
                .append("chatType").append(" INTEGER,")
                .append("name").append(" TEXT,")
                .append("ownerId").append(" TEXT,")
                .append("image").append(" TEXT,")
                .append("activityId").append(" TEXT,")
                .append("eventId").append(" TEXT,")
                .append("isPublic").append(" INTEGER,")
                .append("publicGroupId").append(" TEXT,")
                .append("firstMessageAfterJoin").append(" TEXT,")
                .append("admins").append(" TEXT,")
                .append("blocked").append(" TEXT,")
                .append("sentMessagesCount").append(" INTEGER,")
                .append("receivedMessagesCount").append(" INTEGER,")
                .append("isForcedOpen").append(" INTEGER,")
                .append("isMember").append(" INTEGER,")
                .append("isInvited").append(" INTEGER,")
                .append("myUserId").append(" TEXT, ")
                .append(" PRIMARY KEY (").append("chatId").append(", ").append("myUserId").append(")")
                .append(")");
        return sb.toString();
    }

    /**
     * Steps are keyed by the old version and fall through, so an upgrade from 8 to 12 runs the
     * steps for 8, 9, 10 and 11 in that order. An oldVersion with no case, such as 5, matches
     * nothing and leaves the schema as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            switch (oldVersion) {
                case 6: /* to 7 */
                    // Each ALTER adds a column that holds NULL in every existing row.
                    db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "blocked" + " TEXT");
                case 7: /* to 8 */
                    db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "sentMessagesCount" + " INTEGER");
                    db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "receivedMessagesCount" + " INTEGER");
                case 8: /* to 9 */
                    db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "isForcedOpen" + " INTEGER");
                case 9: /*to 10 */
                    //im not sure if column exist
                    Cursor cursorC = db.rawQuery("SELECT * FROM " + "chatBoardItem" + " LIMIT 0,1", null);
                    // The column names are known even when the table is empty, so the checks always run.
                    if (cursorC.getColumnCount() > 0) {
                        // Re-adds any of the four columns from steps 6 to 8 that is missing, so a
                        // database that reaches 9 without one of them still ends with all four;
                        // getColumnIndex returns -1 for an absent column.
                        int index = cursorC.getColumnIndex("blocked");
                        if (index == -1) { /* doesn't exist */
                            db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "blocked" + " TEXT");
                        }

                        index = cursorC.getColumnIndex("sentMessagesCount");
                        if (index == -1) { /* doesn't exist */
                            db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "sentMessagesCount" + " INTEGER");
                        }

                        index = cursorC.getColumnIndex("receivedMessagesCount");
                        if (index == -1) { /* doesn't exist */
                            db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "receivedMessagesCount" + " INTEGER");
                        }


                        index = cursorC.getColumnIndex("isForcedOpen");
                        if (index == -1) { /* doesn't exist */
                            db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "isForcedOpen" + " INTEGER");
                        }
                    }
                    cursorC.close();
                case 10: /* to 11 */
                    // Both new columns start NULL in every row; the scan below sets them to 1 only
                    // on group rows whose lists contain the local user.
                    db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "isMember" + " INTEGER");
                    db.execSQL("ALTER TABLE " + "chatBoardItem" + " ADD COLUMN " + "isInvited" + " INTEGER");
                    final String queryGroups = "SELECT  * FROM " + "chatBoardItem" + " WHERE " + "chatType" + " = " + ChatBoardItem.ChatType.GROUP.getCode();
                    /* Recovery data from groups row depuring and parsing members and pending confirmation fields */
                    Cursor cursorGroups = db.rawQuery(queryGroups, null);
                    try {
                    // moveToFirst is false on an empty result, so when there are no group rows
                    // nothing is updated.
                    if (cursorGroups.moveToFirst()) {
                        do {
                            final String myUserId = cursorGroups.getString(cursorGroups.getColumnIndex("myUserId"));
                            // continue inside a do-while jumps to the moveToNext condition, so a
                            // row without myUserId is skipped and the scan goes on.
                            if (myUserId == null || myUserId.isEmpty()) { /* If myUserId wasn't set whe can't parse */
                                continue;
                            }

                            final String chatId = cursorGroups.getString(cursorGroups.getColumnIndex("chatId"));
                            /* Managing members field */
                            final String members = cursorGroups.getString(cursorGroups.getColumnIndex("members"));
                            if (members != null && (members != null && !members.isEmpty())) {
                                try {
                                    JSONArray membersArray = new JSONArray(members);
                                    for (int i = 0; i < membersArray.length(); i++) {
                                        final String userId = membersArray.getString(i);
                                        if (myUserId.equals(userId) == true) {
                                            ContentValues values = new ContentValues();
                                            values.put("isMember", 1);
                                            // Matches on both key columns, so only this chat's row
                                            // for this local user changes.
                                            db.update(
                                                    "chatBoardItem",
                                                    values,
                                                    "chatId" + " = ? AND " + "myUserId" + " = ?",
                                                    new String[]{String.valueOf(chatId), myUserId});
                                        }
                                    }
                                }
                                catch(JSONException exception) {
                                    exception.printStackTrace();
                                }
                            }

                            /* Managing pending confirmation field*/
                            final String pendingConfirmation = cursorGroups.getString(cursorGroups.getColumnIndex("pendingConfirmation"));
                            // Same pattern for pendingConfirmation: an entry equal to myUserId
                            // sets isInvited to 1.
                            if (pendingConfirmation != null && (pendingConfirmation != null && !pendingConfirmation.isEmpty())) {
                                try {
                                    JSONArray pendingConfirmationArray = new JSONArray(pendingConfirmation);
                                    for (int i = 0; i < pendingConfirmationArray.length(); i++) {
                                        final String userId = pendingConfirmationArray.getString(i);
                                        if (myUserId.equals(userId) == true) {
                                            ContentValues values = new ContentValues();
                                            values.put("isInvited", 1);
                                            db.update(
                                                "chatBoardItem",
                                                values,
                                                "chatId" + " = ? AND " + "myUserId" + " = ?",
                                                new String[]{String.valueOf(chatId), myUserId});
                                        }
                                    }
                                }
                                catch(JSONException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        } while (cursorGroups.moveToNext());
                    }
                    } finally {
                        // Closed in finally, so the cursor is released even if an update throws.
                        cursorGroups.close();
                    }
                // Rebuilds the table with exactly the current columns: rows are copied to a
                // temporary table, the table is dropped and recreated, and rows are copied back.
                // Any column not named by getColumnList, such as members and pendingConfirmation
                // read above, is dropped with its data.
                case 11: /* to 12 */
                    // Nested inside the transaction SQLiteOpenHelper already holds during
                    // onUpgrade; if any statement throws, setTransactionSuccessful is never
                    // reached and endTransaction rolls the work back.
                    db.beginTransaction();
                    try {
                        // A TEMPORARY table belongs to this connection only and disappears when
                        // that connection closes.
                        final String BACKUP_TABLE = "backup";
                        /* table backup */
                        db.execSQL(buildCreateTableSql(BACKUP_TABLE, true));
                        /* insert to backup */
                        db.execSQL("INSERT INTO " + BACKUP_TABLE + " SELECT " + getColumnList() + " FROM " + "chatBoardItem");
                        // Reached only after the copy into the backup succeeded, since an
                        // exception there skips this step and the transaction rolls back.
                        db.execSQL("DROP TABLE " + "chatBoardItem");
                        db.execSQL(buildCreateTableSql("chatBoardItem", false));
                        // INSERT without a column list fills columns by position, so the 28 names
                        // from getColumnList must line up one for one with the CREATE statement.
                        db.execSQL("INSERT INTO " + "chatBoardItem" + " SELECT " + getColumnList() + " FROM " + BACKUP_TABLE);
                        db.execSQL("DROP TABLE " + BACKUP_TABLE + ";");
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // Ends the fall-through chain after the step to 12.
                    break;
            }
        }
    }

    /**
     * Comma-separated SELECT list used by both copies in the rebuild; adding a column means adding
     * it here and in buildCreateTableSql at the same position.
     */
    private String getColumnList ()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("chatId")
                .append(", ").append("lastReceiveMessageDate")
                .append(", ").append("newMessagesCounter")
                .append(", ").append("withUserProfile")
                .append(", ").append("lastMessageReceived")
                .append(", ").append("lastMissedCall")
                .append(", ").append("isSendPlayAvailable")
                .append(", ").append("isWithUserFavorite")
                .append(", ").append("isBlocking")
                .append(", ").append("isBlocked")
                .append(", ").append("status")
                .append(", ").append("chatType")
                .append(", ").append("name")
                .append(", ").append("ownerId")
                .append(", ").append("image")
                .append(", ").append("activityId")
                .append(", ").append("eventId")
                .append(", ").append("isPublic")
                .append(", ").append("publicGroupId")
                .append(", ").append("firstMessageAfterJoin")
                .append(", ").append("admins")
                .append(", ").append("blocked")
                .append(", ").append("sentMessagesCount")
                .append(", ").append("receivedMessagesCount")
                .append(", ").append("isForcedOpen")
                .append(", ").append("isMember")
                .append(", ").append("isInvited")
                .append(", ").append("myUserId");
        return sb.toString();
    }

    /**
     * Returns true when at least one row of the table has the column equal to value. Table and
     * column are pasted into the SQL text, while value is bound as a parameter. String.valueOf
     * turns a null value into the text null, so a null argument matches rows holding that text
     * rather than SQL NULL.
     */
    public static boolean rowExists(SQLiteDatabase db, String table, String column, String value) {
        Cursor cursor = db.rawQuery("Select * from " + table + " where " + column + " = ?", new String[]{String.valueOf(value)});
        try {
            // getCount runs the query and counts every match, though any count above zero gives
            // the same answer.
            if (cursor.getCount() > 0) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            // Runs on both return paths, so the cursor is always closed.
            cursor.close();
        }
    }
}
