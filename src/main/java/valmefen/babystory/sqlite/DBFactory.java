/*
 * Opens the app's SQLite database at schema version 13. On creation it builds the PlayList and
 * PlayListDetail tables and seeds one empty playlist for each name in the DefaultPlayLists string
 * array. Any version change drops both tables and rebuilds them, so stored playlists and their
 * items do not survive an upgrade. Subclasses call openDB and close around each operation.
 */
package valmefen.babystory.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valmefen.android.babystory.R;

import valmefen.babystory.util.Log;

public class DBFactory extends SQLiteOpenHelper {
	private static final String DataBase_Name = "BabyStory.db";
	private String[] playLists = null;

	public DBFactory(Context context) {
		super(context, DataBase_Name, null, 13);
		// Loaded here because onCreate runs later, when the database is first opened, and reads
		// this array at that point.
		playLists = context.getResources().getStringArray(R.array.DefaultPlayLists);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PlayList (_id INTEGER PRIMARY KEY AUTOINCREMENT, title NVARCHAR(128), total INTEGER)");
		// PlayListDetail.id holds the media's own id, separate from the row key _id; playlist_id
		// refers to PlayList._id.
		db.execSQL("CREATE TABLE PlayListDetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, playlist_id INTEGER, title NVARCHAR(128), format NVARCHAR(32), size INTEGER, author NVARCHAR(128), album NVARCHAR(128), duration INTEGER, url NVARCHAR(512), local NVARCHAR(512))");

		if(playLists!=null)
		{
			// One transaction writes all default playlists together; each starts with total 0.
			db.beginTransaction();
			for (String name : playLists) {
				db.execSQL("insert into PlayList(title, total) values(?,0)", new String[]{name});
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		Log.d("QN", "onDBCreate ver:" + db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// Drops and recreates the tables whatever oldVer and newVer are.
		db.execSQL("DROP TABLE IF EXISTS PlayList");
		db.execSQL("DROP TABLE IF EXISTS PlayListDetail");
		this.onCreate(db);
	}

	public SQLiteDatabase openDB() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db;
	}

	@Override
	public void close() {
		super.close();
	}
}
