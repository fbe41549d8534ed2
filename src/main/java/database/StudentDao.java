/*
 * Room access to the students table: it reads one user's rows, inserts or replaces rows by the
 * composite key, and deletes rows by that key.
 */
package database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StudentDao {

    @Query("SELECT * FROM students WHERE userId = :userId")
    List<Student> getStudents(String userId);

    /**
     * REPLACE overwrites a row that has the same userId, branId and stuId instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Student student);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Student> students);

    @Delete
    void delete(Student student);

    @Delete
    void deleteAll(List<Student> students);
}
