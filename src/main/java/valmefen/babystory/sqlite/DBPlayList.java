/*
 * Reads and edits playlists stored in two tables: PlayList holds a title and a cached item count
 * in total, and PlayListDetail rows carry media fields keyed by playlist_id. Each
 * database-touching method opens the database through openDB, runs its statements and closes the
 * helper before returning, so no connection is kept between calls. Methods that change items
 * recompute total from a count of detail rows inside the same transaction. SQL exceptions during
 * writes are logged and reported as -1 or false rather than rethrown.
 */
package valmefen.babystory.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import valmefen.babystory.entity.CategoryEntity;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.util.Utility;

public class DBPlayList extends DBFactory {
	private static final String TB_PLAYLIST="PlayList";
	private static final String TB_PLAYLIST_DETAIL="PlayListDetail";
	public DBPlayList(Context context) {
		super(context);
	}
	
	/*plalist*/
	//获取播放列表
	public List<CategoryEntity> getPlayLists()
	{
		// Returns an empty list when the table has no rows; no ORDER BY is given.
		List<CategoryEntity> lists=new ArrayList<CategoryEntity>();
		SQLiteDatabase db=this.openDB();
		Cursor cursor=db.rawQuery("select _id,title,total from " + TB_PLAYLIST, null);
		while(cursor!=null && cursor.moveToNext()){
			CategoryEntity c=new CategoryEntity();
			c.id=cursor.getInt(0);
			c.title=cursor.getString(1);
			c.total=cursor.getInt(2);
			lists.add(c);
		}
		cursor.close();
		this.close();
		return lists;
	}
	//获取某个播放列表信息
	public CategoryEntity getPlayList(int playlistId){
		// If no row has this _id, the entity is returned as constructed, with none of its fields
		// set from the table.
		CategoryEntity c=new CategoryEntity();
		SQLiteDatabase db=this.openDB();
		Cursor cursor=db.rawQuery("select _id,title,total from " + TB_PLAYLIST + " where _id="+playlistId, null);
		if(cursor!=null && cursor.moveToNext())
		{
			c.id=cursor.getInt(0);
			c.title=cursor.getString(1);
			c.total=cursor.getInt(2);
		}
		cursor.close();
		this.close();
		return c;
	}
	//获取播放列表的媒体文件列表
	public List<MediaEntity> getPlayListDetail(int playlistId)
	{
		List<MediaEntity> lists=new ArrayList<MediaEntity>();
		SQLiteDatabase db=this.openDB();
		// Only these eight columns are mapped; local, _id and playlist_id are not read into
		// MediaEntity.
		Cursor cursor=db.rawQuery("select id,title,format,size,author,album,duration,url from " + TB_PLAYLIST_DETAIL + " where playlist_id=?", new String[]{String.valueOf(playlistId)});
		while(cursor!=null && cursor.moveToNext()){
			MediaEntity m=new MediaEntity();
			m.id = cursor.getInt(0);
			m.title = cursor.getString(1);
			m.format = cursor.getString(2);
			m.size = cursor.getInt(3);
			m.author = cursor.getString(4);
			m.album = cursor.getString(5);
			m.duration = cursor.getInt(6);
			m.url = cursor.getString(7);
			lists.add(m);
		}
		cursor.close();
		this.close();
		return lists;
	}
	/**
	 * Creates a playlist with total preset to mediaList.size(), then writes its items in a second
	 * step. Returns the new _id, or -1 if either step fails.
	 */
	public long createPlayList(String name, ArrayList<MediaEntity> mediaList){
		ContentValues values = new ContentValues();
		long rowId=-1;
		values.put("title", name);
		values.put("total", mediaList.size());

		SQLiteDatabase database = this.openDB();
		try {
			// insert returns -1 when the row cannot be added, which skips the item step below.
			rowId = database.insert(TB_PLAYLIST, null, values);
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		}
		finally
		{
			this.close();
		}
		System.out.println("createPlayList:rowId="+rowId);
		if (rowId > 0) {
			database = this.openDB();
			// The new rowId is written into the SQL text so every item row points at this
			// playlist; rowId 5 gives playlist_id 5 for each item.
			String sqlInsert = "insert into " + TB_PLAYLIST_DETAIL + "(playlist_id, title,format,size,author,album,duration,url,local,id) values("+rowId+",?,?,?,?,?,?,?,?,?)";
			SQLiteStatement sql = database.compileStatement(sqlInsert);
			boolean saved = false;
			database.beginTransaction();
			try {
				for (MediaEntity media : mediaList) {
					// Placeholders 1 to 9 follow the column list after playlist_id: title, format,
					// size, author, album, duration, url, local, id.
					sql.bindString(1, media.title);
					sql.bindString(2, media.format);
					sql.bindLong(3, media.size);
					sql.bindString(4, media.author);
					sql.bindString(5, media.album);
					sql.bindLong(6, media.duration);
					sql.bindString(7, media.url);
					// local is always stored as an empty string here.
					sql.bindString(8, "");
					sql.bindLong(9, media.id);
					sql.executeInsert();
				}
				database.setTransactionSuccessful();
				saved = true;
			} catch (SQLiteException e) {
				Utility.printStackTrace(e);
			} catch (SQLException e) {
				Utility.printStackTrace(e);
			} finally {
				database.endTransaction();
				if (!saved) {//明细没有保存时，去掉刚建的播放列表
					// The header insert was already committed in its own call, so the item
					// transaction's rollback cannot undo it and it is removed explicitly.
					database.delete(TB_PLAYLIST, "_id=" + rowId, null);
					rowId = -1;
				}
				this.close();
			}
		}
		return rowId;
	}
	/**
	 * Creates an empty playlist with total 0 and returns its _id, or -1.
	 */
	public long createPlayList(String name){
		ContentValues values = new ContentValues();
		long rowId=-1;
		values.put("title", name);
		values.put("total", 0);

		SQLiteDatabase database = this.openDB();
		try {
			rowId = database.insert(TB_PLAYLIST, null, values);
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		}
		finally
		{
			this.close();
		}
		return rowId;
	}
	/**
	 * Inserts items into an existing playlist and recomputes its total in one transaction; with
	 * cover set, the old items are deleted first. Returns true only when the transaction
	 * committed.
	 */
	public boolean addtoPlayList(int playlistId,List<MediaEntity> mediaList,boolean cover){
		boolean result = false;
		SQLiteDatabase database = this.openDB();
		String sqlInsert = "insert into " + TB_PLAYLIST_DETAIL + "(playlist_id, title,format,size,author,album,duration,url,local,id) values("+playlistId+",?,?,?,?,?,?,?,?,?)";
		SQLiteStatement sql = database.compileStatement(sqlInsert);
		
		database.beginTransaction();
		try {
			if(cover)//覆盖原有内容
			{
				// The delete shares the transaction, so a later failed insert also restores the
				// old items.
				database.execSQL("delete from " + TB_PLAYLIST_DETAIL + " where playlist_id=?",new String[]{String.valueOf(playlistId)});
			}
			for (MediaEntity media : mediaList) {
				sql.bindString(1, media.title);
				sql.bindString(2, media.format);
				sql.bindLong(3, media.size);
				sql.bindString(4, media.author);
				sql.bindString(5, media.album);
				sql.bindLong(6, media.duration);
				sql.bindString(7, media.url);
				sql.bindString(8, "");
				sql.bindLong(9, media.id);
				sql.executeInsert();
			}
			// Total is recounted rather than incremented: 3 existing items plus 2 added gives 5,
			// while cover with 2 items gives 2.
			database.execSQL("update " + TB_PLAYLIST + " set total=(select count(*) from " + TB_PLAYLIST_DETAIL + " where playlist_id=?) where _id=?",new String[]{String.valueOf(playlistId),String.valueOf(playlistId)});
			database.setTransactionSuccessful();
			result = true;
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		} finally {
			database.endTransaction();
			this.close();
		}
		return result;
	}
	public boolean addtoPlayList(int playlistId, List<MediaEntity> mediaList){
		// Appends without clearing the playlist's current items.
		return addtoPlayList(playlistId, mediaList, false);
	}
	//保存播放列表
	public boolean savePlayList(int playlistId, List<MediaEntity> mediaList) {
		// Replaces all of the playlist's items with mediaList.
		return addtoPlayList(playlistId, mediaList, true);
	}
	//删除播放列表
	public boolean deletePlayList(int playlistId)
	{
		SQLiteDatabase db = this.openDB();
		boolean result = false;
		// Items go first, then the playlist row, both in one transaction, so a failure keeps both.
		db.beginTransaction();
		try {
			db.execSQL("delete from " + TB_PLAYLIST_DETAIL + " where playlist_id=" + playlistId);
			db.execSQL("delete from " + TB_PLAYLIST + " where _id=" + playlistId);
			db.setTransactionSuccessful();
			// The finally block still ends the transaction and closes the helper before this value
			// is returned.
			return true;
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		} finally {
			db.endTransaction();
			this.close();
		}
		return result;
	}
	public boolean rename(int playlistId, String newName)
	{
		boolean result=false;
		SQLiteDatabase db=this.openDB();
		try{
			db.execSQL("update "+TB_PLAYLIST+" set title=? where _id="+playlistId,new String[]{newName});
			// True whenever the statement ran, even if no playlist has this _id.
			result=true;
		}catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch(SQLException e){
			Utility.printStackTrace(e);
		} finally {
			this.close();
		}
		return result;
	}
	
