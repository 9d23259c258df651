package com.miretra.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.api.Globals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Opens the database named and versioned in DB_GLOBALS. It builds the database from a bundled
 * asset or from the table config, then unpacks the cache zips.
 */
public class FQDBHelper extends SQLiteOpenHelper
{
	private Cursor mUserFavCursor;
	private Context mContext;
	
	/**
	 * Constructor takes and keeps a reference
	 * of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	public FQDBHelper(Context context) {
		super(context, Globals.getGlobalString("DB_GLOBALS", "DATABASE_NAME"), null, Globals.getGlobalInt("DB_GLOBALS", "DATABASE_VERSION"));
		mContext = context;
		mUserFavCursor = null;
		// A bundled database is copied before the helper first opens the file, never over the open
		// file in onCreate; without the asset there is nothing to copy.
		if (!context.getDatabasePath(getDatabaseName()).exists()) {
			try { copyDatabase(getDatabaseName()); } catch (IOException noAssetEx) {}
		}
	}
	
	/**
	 * Called when no database exists in disk and the helper class needs
	 * to create a new one.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String dbFName;
		int iZip = 0;
		String cacheDBConfig;
	    FQUtils.logEvent(Log.DEBUG, "FQDBHelper", "onCreate", "Enter");

		dbFName = Globals.getGlobalString("DB_GLOBALS", "DATABASE_NAME");
		
		// A bundled database was copied before the open (see the constructor) and has its tables;
		// without one, or once onUpgrade (version above 0) has dropped them, build them from the config
		try {
			InputStream is = mContext.getAssets().open(dbFName);
			is.close();
			if (db.getVersion() > 0) { createDatabase(db); }
		}
		catch (IOException noAssetEx) {
			createDatabase(db);
		}
		
		// Reads CACHE_FILE_1 to CACHE_FILE_9 and stops at the first key that is missing. Each zip
		// is unpacked in the background into the image cache directory.
		for (iZip = 1; iZip < 10; iZip++)
		{
			cacheDBConfig = Globals.getGlobalString("APP_GLOBALS", "CACHE_FILE_" + iZip);
			if (cacheDBConfig == null ) { break; }
			else { extractFromZip(cacheDBConfig, Globals.getAppImageCacheDir().getPath()); }
		}
	}
	
	/**
	 * Called when there is a database version mismatch meaning that
	 * the version of the database on disk needs to be upgraded to
	 * the current version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String[] columns;
		Cursor c;
		
		FQUtils.logEvent(Log.DEBUG, "FQDBHelper", "onUpgrade", "Enter: upgrade from " + oldVersion + " to " + newVersion);
		
		/* Save off favourite events
		 * ========================================================================= */
	    columns = new String[] {"ID", "CALENDAR_EVENT_ID"};
		// Favourites are handed to Globals before the tables are dropped, so they can be restored
		// after onCreate. An empty result is not stored.
		c = db.query("EVENTS_FAVOURITES", columns, null, null, null, null, null);
	    if (c.getCount() > 0) { Globals.setUpgradeCursor(c); } else { c.close(); }
	    
	    // Drops only the tables named in the DB config. Others stay in place.
	    for (String tabName : Globals.getDBConfig().keySet()) {
		    FQUtils.logEvent(Log.DEBUG, "DBHelper", "onUpgrade", "drop table: " + tabName);
	    	db.execSQL("DROP TABLE IF EXISTS " + tabName);
	    }
	    
