/*
 * Room database over the Student table, at version 1 with no schema export. getInstance builds it
 * lazily once per process from the application context, under a class lock so that two threads
 * cannot build two instances.
 */
package com.yscs.school.DB_ROOM;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import database.Student;
import database.StudentDao;

/**
 * The app's Room database, one per process.
 */
@Database(entities = {Student.class}, version = 1, exportSchema = false)
public abstract class App_DB extends RoomDatabase {

    private static App_DB instance;

    public static synchronized App_DB getInstance(Context context) {
        if (instance == null)
            instance = Room.databaseBuilder(context.getApplicationContext(), App_DB.class, "app_db").build();
        return instance;
    }

    public abstract StudentDao studentDao();
}
