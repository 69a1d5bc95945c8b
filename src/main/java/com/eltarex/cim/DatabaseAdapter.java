/*
 * Keeps login credentials and geofence rows in a local SQLite database through the nested
 * DatabaseHelper, which creates two tables. Each public method opens the writable database, does
 * its work and closes it, so no connection is held between calls. Both insert methods erase their
 * table first, so each table holds only the latest set written. Each geofence is stored as one
 * flat row and read back as a Geofence whose ID list has a single element.
 */
package com.eltarex.cim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseAdapter 
{
	/**
	 * One helper per adapter; every method gets a fresh database handle from it and closes that
	 * handle before returning.
	 */
	DatabaseHelper databaseHelper;
	
	public DatabaseAdapter(Context context)
	{
		databaseHelper = new DatabaseHelper(context);
	}
	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 if the insert fails.
	 * eraseUserData opens and closes its own handle before this method opens one.
	 */
	public long insertUserData(String _user, String _pass)
	{
		//delete the existing data in the table
		eraseUserData();
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(DatabaseHelper.KEY_USER, _user);
		contentValues.put(DatabaseHelper.KEY_PASS, _pass);
		
	    long id = db.insert(DatabaseHelper.TABLE_USERDATA, null, contentValues);
	    
	    db.close();
	    return id;
	}
	public void insertGeofencesData(ArrayList<Geofence> _geofences)
	{
		//delete the existing data in the table
		eraseGeofencesData();
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		// Every Geofence needs at least one entry in gpsIDs and in isGPSInside, and only index 0
		// of each is stored. For example, gpsIDs [5, 9] is saved as GPSID 5, and 9 is lost on
		// reload.
		for(int i = 0; i < _geofences.size(); i++)
		{
			String name = _geofences.get(i).name;
			double lat = _geofences.get(i).lat;
			double lng = _geofences.get(i).lng;
			int radius = _geofences.get(i).radius;
			Long gpsID = _geofences.get(i).gpsIDs.get(0);
			boolean isGPSInside = _geofences.get(i).isGPSInside.get(0).booleanValue();
			
			// The flag is stored as a number: true becomes 1 and false becomes 0.
			int isGPSInside_i = 0;
			if(isGPSInside)
			{
				isGPSInside_i = 1;
			}
					
			ContentValues contentValues = new ContentValues();
			
			contentValues.put(DatabaseHelper.KEY_NAME, name);
			contentValues.put(DatabaseHelper.KEY_LAT, lat);
			contentValues.put(DatabaseHelper.KEY_LNG, lng);
			contentValues.put(DatabaseHelper.KEY_RADIUS, radius);
			contentValues.put(DatabaseHelper.KEY_GPSID, gpsID);
			contentValues.put(DatabaseHelper.KEY_ISGPSINSIDE, isGPSInside_i);
		    
			db.insert(DatabaseHelper.TABLE_GEOFENCESDATA, null, contentValues);
		}
	    
	    db.close();
	}
	

	/**
	 * Since insertUserData keeps at most one row, the loop normally runs at most once; if several
	 * rows exist, the last one read wins. With no rows, {"", ""} is returned.
	 */
	public String[] getUserData()
	{
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		String[] columns = {DatabaseHelper.KEY_USER, DatabaseHelper.KEY_PASS};
		
		Cursor cursor = db.query(DatabaseHelper.TABLE_USERDATA, columns, null, null, null, null, null);
		
		String user = "";
		String pass = "";
		
		while(cursor.moveToNext())
		{
			int userIndx = cursor.getColumnIndex(DatabaseHelper.KEY_USER);
			int passIndx = cursor.getColumnIndex(DatabaseHelper.KEY_PASS);
			
			user = cursor.getString(userIndx);
			pass = cursor.getString(passIndx);
		}
		
		String[] result = {user, pass};
		
		cursor.close();
		db.close();
		return result;
	}
	

	public ArrayList<Geofence> getGeofencesData()
	{
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		String[] columns = {DatabaseHelper.KEY_NAME, DatabaseHelper.KEY_LAT, DatabaseHelper.KEY_LNG, 
				DatabaseHelper.KEY_RADIUS, DatabaseHelper.KEY_GPSID, DatabaseHelper.KEY_ISGPSINSIDE};
		
		Cursor cursor = db.query(DatabaseHelper.TABLE_GEOFENCESDATA, columns, null, null, null, null, null);
		
		ArrayList<Geofence> result = new ArrayList<Geofence>();
		
		while(cursor.moveToNext())
		{
			int nameIndx = cursor.getColumnIndex(DatabaseHelper.KEY_NAME);
			int latIndx = cursor.getColumnIndex(DatabaseHelper.KEY_LAT);
			int lngIndx = cursor.getColumnIndex(DatabaseHelper.KEY_LNG);
			int radiusIndx = cursor.getColumnIndex(DatabaseHelper.KEY_RADIUS);
			int gpsIDIndx = cursor.getColumnIndex(DatabaseHelper.KEY_GPSID);
			int isGPSInsideIndx = cursor.getColumnIndex(DatabaseHelper.KEY_ISGPSINSIDE);
			
			String name = cursor.getString(nameIndx);
			double lat = cursor.getDouble(latIndx);
			double lng = cursor.getDouble(lngIndx);
			int radius = cursor.getInt(radiusIndx);
			long gpsID = cursor.getLong(gpsIDIndx);
			// Any stored value above 0 reads as inside, so 1 round-trips to true and 0 to false.
			boolean isGPSInside = cursor.getInt(isGPSInsideIndx) > 0;
			
			ArrayList<Long> gpsIDs = new ArrayList<Long>();
			gpsIDs.add(gpsID);
			
			// Constructor arguments for data the table does not store are filled with null and 0.
			result.add(new Geofence(null, lat, lng, 0, name, radius, gpsIDs, isGPSInside));
		}
		
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * A null where clause makes delete remove every row in the table.
	 */
	public void eraseUserData()
	{
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.delete(DatabaseHelper.TABLE_USERDATA, null, null);
		db.close();
	}
	/**
	 * Same pattern as eraseUserData, applied to the geofences table.
	 */
	public void eraseGeofencesData()
	{
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.delete(DatabaseHelper.TABLE_GEOFENCESDATA, null, null);
		db.close();
	}
	
	static class DatabaseHelper extends SQLiteOpenHelper
	{
		private static final String DATABASE_NAME = "CIM_DB";
		//TABLE NAMES
		private static final String TABLE_USERDATA = "UserData";
		private static final String TABLE_GEOFENCESDATA = "GeofencesData";
		//COLUMN NAMES - GENERAL
		private static final String KEY_ID = "_id";
		//COLUMN NAMES - TABLE USER DATA
		private static final String KEY_USER = "User";
		private static final String KEY_PASS = "Pass";
		//COLUMN NAMES - TABLE GEOFENCES DATA
		private static final String KEY_NAME = "Name";
		private static final String KEY_LAT = "Lat";
		private static final String KEY_LNG = "Lng";
		private static final String KEY_RADIUS = "Radius";
		private static final String KEY_GPSID = "GPSID";
		private static final String KEY_ISGPSINSIDE = "IsGPSInside";
		
		//DATABASE VERSION NUMBER
		private static final int DATABASE_VERSION = 7;
		
		/*Create command for tables*/
		//TABLE USER DATA
		private static final String CREATE_USERDATA_TABLE =
				"CREATE TABLE " + TABLE_USERDATA + " (" +
				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_USER + " VARCHAR(255), " +
				KEY_PASS + " VARCHAR(255));";
		//TABLE GEOFENCES DATA
		private static final String CREATE_GEOFENCESDATA_TABLE = 
				"CREATE TABLE " + TABLE_GEOFENCESDATA + " (" +
				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_NAME + " VARCHAR(255), " +
				KEY_LAT + " REAL, " +
				KEY_LNG + " REAL, " + 
				KEY_RADIUS + " INTEGER, " +
				KEY_GPSID + " INTEGER, " + 
				KEY_ISGPSINSIDE + " INTEGER);";//using integer instead of boolean
		
		//declare reference to context
		private Context context;
		
		public DatabaseHelper(Context _context)
		{
			// Passing the version makes SQLiteOpenHelper call onCreate for a new file and
			// onUpgrade when the stored version is lower than DATABASE_VERSION.
			super(_context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = _context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// SQL errors during table creation are caught and not rethrown, so the caller gets no
			// error if a CREATE statement fails.
			try
			{
				//create the tables
				db.execSQL(CREATE_USERDATA_TABLE);
				db.execSQL(CREATE_GEOFENCESDATA_TABLE);
			}
			catch(SQLException e)
			{}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		    try
		    {
		        // Any version increase drops both tables before onCreate rebuilds them, so all
		        // stored credentials and geofences are discarded and must be written again.
		        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERDATA);
		        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCESDATA);
		        onCreate(db); 
		    }
		    catch(SQLException e)
		    {
		    }
		}
	}
}
