/*
 * Shows the signed-in user's students in a swipe-to-refresh list: first from the local Room cache,
 * then from the server. onViewCreated builds the dialogs and the bottom sheet, wires the listeners
 * and starts LocalStudentsTask. That task's onPostExecute calls loadStudents, whose response is
 * parsed off the main thread and replaces both the cached rows and the shown list. A long press
 * stores the row in selectedStudent, which the sheet's chat and delete actions read later. A
 * confirmed delete posts to the server and, on an "OK" result, removes the row from the database
 * and the list; addStudent inserts a student from a JSON body the same way. Every path that
 * changes the list writes its size to "STU_LIST_COUNT" and asks the hosting AC_MAIN to refresh its
 * count.
 */
package app.students;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.yscs.alresala.R;
import com.yscs.school.ACTIVITIES.AC_CHAT;
import com.yscs.school.ACTIVITIES.AC_MAIN;
import com.yscs.school.ACTIVITIES.AC_ST_MAIN;
import com.yscs.school.DB_ROOM.App_DB;

import adapters.StudentAdapter;
import helpers.RequestManager;
import helpers.SpacingItemDecoration;
import database.Student;
import database.StudentDao;
import listeners.OnStudentClickListener;
import utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * The fragment must sit in an AC_MAIN, because several steps cast the host activity to that type.
 */
public class StudentListFragment extends Fragment {

    /**
     * Built in onCreateView around the students list. Because students is later reassigned to new
     * list objects, each reassignment is followed by adapter.setStudents so the adapter shows the
     * current list.
     */
    private StudentAdapter adapter;
    private RecyclerView recyclerView;
    private ContentLoadingProgressBar progressBar;
    private View noDataCard;
    private View reloadView;

    private StudentDao studentDao;
    /**
     * The list that click positions index into and that the delete and add tasks change. It is
     * replaced wholesale by LocalStudentsTask (cache) and by LoadStudentsTask (server).
     */
    private List<Student> students = new ArrayList<>();
    /**
     * Set by a long press and read later by openChat, confirmDelete, sendDeleteRequest and
     * DeleteStudentTask. It stays null until the first long press.
     */
    private Student selectedStudent = null;

    private SharedPreferences prefs;

    /**
     * Set on every list request, so that loadStudents and onStop can cancel pending list requests
     * through RequestManager.cancelAll.
     */
    private final Object getStudentsTag = "GET_STU_LIST";
    /**
     * Set on delete requests, so that a new delete and onStop cancel any delete still pending.
     */
    private final Object deleteTag = "DELETE_STUDENT";
    // Shown when a delete or an add fails with no message of the server's.
    private static final String FALLBACK_MESSAGE = "\u0645\u0639\u0630\u0631\u0629\u064b \u062d\u062f\u062b \u062e\u0637\u0623 \u0627\u0644\u0631\u062c\u0627\u0621 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0645\u0631\u0629 \u0627\u062e\u0631\u0649";

    /**
     * Created once in onViewCreated and reused for every long press. Its labels are rewritten each
     * time it is shown.
     */
    private BottomSheetDialog bottomSheet;
    private View bottomSheetView;

    /**
     * Read from the "REF_USER_ID" preference with "-1" as the default. It is reread before each
     * request and stamped on each Student built here, which ties cached rows to the current user.
     */
    private String userId = "";

    private SwipeRefreshLayout refreshLayout;

    /**
     * Buttons are set once in onViewCreated; confirmDelete sets a new message before each show.
     */
    private AlertDialog.Builder deleteDialogBuilder;
    /**
     * Created lazily by showProgress. The delete response and error handlers hide it, and
     * showProgress always runs before a delete request is sent.
     */
    private ProgressDialog progressDialog;

    /**
     * Created lazily by showMessage and reused. Each call overwrites the title, message and button
     * before showing.
     */
    private androidx.appcompat.app.AlertDialog.Builder errorDialogBuilder;

    /**
     * Returns getContext(), which is null while the fragment is not attached.
     */
    private Context w() { return getContext(); }
    /**
     * Returns getActivity(), also null while detached. The cast to AC_MAIN applies to this value.
     */
    private FragmentActivity m() { return getActivity(); }

