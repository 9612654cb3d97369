package com.talmetec.teleyare.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
public class GTest {

    /** Social.installApp closes the database, deletes DIR_APP and then creates the tables again. */
    @Test
    public void getDbReopensTheDatabaseUnderTheAppFolderAfterCloseDb() {
        G.closeDB(); // an earlier test in this JVM may have left the static handle open on its own folder
        SQLiteDatabase db = G.getDB(getApplication());
        db.execSQL("CREATE TABLE language (abbr TEXT)");
        db.execSQL("INSERT INTO language (abbr) VALUES (?)", new Object[]{"fa"});
        assertTrue(db.getPath().startsWith(G.DIR_APP + "/"));

        G.closeDB();
        Cursor cursor = G.getDB(getApplication()).rawQuery("SELECT abbr FROM language", null);

        assertTrue(cursor.moveToFirst());
        assertEquals("fa", cursor.getString(0));
        cursor.close();
        G.closeDB();
    }
}
