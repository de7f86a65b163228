package com.calnotix.stalker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;

public class Database extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "calnotix_stalker";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Account Create Datatable SQL
        String CREATE_TABLE = "CREATE TABLE account(user_id INTEGER,name TEXT,email TEXT,apiKey TEXT,createdAt TEXT)";
        db.execSQL(CREATE_TABLE);

        // Following Control Create Datatable SQL
        CREATE_TABLE = "CREATE TABLE following(id INTEGER PRIMARY KEY AUTOINCREMENT, platform TEXT,username TEXT,control_time INTEGER,last_action TEXT,last_check TEXT,createdAt TEXT)";
        db.execSQL(CREATE_TABLE);

        // TimeLine Data Create Datatable SQL
        CREATE_TABLE = "CREATE TABLE timeline(id INTEGER PRIMARY KEY AUTOINCREMENT, platform TEXT,username TEXT,data TEXT,image TEXT,image_thumb TEXT,share_date TEXT,profile_image TEXT,url TEXT,createdAt TEXT)";
        db.execSQL(CREATE_TABLE);

        // Control times data
        CREATE_TABLE = "CREATE TABLE control_times(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,must INTEGER,control_time INTEGER)";
        db.execSQL(CREATE_TABLE);
    } // End on.Create metodu

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // User Login Save
    public void login(Integer user_id,String name,String email,String apiKey,String createdAt) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Values Saving
        ContentValues values = new ContentValues();
        // Create Values
        values.put("user_id",user_id);
        values.put("name", name);
        values.put("email", email);
        values.put("apiKey",apiKey);
        values.put("createdAt",createdAt);
        // Putting in Database
        db.insert("account", null, values);
        db.close();
    } // End of Function Login

    // Check User Login in the DB
    public Boolean loginCheck(){
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor cursor=db.rawQuery("SELECT COUNT (*) FROM account",null);
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        if(count>0){
            return true;
        }else{
            return false;
        }
    } // End of Function LoginCheck

    // User Data Retrieve
    public  String userData(String field){
        String selectQuery = "SELECT * FROM account";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        String data="";

        if(field=="name"){
            data=cursor.getString(1);
        }else if(field=="email"){
            data=cursor.getString(2);
        }else if(field=="api_key") {
            data = cursor.getString(3);
        }
        cursor.close();

        return data;
    } // End of function userData

    // New Account Save Auto Login
    public void addAccountLogin(String platform,String username,Integer control_time,String last_action,String createdAt) {
        SQLiteDatabase db = this.getWritableDatabase();

        //Values Saving
        ContentValues values = new ContentValues();

        //Create Values
        values.put("platform", platform);
        values.put("username", username);
        values.put("control_time", control_time);
        values.put("last_action", last_action);
        values.put("last_check", "0");
        values.put("createdAt",createdAt);

        // Putting in Database
        db.insert("following", null, values);
        db.close();
    } // End of Function Following autoAdd

    // New Account Save
    public void addAccount(String platform,String username,Integer control_time,String last_action) {
        SQLiteDatabase db = this.getWritableDatabase();

        //Values Saving
        ContentValues values = new ContentValues();

        //Create Values
        values.put("platform", platform);
        values.put("username", username);
        values.put("control_time", control_time);
        values.put("last_action", last_action);
        values.put("last_check", "0");
        values.put("createdAt",getTimeStamp());

        // Putting in Database
        db.insert("following", null, values);
        db.close();
    } // End of Function Following add

    // Edit Following Account
    public void editAccount(Integer id,String username,Integer control_time) {
        SQLiteDatabase db = this.getWritableDatabase();

        //Values Saving
        ContentValues values = new ContentValues();

        //Create Values
        values.put("username", username);
        values.put("control_time", control_time);

        db.update("following", values, "id = ?", new String[]{String.valueOf(id)});
    } // End of Function Following Edit

    // Account Delete
    public void deleteAccount(Integer id,String username) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("following", "id = ?", new String[] { String.valueOf(id) });
        db.delete("timeline", "username = ?", new String[] { username });
        db.close();
    } // End of Function Following delete

    // Returns All Following Accounts
    public ArrayList<HashMap<String, String>> followingAccounts(){
        SQLiteDatabase db=this.getReadableDatabase();
        String selectQuery="SELECT * FROM following order by username";
        Cursor cursor=db.rawQuery(selectQuery, null);
        ArrayList<HashMap<String,String>> datalist= new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                HashMap<String,String> map = new HashMap<>();
                for(int i=0; i<cursor.getColumnCount();i++){
                    map.put(cursor.getColumnName(i), cursor.getString(i) );
                }

                datalist.add(map);
            }while (cursor.moveToNext());
        }
        db.close();
        return datalist;
    } // End of function followingAccounts

    // Last Action Update
    public void lastActionUpdate(String platform,String username,String last_action) {
        Long tsLong = (System.currentTimeMillis() / 1000) + (3600);

        SQLiteDatabase db = this.getWritableDatabase();

        //Values Saving
        ContentValues values = new ContentValues();

        //Create Values
        values.put("last_action", last_action);
        values.put("last_check",tsLong.toString());

        db.update("following", values, "platform = ? AND username = ?", new String[]{platform,username});
    } // End of Function lastAction Update

    // Account Last Control Update
    public void accountLastControl(Integer id) {
        Long tsLong = (System.currentTimeMillis() / 1000) + (3600);
        SQLiteDatabase db = this.getWritableDatabase();

        //Values Saving
        ContentValues values = new ContentValues();

        //Create Values
        values.put("last_check", tsLong.toString());
        db.update("following", values, "id = ? ", new String[]{String.valueOf(id)});
    } // End of Function accountLastControl

    // Account Control Existing Among
    public int addAccountControl(String platform,String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM following where platform = ? AND username = ? order by id desc";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{platform,username});

        int count = 0;

        if (cursor != null && cursor.getCount() > 0) {
            count=cursor.getCount();
        }
        cursor.close();
        db.close();

        return count;
    } // End of function Account Control

    // New TimeLine Data
    public void addTimeline(String platform,String username,String data,String image,String image_thumb,String share_date,String url,String profile_image) {
        SQLiteDatabase db = this.getWritableDatabase();

        //Values Saving
        ContentValues values = new ContentValues();

        //Create Values
        values.put("platform", platform);
        values.put("username", username);
        values.put("data", data);
        values.put("image", image);
        values.put("image_thumb", image_thumb);
        values.put("share_date", share_date);
        values.put("url", url);
        values.put("profile_image", profile_image);
        values.put("createdAt",getTimeStamp());

        // Putting in Database
        db.insert("timeline", null, values);

        // Keep at most 5 entries per user
        int totalItemsFromUser = timelineCountforUser(platform,username);
        if(totalItemsFromUser>5){
            oldTimelineRemove(platform,username);
        }
        db.close();
    } // End of Function TimeLine Add

    // Old TimeLine Data remove byUser
    public void oldTimelineRemove(String platform,String username) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM timeline where platform = ? AND username = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{platform,username});
        cursor.moveToFirst();
        Integer id = cursor.getInt(0);
        db.delete("timeline", "id = ?", new String[] { String.valueOf(id) });
        db.close();
    } // End of Function Old TimeLine Remove

    // TimeLine Count for User
    public int timelineCountforUser(String platform,String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM timeline where platform = ? AND username = ? order by id desc";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{platform,username});

        int count = 0;

        if (cursor != null && cursor.getCount() > 0) {
            count=cursor.getCount();
        }
        cursor.close();
        db.close();

        return count;
    } // End of function timelineCountforUser

    // Returns All TimeLine Data
    public ArrayList<HashMap<String, String>> timeline(){
        SQLiteDatabase db=this.getReadableDatabase();
        String selectQuery="SELECT * FROM timeline order by share_date desc";
        Cursor cursor=db.rawQuery(selectQuery, null);
        ArrayList<HashMap<String,String>> datalist= new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                HashMap<String,String> map = new HashMap<>();
                for(int i=0; i<cursor.getColumnCount();i++){
                    map.put(cursor.getColumnName(i), cursor.getString(i) );
                }

                datalist.add(map);
            }while (cursor.moveToNext());
        }
        db.close();
        return datalist;
    } // End of function TimeLine

    // Logout
    public void logout() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("following", null, new String[0]);
        db.delete("timeline", null, new String[0]);
        db.delete("account", null, new String[0]);
        db.delete("control_times", null, new String[0]);

        db.close();
    } // End of Function Logout

    public HashMap<String,String> timelineDetail(String share_date){
        HashMap<String, String> map = new HashMap<>();
        String selectQuery="SELECT * FROM timeline WHERE share_date = ?";
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery,new String[]{share_date});
        cursor.moveToFirst();

        if(cursor.getCount()>0){
            map.put("platform",cursor.getString(1));
            map.put("username",cursor.getString(2));
            map.put("data",cursor.getString(3));
            map.put("image",cursor.getString(4));
            map.put("share_date",cursor.getString(6));
            map.put("profile_image",cursor.getString(7));
            map.put("url",cursor.getString(8));
        }
        cursor.close();
        db.close();
        return map;
    } // End of Function timelineDetail

    // New Control Time Save
    public void addControlTime(String name,Integer must,Integer control_time) {
        if(controlTimeControl(name)<1){
            SQLiteDatabase db = this.getWritableDatabase();

            //Values Saving
            ContentValues values = new ContentValues();

            //Create Values
            values.put("name", name);
            values.put("must", must);
            values.put("control_time", control_time);

            // Putting in Database
            db.insert("control_times", null, values);

            db.close();
        }
    } // End of Function Control Time Add

    // Returns All Control Times
    public ArrayList<HashMap<String, String>> controlTimes(){
        SQLiteDatabase db=this.getReadableDatabase();


        String selectQuery="SELECT * FROM control_times order by must";
        Cursor cursor=db.rawQuery(selectQuery, null);
        ArrayList<HashMap<String,String>> datalist= new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                HashMap<String,String> map = new HashMap<>();
                for(int i=0; i<cursor.getColumnCount();i++){
                    map.put(cursor.getColumnName(i), cursor.getString(i) );
                }

                datalist.add(map);
            }while (cursor.moveToNext());
        }
        db.close();
        return datalist;
    } // End of function controlTimes

    // Control Time Control
    public int controlTimeControl(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM control_times where name = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{name});
        int count = 0;

        if (cursor != null && cursor.getCount() > 0) {
            count=cursor.getCount();
        }
        cursor.close();
        db.close();

        return count;
    } // End of function controlTime Control

    // Following Count for Platform
    public int followingCount(String platform) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM following where platform = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{platform});
        int count = 0;

        if (cursor != null && cursor.getCount() > 0) {
            count = cursor.getCount();
        }
        cursor.close();
        db.close();
        return count;
    } // End of function followingCount

    public static String getTimeStamp(){
        Time now = new Time();
        now.setToNow();
        return now.format("%d.%m.%Y+%H:%M:%S");
    } //End of function getTimeStamp
}
