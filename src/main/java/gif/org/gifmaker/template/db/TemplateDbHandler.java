/*
 * Keeps saved templates in one SQLite table, one row per template with an id, a config text, a
 * shared flag and a creation timestamp. Android's open helper calls onCreate the first time the
 * database is opened and onUpgrade when the version number rises. addTemplate uses checkAvailable
 * to choose between update and insert. getIds pages through the ids, newest first, and getConfig
 * and deleteTemplate then act on a single id.
 */
package gif.org.gifmaker.template.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TemplateDbHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade, which drops the table and every stored
     * template with it.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "tempateManager";
    private static final String TABLE_TEMPLATES = "templates";

    private static final String KEY_ID = "id";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_SHARED = "shared";
    private static final String KEY_DATE = "created_date";

    public TemplateDbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The created date defaults to the time of the insert, and getIds sorts on it. The id is
        // the primary key, so addTemplate must update an existing row instead of inserting a
        // second one.
        String CREATE_TEMPLATE_TABLE = "CREATE TABLE " + TABLE_TEMPLATES + "("
                + KEY_ID + " TEXT PRIMARY KEY,"
                + KEY_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + KEY_CONFIG + " TEXT,"
                + KEY_SHARED + " INTEGER"
                + ")";
        db.execSQL(CREATE_TEMPLATE_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPLATES);

        // Create tables again
        onCreate(db);
    }

    /**
     * Inserts the template, or updates it if a row with the same id exists.
     */
    public void addTemplate(String id, String config, boolean isShared) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_CONFIG, config);
        if (isShared) {
            values.put(KEY_SHARED, 1);
        } else {
            values.put(KEY_SHARED, 0);
        }
        // The values leave out the date column, so an update keeps the row's original created date
        // and a re-saved template keeps its place in the getIds order.
        if (checkAvailable(id)) {
            db.update(TABLE_TEMPLATES, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        } else
            db.insert(TABLE_TEMPLATES, null, values);

        // Closing here also ends the connection that checkAvailable opened, because the helper
        // shares one database object.
        db.close(); // Closing database connection
    }

    /**
     * This returns true when at least one row has this id.
     */
    boolean checkAvailable(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_TEMPLATES, new String[]{KEY_ID,
                        KEY_CONFIG, KEY_SHARED}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null) {
            // Any count above zero means the id is present. The primary key keeps the count at one
            // at most.
            boolean available = cursor.getCount() != 0;
            cursor.close();
            return available;
        }
        return false;
    }

    // code to get a page of template ids, newest first
    public String[] getIds(int limit, int offSet) {
        List<String> list = new ArrayList<>();

        // For example, a limit of 10 and an offset of 20 give the 21st to 30th newest ids. Both
        // numbers are written straight into the SQL text.
        String selectQuery = "SELECT  id FROM " + TABLE_TEMPLATES + " order by "
                + KEY_DATE + " desc LIMIT " + limit + " OFFSET " + offSet;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // A page with no rows gives an empty array, not null.
        return list.stream().toArray(String[]::new);
    }

    public String getConfig(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_TEMPLATES, new String[]{KEY_ID,
                        KEY_CONFIG}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        // Index 1 is config, by the order of the projection. The id must exist, because the cursor
        // is read without checking that moveToFirst found a row.
        String config = cursor.getString(1);
        cursor.close();
        return config;
    }

    public void deleteTemplate(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_TEMPLATES, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
        db.close();
    }
}