    /**
     * Takes no arguments, so the fragment carries no state from its creator.
     */
    public static StudentListFragment newInstance() {
        return new StudentListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_sys_stu_list, container, false);
        try{

            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
            // A pull refresh calls loadStudents directly. The swipe layout shows its own spinner,
            // so the progress bar is not shown here.
            refreshLayout.setOnRefreshListener(StudentListFragment.this::loadStudents);
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

            recyclerView = (RecyclerView) view.findViewById(R.id.RV);
            LinearLayoutManager layoutManager = new LinearLayoutManager(w());
            recyclerView.setLayoutManager(layoutManager);
            // Both spacings are written in dp and converted to pixels by DisplayUtils.dpToPx
            // before the decoration gets them.
            SpacingItemDecoration dividerItemDecoration = new SpacingItemDecoration(DisplayUtils.dpToPx(w() , 5), DisplayUtils.dpToPx(w() , 40));
            recyclerView.addItemDecoration(dividerItemDecoration);

            progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.PB);
            progressBar.show();

            noDataCard=view.findViewById(R.id.card_no_data);

            reloadView = view.findViewById(R.id.L_RELOAD);

            // Passes the current students object. It is empty until LocalStudentsTask fills it.
            adapter = new StudentAdapter(Glide.with(this), this.students, w());
            recyclerView.setAdapter(adapter);

        }catch (Exception ex){

        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        RequestManager.getInstance(m().getApplicationContext()).cancelAll(getStudentsTag);
        RequestManager.getInstance(m().getApplicationContext()).cancelAll(deleteTag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // prefs and studentDao must be set before LocalStudentsTask starts, because its background
        // step reads both.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(w().getApplicationContext());
        this.studentDao = App_DB.getInstance(m().getApplicationContext()).studentDao();
        this.userId = this.prefs.getString("REF_USER_ID", "-1");

        this.deleteDialogBuilder = new AlertDialog.Builder(w());
        // Only the positive button leads to deleteStudent. The negative button has no listener, so
        // it only closes the dialog.
        this.deleteDialogBuilder.setPositiveButton("نعم", (dialog, which) -> StudentListFragment.this.onDeleteConfirmed(dialog, which));
        this.deleteDialogBuilder.setNegativeButton("لا", null);

        this.bottomSheet = new BottomSheetDialog(m());
        // Inflated with a null root because the bottom sheet becomes the view's parent through
        // setContentView.
        this.bottomSheetView = m().getLayoutInflater().inflate(R.layout.bs_students_list, null);
        this.bottomSheet.setContentView(this.bottomSheetView);

        // A boolean resource decides whether the chat-with-supervisor row is offered. When the
        // flag is false, the row is hidden for every student.
        if(!this.getResources().getBoolean(R.bool.CAN_SEND_UP_MESSAGES))
            this.bottomSheetView.findViewById(R.id.bs_chat_with_supervisor).setVisibility(View.GONE);

        // Starts from the loading state: spinner shown, both placeholders hidden until the cache
        // result decides what to show.
        this.progressBar.show();
        this.noDataCard.setVisibility(View.GONE);
        this.reloadView.setVisibility(View.GONE);

        // Must run after onCreateView has built the adapter and after the bottom sheet view above
        // exists, because both get listeners here.
        this.setupListeners();

        // Only the cache read starts here. The network load follows from that task's
        // onPostExecute.
        new StudentListFragment.LocalStudentsTask().execute();
    }

    private void setupListeners(){
        // A tap indexes students directly, while a long press asks the adapter for the row at that
        // position.
        this.adapter.setOnStudentClickListener(new OnStudentClickListener() {
            @Override
            public void onStudentClick(View view, int position) {

                try {
                    // Every field the student screen needs is passed as an extra, so AC_ST_MAIN
                    // can open without querying the database.
                    Intent intent = new Intent(StudentListFragment.this.w() , AC_ST_MAIN.class);
                    Student currentStudent = students.get(position);
                    intent.putExtra("stu_id", currentStudent.stuId);
                    intent.putExtra("stu_name", currentStudent.stuName);
                    intent.putExtra("bran_id", currentStudent.branId);
                    intent.putExtra("dep_id", currentStudent.depId);
                    intent.putExtra("level_id", currentStudent.levelId);
                    intent.putExtra("class_id", currentStudent.classId);
                    intent.putExtra("div_id", currentStudent.divId);
                    intent.putExtra("bran_name", currentStudent.branName);
                    intent.putExtra("dep_name", currentStudent.depName);
                    intent.putExtra("class_name", currentStudent.className);
                    intent.putExtra("div_name", currentStudent.divName);
                    intent.putExtra("bran_dep", currentStudent.branDep);
                    intent.putExtra("class_div", currentStudent.classDiv);
                    intent.putExtra("gender", currentStudent.gender);
                    intent.putExtra("img_url", currentStudent.imgUrl);
                    StudentListFragment.this.startActivity(intent);
                }catch (Exception ex){

                }

            }

            @Override
            public void onStudentLongClick(View view, int position){
                // Kept in a field because the sheet's buttons act on it after this handler
                // returns.
                selectedStudent = adapter.getStudent(position);
                TextView name = (TextView)bottomSheetView.findViewById(R.id.STU_NAME);
                name.setText(selectedStudent.stuName);

                TextView bs_display_stu_messages_tv=(TextView)bottomSheetView.findViewById(R.id.bs_display_stu_messages_tv);
                TextView bs_chat_with_supervisor_tv=(TextView)bottomSheetView.findViewById(R.id.bs_chat_with_supervisor_tv);
                TextView bs_delete_student_tv=(TextView) bottomSheetView.findViewById(R.id.bs_delete_student_tv);
                // Switch the menu labels to the feminine or masculine form of "student"
                if(selectedStudent.gender.toString().toUpperCase().equals("F")) {
                    // The search text includes the trailing space, so a label already in the
                    // feminine form does not match the masculine pattern. Repeated long presses on
                    // female students therefore leave the labels unchanged.
                    bs_display_stu_messages_tv.setText(bs_display_stu_messages_tv.getText().toString().replace("الطالب ", "الطالبة "));
                    bs_chat_with_supervisor_tv.setText(bs_chat_with_supervisor_tv.getText().toString().replace("الطالب ", "الطالبة "));
                    bs_delete_student_tv.setText(bs_delete_student_tv.getText().toString().replace("الطالب ", "الطالبة "));
                }
                else{
                    // The same trailing-space match lets this branch restore the masculine wording
                    // after a female student was shown. Any gender other than "F" or "f" takes
                    // this branch.
                    bs_display_stu_messages_tv.setText(bs_display_stu_messages_tv.getText().toString().replace("الطالبة ", "الطالب "));
                    bs_chat_with_supervisor_tv.setText(bs_chat_with_supervisor_tv.getText().toString().replace("الطالبة ", "الطالب "));
                    bs_delete_student_tv.setText(bs_delete_student_tv.getText().toString().replace("الطالبة ", "الطالب "));
                }
                // The sheet is shown only after the name and labels are set, so it never shows the
                // previous student's text.
                StudentListFragment.this.bottomSheet.show();
            }
        });

        // Both actions read selectedStudent, which the long press has set before the sheet can be
        // opened.
        bottomSheetView.findViewById(R.id.bs_delete_student).setOnClickListener(v -> StudentListFragment.this.confirmDelete(v));
        bottomSheetView.findViewById(R.id.bs_display_stu_messages).setOnClickListener(v -> StudentListFragment.this.openChat(v));

        // The reload view is visible only after a failed load left the list empty.
        this.reloadView.setOnClickListener(v -> StudentListFragment.this.onReloadClick(v));
    }

    /**
     * Hides both placeholders before the request, so only the response or error handler decides
     * which one returns.
     */
    private void loadStudents(){
        this.noDataCard.setVisibility(View.GONE);
        this.reloadView.setVisibility(View.GONE);
        // The endpoint is the string resource website_base followed by a fixed path.
        String url = this.getString(R.string.website_base) + "json/stu_list.php";
        // Cancels any earlier list request first, so only the latest response reaches
        // parseStudents.
        RequestManager.getInstance(m().getApplicationContext()).cancelAll(this.getStudentsTag);
        this.fetchStudents(url);
    }

    private void fetchStudents(String url){
        try {
            // Reread on each load, so a user id changed in preferences since onViewCreated is
            // sent.
            this.userId = this.prefs.getString("REF_USER_ID", "-1");
            JSONObject postParams = new JSONObject();
            postParams.put("na","YOUR_API_KEY");
            postParams.put("user_id", this.userId);
            postParams.put("app_version", 4);
            // Volley delivers both callbacks on the main thread. parseStudents then moves the
            // parsing and database work onto a background task.
            Request<JSONObject> loadRequest = new JsonObjectRequest(Request.Method.POST ,
                    url,
                    postParams,
                    response -> StudentListFragment.this.parseStudents(response),
                    error -> StudentListFragment.this.onLoadError(error));
            loadRequest.setTag(this.getStudentsTag);
            // Caching is off, so every refresh goes to the server instead of returning a stored
            // response.
            loadRequest.setShouldCache(false);
            RequestManager.getInstance(m().getApplicationContext()).addToRequestQueue(loadRequest);
        }catch (Exception ex){

        }
    }

    /**
     * Parses the server list and rewrites the cache on a background thread. The in-memory list and
     * the views change only in onPostExecute.
     */
    private void parseStudents(JSONObject response){
        @SuppressLint("StaticFieldLeak")
        class LoadStudentsTask extends AsyncTask<Void, Void, Void> {

            /**
             * Stays null unless "result" is an array. onPostExecute uses this to keep the shown
             * list when the server sends something else.
             */
            private List<Student> loaded;
            /**
             * Holds any exception from parsing or the database, so onPostExecute can report it as
             * a ParseError.
             */
            private Exception failure;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // When "result" is not an array, nothing is deleted and the cached list stays
                    // as it was. When the key is absent, get throws: the list and the cache stay,
                    // and the load fails.
                    if(response.get("result")instanceof JSONArray){
                        JSONArray studentsArray = response.getJSONArray("result");
                        this.loaded = new ArrayList<>();
                        // Each key that is absent keeps its default. For example, an object
                        // holding only STU_ID "15" and STU_NAME "Ali" gives stu_id 15, branch_id
                        // 1, gender 'M', other ids 0 and empty strings.
                        for (int i = 0; i < studentsArray.length(); i++) {
                            byte branch_id=(byte)1;
                            byte dep_id=(byte)0;
                            char gender= 'M';
                            byte class_id=(byte)0;
                            byte div_id=(byte)0;
                            long stu_id=0;
                            String branch_name="";
                            String stu_name="";
                            String dep_name="";
                            String level_name="";
                            String class_name="";
                            String div_name="";
                            String branDep= "";
                            String classDiv="";
                            String imgUrl= "";

                            byte level_id=(byte)0;

                            JSONObject studentObject = studentsArray.getJSONObject(i);

                            if (studentObject.has("BRAN_ID"))
                                branch_id=Byte.parseByte(studentObject.getString("BRAN_ID"));
                            if (studentObject.has("BRAN_NAME"))
                                branch_name=studentObject.getString("BRAN_NAME");

                            if (studentObject.has("STU_ID"))
                                stu_id=Long.parseLong(studentObject.getString("STU_ID"));
                            if (studentObject.has("STU_NAME"))
                                stu_name=studentObject.getString("STU_NAME");

                            if (studentObject.has("DEP_ID"))
                                dep_id=Byte.parseByte(studentObject.getString("DEP_ID"));
                            if (studentObject.has("DEP_NAME"))
                                dep_name=studentObject.getString("DEP_NAME");

                            if (studentObject.has("LEVEL_ID"))
                                level_id=Byte.parseByte(studentObject.getString("LEVEL_ID"));
                            if (studentObject.has("LEVEL_NAME"))
                                level_name=studentObject.getString("LEVEL_NAME");

                            if (studentObject.has("CLASS_ID"))
                                class_id=Byte.parseByte(studentObject.getString("CLASS_ID"));

                            if (studentObject.has("CLASS_NAME"))
                                class_name=studentObject.getString("CLASS_NAME");

                            if (studentObject.has("DIV_ID"))
                                div_id=Byte.parseByte(studentObject.getString("DIV_ID"));
                            if (studentObject.has("DIV_NAME"))
                                div_name=studentObject.getString("DIV_NAME");

                            if (studentObject.has("GENDER"))
                                gender= studentObject.getString("GENDER").charAt(0);

                            if (studentObject.has("BRAN_DEP"))
                                branDep=studentObject.getString("BRAN_DEP");

                            if (studentObject.has("CLASS_DIV"))
                                classDiv=studentObject.getString("CLASS_DIV");

                            if (studentObject.has("IMG_URL"))
                                imgUrl=studentObject.getString("IMG_URL");

                            // The first argument is the current userId, which is the key
                            // LocalStudentsTask uses to read these rows back.
                            Student student = new Student(
                                    StudentListFragment.this.userId,
                                    branch_id,
                                    stu_id,
                                    branch_name,
                                    stu_name,
                                    dep_id,
                                    dep_name,
                                    level_id,
                                    level_name,
                                    class_id,
                                    class_name,
                                    div_id,
                                    div_name,
                                    gender,
                                    branDep,
                                    classDiv,
                                    imgUrl);
                            this.loaded.add(student);
                        }
                        // Replace the cached students with the list from the server once all of it
                        // has parsed. The list that the adapter shows changes in onPostExecute.
                        StudentListFragment.this.studentDao.deleteAll(StudentListFragment.this.students);
                        StudentListFragment.this.studentDao.insertAll(this.loaded);
                    }
                } catch (Exception e) {
                    // Because the DAO calls sit in the same try block, an exception thrown before
                    // them leaves the database untouched.
                    this.failure = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(this.isCancelled())
                    return;
                // A response that fails to parse fails the load, and the cached list stays.
                if(this.failure != null){
                    StudentListFragment.this.onLoadError(new ParseError(this.failure));
                    return;
                }
                try {
                    // When "result" was not an array, loaded is null. The old list stays, but the
                    // spinners stop and the count is rewritten.
                    if(this.loaded != null)
                        students = this.loaded;
                    if(refreshLayout != null){
                        refreshLayout.setRefreshing(false);
                    }
                    progressBar.hide();
                    adapter.setStudents(students);
                    adapter.notifyDataSetChanged();

                    // The count is rewritten from the list now shown. If the host is not an
                    // AC_MAIN, the cast throws and the catch skips the no-data update below.
                    prefs.edit().putInt("STU_LIST_COUNT", students.size()).apply();
                    ((AC_MAIN)m()).refreshStudentsCount();

                    // The no-data card shows only when the list is empty after the load.
                    noDataCard.setVisibility(students.size() == 0 ? View.VISIBLE : View.GONE);
                }catch (Exception ex){

                }
            }
        }

        new LoadStudentsTask().execute();
    }

    /**
     * Ends both loading indicators for any failed list load, including the parse failures that
     * LoadStudentsTask reports here.
     */
    private void onLoadError(VolleyError error){
        if(this.refreshLayout != null){
            this.refreshLayout.setRefreshing(false);
        }
        this.progressBar.hide();
        if(error instanceof NetworkError){

        }else if(error instanceof ServerError){

        }else if(error instanceof AuthFailureError){

        }else if(error instanceof ParseError){

        }else if(error instanceof TimeoutError){

        }
        // Only the list size decides the outcome. After a failure with 12 cached students, the
        // list stays visible and reload stays hidden; with 0 students, the reload view appears.
        if(this.students.size() == 0)
            this.reloadView.setVisibility(View.VISIBLE);
        else
            this.reloadView.setVisibility(View.GONE);
    }

    @SuppressLint("RestrictedApi")
    private void showMessage(Boolean e, String msg){
        try {
            if (e) {
                if (this.errorDialogBuilder == null)
                    this.errorDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this.m());
                this.errorDialogBuilder.setTitle("");
                this.errorDialogBuilder.setMessage(msg);
                this.errorDialogBuilder.setPositiveButton("موافق", null);
            } else {
                Drawable errorIcon = null;
                try {
                    // If the drawable cannot be loaded, the exception is dropped and the dialog is
                    // shown without an icon.
                    errorIcon = AppCompatDrawableManager.get().getDrawable(this.m(), R.drawable.ic_error_outline);
                } catch (Exception ex) {

                }
                if (this.errorDialogBuilder == null)
                    this.errorDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this.m());
                this.errorDialogBuilder.setTitle("خطأ");
                this.errorDialogBuilder.setMessage(msg);
                this.errorDialogBuilder.setPositiveButton("موافق", null);
                if (errorIcon != null)
                    this.errorDialogBuilder.setIcon(errorIcon);
            }
            // Each call creates and shows a new dialog from the shared builder.
            this.errorDialogBuilder.show();
        }catch (Exception ex){

        }
    }

    /**
     * Reads selectedStudent, so it must follow a long press. It is reachable only from the bottom
     * sheet, which opens after one.
     */
    private void openChat(View view){
        Intent intent = new Intent(w() , AC_CHAT.class);
        // The type is put as a byte, so the receiving activity has to read it as a byte extra.
        intent.putExtra("message_type", (byte)2);
        intent.putExtra("stu_id", selectedStudent.stuId);
        intent.putExtra("stu_name", selectedStudent.stuName);
        // Here only "M" gives the masculine wording, while the sheet labels and confirmDelete test
        // for "F". A gender that is neither gets the feminine text here and the masculine text
        // there.
        intent.putExtra("sender_name",
                String.valueOf(selectedStudent.gender).toUpperCase().equals("M") ? "الرسائل الخاصة بالطالب" : "الرسائل الخاصة بالطالبة");
        this.startActivity(intent);
        this.bottomSheet.hide();
    }

    /**
     * Builds the question with the student's name in the matching gendered form. It then shows a
     * new dialog from the shared builder and closes the sheet beneath it.
     */
    private void confirmDelete(View view){
        String msg;
        if(selectedStudent.gender.toString().toUpperCase().equals("F"))
            msg = " هل تريد بالتأكيد حذف الطالبة\n " + selectedStudent.stuName + " ؟";
        else
            msg = " هل تريد بالتأكيد حذف الطالب\n " + selectedStudent.stuName + " ؟";
        this.deleteDialogBuilder.setMessage(msg);
        this.deleteDialogBuilder.create().show();
        this.bottomSheet.hide();
    }

    /**
     * The dialog and button arguments are unused; pressing the positive button is the only way
     * here.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which){
        deleteStudent();
    }

    /**
     * Rereads the user id, cancels any pending delete, and shows the blocking progress dialog
     * before the request leaves, so no second delete can be started meanwhile.
     */
    private void deleteStudent(){
        this.userId = this.prefs.getString("REF_USER_ID", "-1");
        String url = this.getString(R.string.website_base) + "stm/stu_delete.php";
        RequestManager.getInstance(m().getApplicationContext()).cancelAll(this.deleteTag);
        this.showProgress();
        this.sendDeleteRequest(url);
    }

    private void onReloadClick(View v){
        this.progressBar.show();
        this.loadStudents();
    }

    /**
     * The dialog is created once and cannot be cancelled by the user. Only the delete response or
     * error handlers hide it.
     */
    private void showProgress(){
        if(this.progressDialog == null){
            this.progressDialog = new ProgressDialog(m());
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage("حذف الطالب ...");
            this.progressDialog.setCancelable(false);
        }
        this.progressDialog.show();
    }

    /**
     * The body identifies the row by the branch and student ids of selectedStudent, read when the
     * request is built.
     */
    private void sendDeleteRequest(String url){
        try{
            JSONObject postParams = new JSONObject();
            postParams.put("na","YOUR_API_KEY");
            postParams.put("app_version",4);
            postParams.put("user_id", this.userId);
            postParams.put("bran_id", this.selectedStudent.branId);
            postParams.put("stu_id", this.selectedStudent.stuId);
            Request<JSONObject> deleteRequest =
                    new JsonObjectRequest(Request.Method.POST
                            , url
                            , postParams
                            , response -> StudentListFragment.this.onDeleteResponse(response)
                            , error -> StudentListFragment.this.onDeleteError(error));
            deleteRequest.setTag(this.deleteTag);
            deleteRequest.setShouldCache(false);
            RequestManager.getInstance(m().getApplicationContext()).addToRequestQueue(deleteRequest);

        }catch (Exception ex){

        }
    }

    /**
     * Any result other than exactly "OK" shows the server's "message" text. A response missing
     * either key throws, and FALLBACK_MESSAGE is shown instead.
     */
    private void onDeleteResponse(JSONObject response){
        try{
            this.progressDialog.hide();
            if(response.getString("result").equals("OK")){
                // The local row and the list entry are removed only after the server confirms the
                // delete.
                new StudentListFragment.DeleteStudentTask().execute();
            }else{
                String msg = response.getString("message");
                this.showMessage(false, msg);
            }
        }catch (Exception ex){
            this.showMessage(false, FALLBACK_MESSAGE);
        }
    }

    /**
     * Also stops the list's loading indicators before reporting the failure.
     */
    private void onDeleteError(VolleyError error){
        if(this.refreshLayout != null){
            this.refreshLayout.setRefreshing(false);
        }
        this.progressBar.hide();
        this.progressDialog.hide();
        // Every error type here gives the user feedback. Server, auth and parse errors show the
        // fixed fallback text.
        if(error instanceof NetworkError){

            this.showMessage(false, "جهازك غير متصل بشبكة الانترنت");
        }else if(error instanceof ServerError){
            this.showMessage(false, FALLBACK_MESSAGE);
        }else if(error instanceof AuthFailureError){
            this.showMessage(false, FALLBACK_MESSAGE);
        }else if(error instanceof ParseError){
            this.showMessage(false, FALLBACK_MESSAGE);
        }else if(error instanceof TimeoutError){
            // A timeout is reported with a Snackbar on the fragment's view, not a dialog.
            Snackbar bar = Snackbar.make(this.getView(),
                    "انتهى وقت الطلب الرجاء إعادة المحاولة",
                    Snackbar.LENGTH_LONG);
            bar.show();
        }
    }

    /**
     * Removes the confirmed student from the database on a background thread, then from the list
     * and the count on the main thread.
     */
    class DeleteStudentTask extends AsyncTask<Void, Void, Void>{

        private Student deleted;

        /**
         * Reads selectedStudent when the task runs and keeps that exact object, so onPostExecute
         * removes the same student that was deleted from the database.
         */
        private void deleteInDb(StudentDao studentDao){
            Student toDelete = StudentListFragment.this.selectedStudent;
            studentDao.delete(toDelete);
            this.deleted = toDelete;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            App_DB db = App_DB.getInstance(StudentListFragment.this.m().getApplicationContext());
            StudentDao studentDao = db.studentDao();
            // The database delete runs inside one Room transaction. The student leaves the
            // in-memory list in onPostExecute.
            db.runInTransaction(() -> deleteInDb(studentDao));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(this.isCancelled())
                return;
            try{
                // List.remove(Object) matches by equals. If no entry matches, the list stays as it
                // was, but the count and the success message still follow.
                students.remove(this.deleted);
                adapter.notifyDataSetChanged();

                prefs.edit().putInt("STU_LIST_COUNT", students.size()).apply();
                ((AC_MAIN)m()).refreshStudentsCount();

                Snackbar bar = Snackbar.make(StudentListFragment.this.getView(),
                        "تمت عملية الحذف بنجاح",
                        Snackbar.LENGTH_LONG);
                bar.show();

                // This step only turns the no-data card on. A non-empty list leaves it as it was.
                if(students.size() == 0)
                    noDataCard.setVisibility(View.VISIBLE);
            }catch (Exception ex){

            }
        }
    }

    // Shows the cached students first, then refreshes them from the server
    @SuppressLint("StaticFieldLeak")
    class LocalStudentsTask extends AsyncTask<Void, Void, Void>{

        /**
         * Room queries run off the main thread, so the cache read happens here. Rows are selected
         * by the stored user id, which defaults to "-1".
         */
        @Override
        protected Void doInBackground(Void... voids) {
            String userId = StudentListFragment.this.prefs.getString("REF_USER_ID", "-1");
            StudentListFragment.this.students = StudentListFragment.this.studentDao.getStudents(userId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                // students now refers to a new list, so the adapter has to be given it.
                adapter.setStudents(StudentListFragment.this.students);
                adapter.notifyDataSetChanged();

                prefs.edit().putInt("STU_LIST_COUNT", students.size()).apply();
                ((AC_MAIN)m()).refreshStudentsCount();

                // With an empty cache, the spinner stays up and the placeholders stay hidden until
                // the network result or error arrives.
                if(students.size() > 0){
                    progressBar.hide();
                    noDataCard.setVisibility(View.GONE);
                    reloadView.setVisibility(View.GONE);
                }
                // The server load always follows, even when cached rows are already shown.
                StudentListFragment.this.loadStudents();
            }catch (Exception ex){

            }
        }
    }

    /**
     * Public entry point: a body that is not a JSONObject, including null, is ignored. studentDao
     * must already be set by onViewCreated, because the task inserts through it.
     */
    public void addStudent(Object body){
        if(!(body instanceof JSONObject))
            return;
        try{
            // prefs is fetched again so the user id can be read here; that id is stamped on the
            // new row.
            this.prefs = PreferenceManager.getDefaultSharedPreferences(w().getApplicationContext());
            this.userId = this.prefs.getString("REF_USER_ID", "-1");
            JSONObject studentJson = (JSONObject)body;
            @SuppressLint("StaticFieldLeak")
            class AddStudentTask extends AsyncTask<Void, Void, Void> {

                /**
                 * Set only after the insert succeeds. It stays null when parsing or the insert
                 * throws, which makes onPostExecute show the fallback message.
                 */
                private Student added;

                @Override
                protected Void doInBackground(Void... voids) {

                    try {
                        // Here a missing BRAN_ID gives branch 0, whereas the list parser defaults
                        // to 1.
                        byte branch_id=(byte)0;
                        byte dep_id=(byte)0;
                        char gender= 'M';
                        byte class_id=(byte)0;
                        byte div_id=(byte)0;
                        long stu_id=0;
                        String branch_name="";
                        String stu_name="";
                        String dep_name="";
                        String level_name="";
                        String class_name="";
                        String div_name="";
                        String branDep= "";
                        String classDiv="";
                        String imgUrl= "";
                        byte level_id=(byte)0;


                        if (studentJson.has("BRAN_ID"))
                            branch_id=Byte.parseByte(studentJson.getString("BRAN_ID"));
                        if (studentJson.has("BRAN_NAME"))
                            branch_name=studentJson.getString("BRAN_NAME");

                        if (studentJson.has("STU_ID"))
                            stu_id=Long.parseLong(studentJson.getString("STU_ID"));
                        if (studentJson.has("STU_NAME"))
                            stu_name=studentJson.getString("STU_NAME");

                        if (studentJson.has("DEP_ID"))
                            dep_id=Byte.parseByte(studentJson.getString("DEP_ID"));
                        if (studentJson.has("DEP_NAME"))
                            dep_name=studentJson.getString("DEP_NAME");

                        if (studentJson.has("LEVEL_ID"))
                            level_id=Byte.parseByte(studentJson.getString("LEVEL_ID"));
                        if (studentJson.has("LEVEL_NAME"))
                            level_name=studentJson.getString("LEVEL_NAME");

                        if (studentJson.has("CLASS_ID"))
                            class_id=Byte.parseByte(studentJson.getString("CLASS_ID"));
                        if (studentJson.has("CLASS_NAME"))
                            class_name=studentJson.getString("CLASS_NAME");

                        if (studentJson.has("DIV_ID"))
                            div_id=Byte.parseByte(studentJson.getString("DIV_ID"));
                        if (studentJson.has("DIV_NAME"))
                            div_name=studentJson.getString("DIV_NAME");

                        if (studentJson.has("GENDER"))
                            gender= studentJson.getString("GENDER").charAt(0);

                        if (studentJson.has("BRAN_DEP"))
                            branDep=studentJson.getString("BRAN_DEP");

                        if (studentJson.has("CLASS_DIV"))
                            classDiv=studentJson.getString("CLASS_DIV");

                        if (studentJson.has("IMG_URL"))
                            imgUrl=studentJson.getString("IMG_URL");

                        Student student = new Student(
                                StudentListFragment.this.userId,
                                branch_id,
                                stu_id,
                                branch_name,
                                stu_name,
                                dep_id,
                                dep_name,
                                level_id,
                                level_name,
                                class_id,
                                class_name,
                                div_id,
                                div_name,
                                gender,
                                branDep,
                                classDiv,
                                imgUrl);
                        // The student joins the list in onPostExecute, once the insert has succeeded.
                        StudentListFragment.this.studentDao.insert(student);
                        this.added = student;
                    } catch (Exception e) {

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if(this.isCancelled())
                        return;
                    // A failed parse or insert leaves the list unchanged and shows the generic
                    // error dialog.
                    if(this.added == null){
                        showMessage(false, FALLBACK_MESSAGE);
                        return;
                    }
                    // Appended at the end without checking the entries already shown, so a student
                    // already in the list appears twice.
                    students.add(this.added);
                    adapter.notifyDataSetChanged();
                    // A successful add always leaves at least one row, so the no-data card can be
                    // hidden unconditionally.
                    noDataCard.setVisibility(View.GONE);

                    prefs.edit().putInt("STU_LIST_COUNT", students.size()).apply();
                    ((AC_MAIN)m()).refreshStudentsCount();

                    Snackbar bar = Snackbar.make(StudentListFragment.this.getView(),
                            "تمت عملية الاضافة بنجاح",
                            Snackbar.LENGTH_LONG);
                    bar.show();
                }
            }

            // The task is started inside the try block, and any exception thrown before this point
            // is dropped.
            new AddStudentTask().execute();
        }catch (Exception ex){

        }
    }
}
