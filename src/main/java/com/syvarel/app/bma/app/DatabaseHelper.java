/*
 * Opens the app's SQLite file through OrmLite and creates the user table the first time the file
 * is made; OrmLite maps User's annotated fields to the table's columns.
 */
package com.syvarel.app.bma.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.syvarel.app.bma.model.User;

import java.sql.SQLException;

/**
 * The app's SQLite database: the user table that keeps the signed-in member.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "cctv.db";
    /**
     * Raising this number makes the helper call onUpgrade, which as written leaves the existing
     * tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, User.class);
        } catch (SQLException e) {
            // A failure to create the table is rethrown unchecked, so it surfaces when the
            // database is first opened.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
