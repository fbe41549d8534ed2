/*
 * Room entity for the students table: one row per student, with the names and byte ids of branch,
 * department, level, class and division, plus gender, two combined labels and a photo URL. The key
 * is userId, branId and stuId together, so the same stuId can be stored once for each user and
 * branch.
 */
package database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;

/**
 * One cached student of one signed-in user, in one branch.
 */
@Entity(tableName = "students", primaryKeys = {"userId", "branId", "stuId"})
public class Student {

    // Room needs key columns to be non-null; the empty default covers rows built through the
    // no-argument constructor.
    @NonNull
    public String userId = "";
    // Every byte id holds only -128 to 127.
    public byte branId;
    public long stuId;
    public String branName;
    public String stuName;
    public byte depId;
    public String depName;
    public byte levelId;
    public String levelName;
    public byte classId;
    public String className;
    public byte divId;
    public String divName;
    public Character gender;
    public String branDep;
    public String classDiv;
    public String imgUrl;

    public Student() {
    }

    // @Ignore keeps Room off this constructor; Room builds rows through the no-argument
    // constructor and the public fields.
    @Ignore
    public Student(@NonNull String userId, byte branId, long stuId, String branName, String stuName,
                   byte depId, String depName, byte levelId, String levelName, byte classId,
                   String className, byte divId, String divName, char gender, String branDep,
                   String classDiv, String imgUrl) {
        this.userId = userId;
        this.branId = branId;
        this.stuId = stuId;
        this.branName = branName;
        this.stuName = stuName;
        this.depId = depId;
        this.depName = depName;
        this.levelId = levelId;
        this.levelName = levelName;
        this.classId = classId;
        this.className = className;
        this.divId = divId;
        this.divName = divName;
        this.gender = gender;
        this.branDep = branDep;
        this.classDiv = classDiv;
        this.imgUrl = imgUrl;
    }
}