	/*from list*/
	public boolean removeFromList(int playlistId, int[] mediaIDs) {
		boolean result = false;
		SQLiteDatabase db = this.openDB();
		// Matches on the media id column, not the row key _id, so every row of this playlist with
		// that media id is removed, duplicates included.
		SQLiteStatement sql = db.compileStatement("delete from " + TB_PLAYLIST_DETAIL + " where playlist_id=" + playlistId + " and id=?");
		db.beginTransaction();
		try {
			for (int id : mediaIDs) {
				sql.bindLong(1, id);
				sql.execute();
			}
			// Recount after the deletions; ids not in the playlist delete nothing and leave total
			// unchanged.
			db.execSQL("update " + TB_PLAYLIST + " set total=(select count(*) from " + TB_PLAYLIST_DETAIL + " where playlist_id=?) where _id=?",new String[]{String.valueOf(playlistId),String.valueOf(playlistId)});
			db.setTransactionSuccessful();
			return true;
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		} finally {
			db.endTransaction();
			this.close();
		}
		return result;
	}
	
	//更新某一首歌曲在某一网络媒体的地址
	public boolean refreshUrl(final String url,final String title,final String author)
	{
		boolean result=false;
		SQLiteDatabase db=this.openDB();
		try{
			// Not limited to one playlist: every item with this exact title and author, in any
			// playlist, gets the new url.
			db.execSQL("update " + TB_PLAYLIST_DETAIL + " set url=? where title=? and author=?",new String[]{url,title,author});
			result=true;
		}catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch(SQLException e){
			Utility.printStackTrace(e);
		} finally {
			this.close();
		}
		return result;
	}
}
