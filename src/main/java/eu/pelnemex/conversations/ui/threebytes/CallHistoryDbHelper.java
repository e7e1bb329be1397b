package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The old call history database "callhistory.db", whose "contactlist" table holds the friends
 * that LandingActivity.migrateOldFriends imports (rows with flag = 1).
 */
public class CallHistoryDbHelper extends SQLiteOpenHelper {

	public CallHistoryDbHelper(Context context) {
		super(context, "callhistory.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE contactlist (_id INTEGER PRIMARY KEY, friendname TEXT, friendnumber TEXT, flag INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
