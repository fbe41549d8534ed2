/*
 * Binds a list of Student rows to a RecyclerView. onCreateViewHolder inflates row_student and
 * sends taps and long presses to the single OnStudentClickListener. onBindViewHolder fills the
 * holder's text views from the Student at that position and loads imgUrl into the photo through
 * the shared Glide RequestManager. The list is held by reference: setStudents swaps it, and
 * getStudent and getItemCount read the same list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.yscs.alresala.R;

import java.util.List;

import database.Student;
import listeners.OnStudentClickListener;

/**
 * The rows of the students list: name, branch and department, class and division, and photo.
 */
public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentHolder> {

    private final RequestManager glide;
    private List<Student> students;
    private final Context context;
    private OnStudentClickListener listener;

    public StudentAdapter(RequestManager glide, List<Student> students, Context context) {
        this.glide = glide;
        this.students = students;
        this.context = context;
    }

    /**
     * Only swaps the reference and does not notify the RecyclerView, so the caller must notify the
     * adapter before the rows change.
     */
    public void setStudents(List<Student> students) {
        this.students = students;
    }

    public Student getStudent(int position) {
        return students.get(position);
    }

    public void setOnStudentClickListener(OnStudentClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public StudentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's params apply.
        View row = LayoutInflater.from(context).inflate(R.layout.row_student, parent, false);
        StudentHolder holder = new StudentHolder(row);
        // The position is read at click time, not when the holder is made, so a reused or moved
        // row reports the item it shows now.
        row.setOnClickListener(v -> listener.onStudentClick(v, holder.getAdapterPosition()));
        row.setOnLongClickListener(v -> {
            listener.onStudentLongClick(v, holder.getAdapterPosition());
            // Returning true marks the long press as handled, so no tap follows it.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull StudentHolder holder, int position) {
        Student student = students.get(position);
        holder.name.setText(student.stuName);
        holder.branDep.setText(student.branDep);
        holder.classDiv.setText(student.classDiv);
        glide.load(student.imgUrl).into(holder.photo);
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    static class StudentHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView branDep;
        final TextView classDiv;

        StudentHolder(View row) {
            super(row);
            photo = row.findViewById(R.id.row_stu_img);
            name = row.findViewById(R.id.row_stu_name);
            branDep = row.findViewById(R.id.row_stu_bran_dep);
            classDiv = row.findViewById(R.id.row_stu_class_div);
        }
    }
}