	    // Create tables again
	    onCreate(db);
	}
	
	/**
	 * Called when opening an SQLite database file.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		FQUtils.logEvent(Log.DEBUG, "FQDBHelper", "onOpen", "Enter");
	}
	
	private void createDatabase(SQLiteDatabase db) {
		ArrayList<String> dbSchema;
		
		FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "createDatabase", "");
		
		dbSchema = new ArrayList<String>();
    	Globals.getDBAdapter();
    	Iterator<?> itr = Globals.getDBConfig().entrySet().iterator();
		/* Now iterate through the configured tables to get
		 * their column configurations
		 * =========================================================== */
		while (itr.hasNext()) {
			String columnDefinition, columnName, columnType;

			columnDefinition = "";
			Map.Entry tabPairs = (Map.Entry)itr.next();
			String theTable = (String)tabPairs.getKey();
			@SuppressWarnings("unchecked")
			HashMap<String, String> columnSet = (HashMap<String, String>)tabPairs.getValue();
			Iterator<?> iCol = columnSet.entrySet().iterator();
			while(iCol.hasNext())
			{	
				Map.Entry pairs = (Map.Entry)iCol.next();
				columnName = (String)pairs.getKey();
				columnType = (String)pairs.getValue();
				// ARRAY and OBJECT columns have no SQL column.
				if (columnType.contains("ARRAY")) { continue; }
				else if (columnType.contains("OBJECT")) { continue; }
				else {
					// The config types map to SQLite storage classes. DATE and ENUM become
					// INTEGER, and HTML, HTTP and JSON become TEXT. Any other type is used as
					// written.
					if (columnType.equals("DATE")) { columnType = "INTEGER"; }
					else if (columnType.equals("HTML")) { columnType = "TEXT"; }
					else if (columnType.equals("HTTP")) { columnType = "TEXT"; }
					else if (columnType.equals("JSON")) { columnType = "TEXT"; }
					else if (columnType.equals("ENUM")) { columnType = "INTEGER"; }
				}
				FQUtils.logEvent(Log.DEBUG, "FQDBAdapter", "loadDBConfig", "colName: " + columnName);
				FQUtils.logEvent(Log.DEBUG, "FQDBAdapter", "loadDBConfig", "colType: " + columnType);
				columnDefinition += ", " + columnName + " " + columnType;
			}
			// Every table gets an autoincrement _id first. For example, columns A TEXT and B
			// INTEGER give "(_id integer primary key autoincrement, A TEXT, B INTEGER)".
			dbSchema.add("create table " + theTable + " (_id integer primary key autoincrement" + columnDefinition + ");");
			// An index is created on the upper-cased PRIMARY_KEY column when the table's globals
			// entry has one. The globals entry must exist, or the lookup fails.
			if (Globals.getGlobalsConfig().get(theTable).containsKey("PRIMARY_KEY")) {
				dbSchema.add("create index " + theTable + "_idx ON " + theTable + "(" + Globals.getGlobalsConfig().get(theTable).get("PRIMARY_KEY").toUpperCase() + ")");
			}
		}
		// Statements run in list order, so each create table runs before its own index.
		for (int iS = 0; iS < dbSchema.size(); iS++) {
			FQUtils.logEvent(Log.DEBUG, "FQDBHelper", "onCreate", "dbSchema.get(" + iS + "): " + dbSchema.get(iS));
			db.execSQL(dbSchema.get(iS));
		}
	}
	
	/**
	 * Copies your database from your local assets-folder to the database path in the system folder,
	 * before the helper first opens it, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * */
	private void copyDatabase(String dbFPath) throws IOException
	{
		//Open your local db as the input stream
		FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "copyDatabase", "file: " + dbFPath);
		File dbFile = mContext.getDatabasePath(dbFPath);
		String dbFName = dbFile.getName();
		dbFPath = dbFile.getPath();

		FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "copyDatabase", "file: " + dbFName + " to " + dbFPath);

		InputStream myInput;
		try {
			myInput = mContext.getAssets().open(dbFName);
			myInput.close();
			// The existing file is deleted before the asset bytes are written to the database
			// path, whose folder does not exist before the first database is made.
			dbFile.delete();
			dbFile.getParentFile().mkdirs();
			extractFromAssets(dbFName, dbFPath);
		} catch (IOException myIOEx) {
			throw myIOEx;
		}
	}
	
	private boolean extractFromAssets(String zInFName, String zOutFPath) throws IOException {
		InputStream myInput;
		OutputStream myOutput;
		boolean doExtract;
		doExtract = true;
		try {
			myInput = mContext.getAssets().open(zInFName);
			String outFileName = zOutFPath;
			myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			// A read of 0 also ends the copy. That is fine for asset streams, which return -1 at
			// the end.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (IOException myIOEx) {
			FQUtils.logEvent(Log.DEBUG, null, "extractFromAssets", "Unable to open file in assets: " + zInFName);
			doExtract = false;
		}
		
		return(doExtract);
	}
	
	
	/**
	 * unzips the zip file in the background
	 * @param zInFName is the name of the zip file in the assets
	 * @param zOutFPath is the folder the entries are extracted to
	 */
	public void extractFromZip(String zInFName, String zOutFPath) {
		ZipExtractThread newZipThread;
		newZipThread = new ZipExtractThread();
		newZipThread.execute(new String[] { zInFName, zOutFPath });
	}

	/**
	 * Runs on an AsyncTask, so onCreate returns before the cache files exist. params must be
	 * {zipAssetName, outputDir}. Fewer params does nothing.
	 */
	private class ZipExtractThread extends AsyncTask<String, Void, Void>
	{
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				if (params.length >= 2)
				{
					BufferedOutputStream bos;
					ZipInputStream zis;
					InputStream is;
					File zFile;
					FileOutputStream fos;
					String zInFName, zOutFPath;
					int size;
					INPUTSTREAM_ZIP:
					while(true)
					{
						zInFName = params[0];
						zOutFPath = params[1];
						
						is = mContext.getAssets().open(zInFName);
						zis = new ZipInputStream(new BufferedInputStream(is));
						ZipEntry ze;
						FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "extractFromZip", "zInFName: " + zInFName);
						FQUtils.logEvent(Log.VERBOSE, "FQDBHelper", "extractFromZip", "zOutFPath: " + zOutFPath);
						EXTRACT_ZIP:
						while(true) {
							ze = zis.getNextEntry();
							if (ze == null) { break EXTRACT_ZIP; }
							else {
								// Entry names are joined to the output directory as given, and
								// subfolders are not created. A name containing a folder fails
								// with IOException, which ends the whole extraction.
								zFile = new File(zOutFPath, ze.getName());
								byte[] buffer = new byte[2048];
								EXTRACT_ENTRY:
								while(true)
								{
									// nested zip archives are skipped
									if (ze.getName().endsWith("zip")) { break EXTRACT_ENTRY; }
									else {
										FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "extractFromZip", "unzip: " + ze.getName() + " to " + zFile.getPath());
										fos = new FileOutputStream(zFile.getPath());
										bos = new BufferedOutputStream(fos, buffer.length);

										WRITE_FILE:
										while(true)
										{
											// read on a ZipInputStream returns -1 at the end of
											// the current entry, not the whole archive.
											size = zis.read(buffer, 0, buffer.length);
											if (size == -1) { break WRITE_FILE; }
											bos.write(buffer, 0, size);
										}
										bos.flush();
										bos.close();
									}
									break EXTRACT_ENTRY;
								}
							}
						}
						break INPUTSTREAM_ZIP;
					}
					
					zis.close();
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return(null);
		}

	}
}
