/*
 * Drives AC_MAIN under Robolectric against a local HttpServer. The server answers each path from
 * the answers map, records every request, and can hold the list call on listGate. Each test sets
 * answers, launches, then polls the main looper through waitFor until the screen matches, and
 * checks the rows, the Room cache of USER, the stored count and the dialogs. setUp stores
 * REF_USER_ID before the launch. tearDown stops the server and closes and clears the App_DB
 * singleton, so the next test gets a new database.
 */
package app.students;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;
import com.yscs.alresala.R;
import com.yscs.school.ACTIVITIES.AC_CHAT;
import com.yscs.school.ACTIVITIES.AC_MAIN;
import com.yscs.school.ACTIVITIES.AC_ST_MAIN;
import com.yscs.school.DB_ROOM.App_DB;

import database.Student;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the students screen, run through AC_MAIN as the app starts it, against a school
 * server on localhost:8080, the address that website_base names.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentListFragmentTest {

    /**
     * The same id is stored as REF_USER_ID and queried by cached(), so the cache checks see only
     * this user's rows.
     */
    private static final String USER = "7";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** Answer per path; a path with no answer gets a 500. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Each request received: its path and its JSON body. */
    private final List<Object[]> requests = new CopyOnWriteArrayList<>();
    /** When set, the list call waits for it before answering. */
    private volatile CountDownLatch listGate;
    /**
     * Kept so that a test can drive pause and stop after launch.
     */
    private ActivityController<AC_MAIN> controller;
    private AC_MAIN activity;

    @Before
    public void setUp() throws Exception {
        // commit writes synchronously, so the value is in place before launch starts the first
        // load.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("REF_USER_ID", USER).commit();
        startServer();
    }

    private void startServer() throws Exception {
        // The port is fixed at 8080; tearDown must stop each server, or the next bind to this port
        // fails.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read fully before the answer. A body that is not a JSON object throws
            // below, which ends the exchange before anything is recorded or answered.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                requests.add(new Object[]{path, new JSONObject(body)});
                // The volatile field is read once, so a test that sets or clears it mid-request
                // cannot change it between the null check and the await.
                CountDownLatch gate = listGate;
                // Only the list call waits, on the server's thread. The app sees a slow reply, and
                // the test can look at the screen before the list arrives, while delete calls pass
                // through.
                if (path.endsWith("stu_list.php") && gate != null)
                    gate.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String answer = answers.get(path);
            // A path with no answer gets an empty body with status 500, which the app receives as
            // an error response.
            byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 500 : 200, bytes.length);
            // For an empty body, HttpServer takes length 0 as chunked, and closing the stream here
            // ends the chunked stream and completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test has already stopped the server and cleared the field.
        if (server != null)
            server.stop(0);
        App_DB.getInstance(app).close();
        // The private static instance is cleared by reflection; otherwise the next getInstance
        // would return the closed database.
        Field instance = App_DB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Builds one student the way the list call returns it, with every id as a string. IMG_URL is
     * left out when imgUrl is null, to test a student with no photo. Tests overwrite BRAN_ID with
     * "200" to get a student that cannot be parsed.
     */
    private static JSONObject student(long id, String name, String gender, String imgUrl) throws Exception {
        JSONObject s = new JSONObject().put("BRAN_ID", "2").put("BRAN_NAME", "فرع").put("STU_ID", String.valueOf(id))
                .put("STU_NAME", name).put("DEP_ID", "3").put("DEP_NAME", "قسم").put("LEVEL_ID", "4")
                .put("LEVEL_NAME", "مستوى").put("CLASS_ID", "5").put("CLASS_NAME", "صف").put("DIV_ID", "6")
                .put("DIV_NAME", "شعبة").put("GENDER", gender).put("BRAN_DEP", "فرع - قسم").put("CLASS_DIV", "صف - شعبة");
        return imgUrl == null ? s : s.put("IMG_URL", imgUrl);
    }

    private void serveList(JSONObject... students) {
        // The answer has the shape {"result":[...]}; with no arguments, result is an empty array.
        answers.put("/json/stu_list.php", new JSONObject(Map.of("result", new JSONArray(List.of(students)))).toString());
    }

    private void launch() {
        // setup() runs the activity through create, start and resume, so the first list load
        // begins here.
        controller = Robolectric.buildActivity(AC_MAIN.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper while the requests and tasks finish on their threads. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // idleFor runs the main-thread callbacks that are due. The sleep gives the network and
            // database threads real time, because they do not run on the looper. Without the idle,
            // main-thread callbacks never run; without the sleep, the loop spins.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets queued work finish for a while, for checks that something did not happen. */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        // The condition turns true only after one second of real time, well under the 15-second
        // limit, so this only runs the looper and never fails.
        waitFor("", () -> System.currentTimeMillis() > end);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.RV);
    }

    private List<String> shownNames() {
        RecyclerView rv = list();
        List<String> names = new ArrayList<>();
        // Reads the attached child rows in layout order, so it sees what the screen shows rather
        // than the adapter's list.
        for (int i = 0; i < rv.getChildCount(); i++)
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.row_stu_name)).getText().toString());
        return names;
    }

    private void waitForNames(String... names) throws InterruptedException {
        // Compares the whole list in order, so an extra row or a row out of order keeps the wait
        // going.
        waitFor("rows " + List.of(names), () -> shownNames().equals(List.of(names)));
    }

    private String countText() {
        return ((TextView) activity.findViewById(R.id.STU_COUNT)).getText().toString();
    }

    /** The cached students of USER, read off the main thread as Room requires. */
    private List<Student> cached() throws Exception {
        // get() blocks the test until the query on the new executor thread returns.
        return Executors.newSingleThreadExecutor().submit(() -> App_DB.getInstance(app).studentDao().getStudents(USER)).get();
    }

    private List<String> cachedNames() throws Exception {
        return cached().stream().map(s -> s.stuName).collect(Collectors.toList());
    }

    private void cacheOneStudent() throws Exception {
        // stuId 99 in branch 1 with its own name, so this row is easy to tell apart from the
        // server's students with ids 11 to 14.
        Executors.newSingleThreadExecutor().submit(() -> App_DB.getInstance(app).studentDao().insert(new Student(USER,
                (byte) 1, 99, "", "قديم", (byte) 0, "", (byte) 0, "", (byte) 0, "", (byte) 0, "", 'M', "", "", ""))).get();
    }

    private StudentListFragment fragment() {
        return (StudentListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static boolean shows(View view, String text) {
        // The search stops at an invisible view, so nothing under a hidden parent counts as shown.
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private boolean screenShows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** A view of the latest dialog shown: the sheet, after a long press. */
    private View sheet(int id) {
        // Assumes that a dialog has been shown; getLatestDialog returns null before any dialog
        // exists.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String label(int id) {
        return ((TextView) sheet(id)).getText().toString();
    }

    private void longPress(int row) {
        list().getChildAt(row).performLongClick();
        // performLongClick runs the row's listener at once; idle then runs the work that listener
        // posted, so the sheet is showing afterwards.
        shadowOf(getMainLooper()).idle();
    }

    private void launchWithStudents() throws Exception {
        serveList(student(11, "سارة", "F", "http://localhost:8080/11.png"), student(12, "أحمد", "M", null));
        launch();
        waitForNames("سارة", "أحمد");
    }

    /** The message of the latest dialog while it shows, else "". */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null)
            return "";
        TextView message = dialog.findViewById(android.R.id.message);
        // Returns "" while there is no dialog, after it is dismissed, or when it has no message
        // view, so a waitFor on a message keeps polling.
        return dialog.isShowing() && message != null ? message.getText().toString() : "";
    }

    private void confirmDeleteOf(int row) {
        longPress(row);
        // The sequence is: open the sheet, tap delete, then press the confirm dialog's positive
        // button, idling between steps so each dialog exists before it is clicked.
        sheet(R.id.bs_delete_student).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void cachedStudentsShowFirstThenTheServerListReplacesThem() throws Exception {
        cacheOneStudent();
        // The gate holds the list call, so the cached row and a count of 1 show before the
        // server's list.
        listGate = new CountDownLatch(1);
        serveList(student(11, "سارة", "F", "http://localhost:8080/11.png"), student(12, "أحمد", "M", null));
        launch();
        waitForNames("قديم");
        assertTrue(countText().contains("1"));
        // Releasing the gate lets the list call answer, and its two students replace the cached
        // row.
        listGate.countDown();
        waitForNames("سارة", "أحمد");

        // Index 0 is the list call, because it is the first request the server receives.
        JSONObject body = (JSONObject) requests.get(0)[1];
        assertEquals("/json/stu_list.php", requests.get(0)[0]);
        assertEquals(USER, body.getString("user_id"));
        assertEquals("YOUR_API_KEY", body.getString("na"));
        assertEquals(4, body.getInt("app_version"));
        assertEquals(List.of("سارة", "أحمد"), cachedNames());
        // The -1 default makes a missing STU_LIST_COUNT key fail the check instead of reading as a
        // count.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("STU_LIST_COUNT", -1));
        assertTrue(countText().contains("2"));
        // A student without IMG_URL gets no photo, not the one of the student before it.
        assertEquals("", cached().get(1).imgUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.card_no_data).getVisibility());
        // After a successful load, the no-data card and PB are both hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.PB).getVisibility());
    }

    @Test
    public void anEmptyServerListShowsTheNoDataCard() throws Exception {
        // The list call answers with an empty result array.
        serveList();
        launch();
        waitFor("no-data card", () -> activity.findViewById(R.id.card_no_data).getVisibility() == View.VISIBLE);
        assertTrue(shownNames().isEmpty());
        assertTrue(countText().contains("0"));
    }

    @Test
    public void aServerListWithAStudentThatFailsToParseKeepsTheCache() throws Exception {
        cacheOneStudent();
        // "200" does not fit in a byte, whose maximum is 127, so the second student fails to
        // parse. The first student is valid, but neither student shows, so the whole list is
        // dropped and the cache is kept.
        serveList(student(11, "سارة", "F", null), student(12, "أحمد", "M", null).put("BRAN_ID", "200"));
        launch();
        // First waits for the list call, then settles, because this test checks that nothing
        // changed.
        waitFor("the list call", () -> requests.size() == 1);
        settle();
        assertEquals(List.of("قديم"), shownNames());
        assertEquals(List.of("قديم"), cachedNames());
    }

    @Test
    public void swipingDownLoadsTheListAgain() throws Exception {
        launchWithStudents();
        // The new answer is set before the refresh, so the second list call returns only this
        // student.
        serveList(student(13, "ليلى", "F", null));
        // A swipe ends in SwipeRefreshLayout calling its listener once the spinner's animation
        // has run; Robolectric draws no frames to run it, so the test makes that call.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeToRefresh))).onRefresh();
        waitForNames("ليلى");
        // Two requests were made: the launch load and the refresh.
        assertEquals(2, requests.size());
    }

    @Test
    public void aFailedLoadWithNothingCachedShowsReloadAndReloadLoadsAgain() throws Exception {
        // The server is down before launch, so the list call cannot connect and, with nothing
        // cached, the reload view shows.
        server.stop(0);
        launch();
        View reload = activity.findViewById(R.id.L_RELOAD);
        waitFor("reload view", () -> reload.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.PB).getVisibility());

        // A new server on the same port, so that the reload's request connects.
        startServer();
        serveList(student(11, "سارة", "F", null));
        reload.performClick();
        waitForNames("سارة");
        assertEquals(View.GONE, reload.getVisibility());
    }

    @Test
    public void aFailedLoadKeepsTheCachedStudentsWithoutReload() throws Exception {
        cacheOneStudent();
        // With no answers, the list call gets a 500; the cached row stays and the reload view
        // stays hidden.
        answers.clear();
        launch();
        waitFor("the failed list call", () -> requests.size() == 1);
        waitForNames("قديم");
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.L_RELOAD).getVisibility());
        assertEquals(List.of("قديم"), shownNames());
    }

    @Test
    public void tappingARowOpensTheStudent() throws Exception {
        launchWithStudents();
        list().getChildAt(0).performClick();
        // Returns the intent the activity started, without launching that activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AC_ST_MAIN.class.getName(), intent.getComponent().getClassName());
        // The intent carries exactly 15 extras: no more and no fewer.
        assertEquals(15, intent.getExtras().size());
        assertEquals(11L, intent.getLongExtra("stu_id", 0));
        assertEquals("سارة", intent.getStringExtra("stu_name"));
        assertEquals((byte) 2, intent.getByteExtra("bran_id", (byte) 0));
        assertEquals((byte) 6, intent.getByteExtra("div_id", (byte) 0));
        assertEquals("صف - شعبة", intent.getStringExtra("class_div"));
        // gender arrives as a Serializable Character.
        assertEquals('F', intent.getSerializableExtra("gender"));
        assertEquals("http://localhost:8080/11.png", intent.getStringExtra("img_url"));
    }

    @Test
    public void theSheetNamesTheStudentAndItsLabelsFollowTheGender() throws Exception {
        launchWithStudents();
        longPress(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("سارة", label(R.id.STU_NAME));
        // Sara's gender is F, so both labels use the feminine word followed by a space, and the
        // chat-with-supervisor entry is hidden.
        assertTrue(label(R.id.bs_display_stu_messages_tv).contains("الطالبة "));
        assertTrue(label(R.id.bs_delete_student_tv).contains("الطالبة "));
        assertEquals(View.GONE, sheet(R.id.bs_chat_with_supervisor).getVisibility());

        // A new long press shows a new sheet, and the later checks read that latest one.
        longPress(1);
        assertEquals("أحمد", label(R.id.STU_NAME));
        assertFalse(label(R.id.bs_display_stu_messages_tv).contains("الطالبة"));
        // The trailing space makes this check exact: the feminine form has ة after ب, so it does
        // not contain the masculine word followed by a space.
        assertTrue(label(R.id.bs_delete_student_tv).contains("الطالب "));
        assertFalse(label(R.id.bs_chat_with_supervisor_tv).contains("الطالبة"));
    }

    @Test
    public void theMessagesEntryOpensTheStudentsChat() throws Exception {
        launchWithStudents();
        longPress(1);
        sheet(R.id.bs_display_stu_messages).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AC_CHAT.class.getName(), intent.getComponent().getClassName());
        // The messages entry sends message_type 2 along with the student's id and name.
        assertEquals((byte) 2, intent.getByteExtra("message_type", (byte) 0));
        assertEquals(12L, intent.getLongExtra("stu_id", 0));
        assertEquals("أحمد", intent.getStringExtra("stu_name"));
        assertEquals("الرسائل الخاصة بالطالب", intent.getStringExtra("sender_name"));
    }

    @Test
    public void aConfirmedDeleteRemovesTheStudentEverywhere() throws Exception {
        launchWithStudents();
        answers.put("/stm/stu_delete.php", "{\"result\":\"OK\"}");
        confirmDeleteOf(0);
        // The ProgressDialog is the latest dialog right after the confirm, before the delete call
        // answers.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForNames("أحمد");
        // Index 1 is the delete call, because index 0 was the launch's list call.
        JSONObject body = (JSONObject) requests.get(1)[1];
        assertEquals("/stm/stu_delete.php", requests.get(1)[0]);
        assertEquals(USER, body.getString("user_id"));
        assertEquals(2, body.getInt("bran_id"));
        assertEquals(11, body.getLong("stu_id"));
        assertEquals(List.of("أحمد"), cachedNames());
        assertTrue(countText().contains("1"));
        assertTrue(screenShows("تمت عملية الحذف بنجاح"));

        // Row 0 is now Ahmad; deleting him empties the list and the cache, and the no-data card
        // shows.
        confirmDeleteOf(0);
        waitFor("no-data card", () -> activity.findViewById(R.id.card_no_data).getVisibility() == View.VISIBLE);
        assertTrue(cachedNames().isEmpty());
    }

    @Test
    public void aRefusedDeleteShowsTheServersMessageOrTheFallback() throws Exception {
        launchWithStudents();
        answers.put("/stm/stu_delete.php", "{\"result\":\"ERR\",\"message\":\"الطالب غير موجود\"}");
        confirmDeleteOf(0);
        // When the answer is ERR with a message, that message shows in the dialog.
        waitFor("error dialog", () -> dialogMessage().equals("الطالب غير موجود"));

        // Without a message field, the dialog shows the fallback text, and the rows and cache stay
        // unchanged.
        answers.put("/stm/stu_delete.php", "{\"result\":\"ERR\"}");
        confirmDeleteOf(0);
        waitFor("fallback dialog", () -> dialogMessage().equals("معذرةً حدث خطأ الرجاء المحاولة مرة اخرى"));
        assertEquals(List.of("سارة", "أحمد"), shownNames());
        assertEquals(2, cachedNames().size());
    }

    @Test
    public void aDeleteWithTheServerUnreachableSaysNotConnected() throws Exception {
        launchWithStudents();
        // The server is stopped, and the field is cleared so that tearDown does not stop it again;
        // the delete call then cannot connect.
        server.stop(0);
        server = null;
        confirmDeleteOf(1);
        waitFor("not-connected dialog", () -> dialogMessage().equals("جهازك غير متصل بشبكة الانترنت"));
        assertEquals(List.of("سارة", "أحمد"), shownNames());
    }

    @Test
    public void anAddedStudentIsAppendedCachedAndCounted() throws Exception {
        launchWithStudents();
        // The added student goes at the end of the list, into the cache and into the count, and
        // the screen shows the success text.
        fragment().addStudent(student(14, "منى", "F", null));
        waitForNames("سارة", "أحمد", "منى");
        assertEquals(List.of("سارة", "أحمد", "منى"), cachedNames());
        assertTrue(countText().contains("3"));
        assertTrue(screenShows("تمت عملية الاضافة بنجاح"));
    }

    @Test
    public void aStudentThatFailsToParseIsNotAddedAndTheErrorShows() throws Exception {
        launchWithStudents();
        // The same byte overflow as before: the fallback dialog shows, and nothing is appended or
        // counted.
        fragment().addStudent(student(14, "منى", "F", null).put("BRAN_ID", "200"));
        waitFor("fallback dialog", () -> dialogMessage().equals("معذرةً حدث خطأ الرجاء المحاولة مرة اخرى"));
        assertFalse(screenShows("تمت عملية الاضافة بنجاح"));
        assertEquals(List.of("سارة", "أحمد"), shownNames());
        assertTrue(countText().contains("2"));
    }

    @Test
    public void aBodyThatIsNotAJsonObjectIsIgnored() throws Exception {
        launchWithStudents();
        // The same data is passed as a String rather than a JSONObject; rows and cache must stay
        // as they were.
        fragment().addStudent(student(14, "منى", "F", null).toString());
        settle();
        assertEquals(List.of("سارة", "أحمد"), shownNames());
        assertEquals(2, cachedNames().size());
    }

    @Test
    public void stoppingTheScreenCancelsTheQueuedListRequest() throws Exception {
        // The gate holds the list call, so that it is still pending when the screen stops.
        listGate = new CountDownLatch(1);
        serveList(student(11, "سارة", "F", null));
        launch();
        waitFor("the list call", () -> requests.size() == 1);
        // Pause and stop happen while the request is held; releasing the gate afterwards still
        // makes the server answer.
        controller.pause().stop();
        listGate.countDown();
        settle();
        // The reply to the cancelled request is not delivered, so no rows show and nothing is
        // cached.
        assertTrue(shownNames().isEmpty());
        assertTrue(cachedNames().isEmpty());
    }
}
