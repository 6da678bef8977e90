/*
 * Keeps login credentials in a single SQLite table with one row per integer id, and reports
 * whether the default row holds usable values. The helper creates the table the first time the
 * database is opened. When the schema version changes, it drops and recreates the table, which
 * discards every stored row. validAuthDetails reads row LOGIN_DETAILS_DEF_KEY through
 * getUsernamePassword and then checks both strings with StringValidator.
 */
package au.com.fenrinia.merchant.ext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.fenrinia.merchant.ext.extra_classes.StringValidator;

public class SavedPreferences extends SQLiteOpenHelper implements DBInterface{
	
	/**
	 * Raising this number makes the helper call onUpgrade, which wipes the login table.
	 */
	private static final int DATABASE_VERSION = 1;
	 
    // Database Name
    private static final String DATABASE_NAME = "savedPreferences";
    
    // Login details table name
    private static final String LOGIN_DETAILS_TABLE_NAME = "logindetails";
	
	// Login Details Table Columns names
    private static final String LOGIN_DETAILS_KEY_ID = "id";
    private static final String LOGIN_DETAILS_USERNAME = "username";
    private static final String LOGIN_DETAILS_PASSWORD = "password";
    
    /**
     * validAuthDetails reads only this id, so credentials saved under any other id never count as
     * valid.
     */
    public static final int LOGIN_DETAILS_DEF_KEY = 0;

	public SavedPreferences(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) { 
		String CREATE_LOGIN_DETAILS_TABLE = "CREATE TABLE " + LOGIN_DETAILS_TABLE_NAME + "("
                + LOGIN_DETAILS_KEY_ID + " INTEGER PRIMARY KEY," + LOGIN_DETAILS_USERNAME + " TEXT,"
        		+ LOGIN_DETAILS_PASSWORD + " TEXT" + ")";
        db.execSQL(CREATE_LOGIN_DETAILS_TABLE); 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	 
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + LOGIN_DETAILS_TABLE_NAME); 
        
        onCreate(db);
	}
	
	@Override
	public String[] getUsernamePassword(int id){
		String[] userNamePassword = null;
		
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			 
	        Cursor cursor = db.query(LOGIN_DETAILS_TABLE_NAME, new String[] { 
	        		LOGIN_DETAILS_USERNAME, LOGIN_DETAILS_PASSWORD }, LOGIN_DETAILS_KEY_ID + "=?",
	                new String[] { String.valueOf(id) }, null, null, null, null);
	        if (cursor != null)
	            cursor.moveToFirst();
	        
	        // Only read the row when the query returned one
	        if(cursor.getCount() > 0){
	        	// The column order follows the projection above: index 0 is the username and index
	        	// 1 is the password.
	        	userNamePassword = new String[]{cursor.getString(0), cursor.getString(1)};
	        }
	        cursor.close();
		}catch(Exception ex){
			// Any exception while opening or querying the database gives the same null result as a
			// missing row.
			userNamePassword = null;
		}
		
        return userNamePassword; 
	}
	
	@Override
	public void setUsernamePassword(int id, String username, String password){		 
		// Exceptions are caught and discarded, so the method returns normally whether or not the
		// row was written.
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put(LOGIN_DETAILS_KEY_ID, id); 
			values.put(LOGIN_DETAILS_USERNAME, username);
			values.put(LOGIN_DETAILS_PASSWORD, password);
			
			// replace matches on the primary key id, so saving an id that already exists
			// overwrites its row and each id holds at most one pair.
			db.replace(LOGIN_DETAILS_TABLE_NAME, null, values);
			db.close();
		}catch(Exception ex){
		}
	}
	
	@Override
	public boolean validAuthDetails(){
		boolean validAuthDetails = false;
		String[] userNamePassword = this.getUsernamePassword(LOGIN_DETAILS_DEF_KEY); 
		// A missing row or an empty string in either column both count as not set; for example
		// ("user", "") gives false.
		if((userNamePassword != null) && (StringValidator.isValid(userNamePassword[0])) && (StringValidator.isValid(userNamePassword[1]))){
			validAuthDetails = true;
		}
		return validAuthDetails;
	}
}
