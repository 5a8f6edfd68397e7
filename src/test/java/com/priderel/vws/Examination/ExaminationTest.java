/*
 * Tests the exam attendance flow from the room list through to the server. A user opens a room,
 * ticks exams, opens the student list, scans an admission number through the scanner screen and
 * uploads attendance, and the test then checks what the server reports. Helpers chain these steps:
 * openRoom reaches the room list from the web home screen, scanIn drives ticking, scanning and the
 * Done button, and served reads attendance straight from the examination endpoint. Some tests seed
 * rooms into the SQLite store through DbHelper, whose data outlives each test, so emptyTheStore
 * clears the three tables afterwards. Two tests scroll the RecyclerView to check that ticks and
 * exam rows stay with their own items when views are recycled.
 */
package com.priderel.vws.Examination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.priderel.vws.DataObject.TestObject;
import com.priderel.vws.Device;
import com.priderel.vws.R;
import com.priderel.vws.Sqlite.DbHelper;
import com.priderel.vws.Sqlite.ExaminationsHeader;
import com.priderel.vws.Utils.Helper;
import com.priderel.vws.WebViewActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A short, fixed window lays out only some rows at once, so the scroll tests must scroll to bring
 * the others into view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h400dp")
public class ExaminationTest {

    /** The database helper outlives each test's application: leave it empty for the next test. */
    @After
    public void emptyTheStore() {
        // Rows are deleted instead of dropping the database, so the helper instance stays usable
        // for the next test.
        for (String table : new String[]{"Rooms", "Examination", "Students"})
            DbHelper.Companion.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete(table, null, null);
    }

    /** The list row showing this room ("Room X") or exam name, or null. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, so a row scrolled off screen gives null; callers
        // poll or scroll until it appears.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Exam rows carry exam_name and room headers carry exam_room, and the match must be
            // exact, including the "Room " prefix of headers.
            TextView t = v.findViewById(R.id.exam_name) != null ? v.findViewById(R.id.exam_name) : v.findViewById(R.id.exam_room);
            if (t.getText().toString().equals(text)) return v;
        }
        return null;
    }

    private static CheckBox box(RecyclerView list, String exam) {
        // Throws NullPointerException if that exam row is not laid out at the moment.
        return row(list, exam).findViewById(R.id.exam_selected_checkbox);
    }

    private static RecyclerView openRoom(String room) throws InterruptedException {
        // Starts from the web home screen and clicks the exam button, then drains started intents
        // until the Examination one, whose extras open the list.
        Robolectric.buildActivity(WebViewActivity.class).setup().get().findViewById(R.id.btn_exam_web).performClick();
        Intent open;
        // If no Examination intent was started, started() eventually returns null and the loop
        // ends in a NullPointerException instead of hanging.
        do open = Device.started(); while (!open.getComponent().getClassName().equals(Examination.class.getName()));
        RecyclerView list = Robolectric.buildActivity(Examination.class, open).setup().get().findViewById(R.id.examination_recycler);
        // The room list fills asynchronously, so this polls for up to ten seconds until the room
        // header is laid out.
        Device.waitFor(() -> row(list, "Room " + room) != null);
        row(list, "Room " + room).performClick();
        // Lets three seconds pass after opening the room so its exam rows are laid out before
        // callers look them up.
        Device.settle();
        return list;
    }

    private static CheckedTextView student(ListView list, int i) {
        // Index i counts laid-out children, which matches the adapter position only while the list
        // is unscrolled.
        return list.getChildAt(i).findViewById(R.id.student_name);
    }

    /** The attendance the server holds for a student in an exam. */
    private static String served(String exam, String admission) throws Exception {
        // Posts username=admin as a form body to the examination URL and reads back every room
        // with its exams and seatings.
        String body = new OkHttpClient().newCall(new Request.Builder().url(Helper.Companion.getEXAMINATION_URL())
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "username=admin")).build()).execute().body().string();
        // Walks data, then room_exams, then student_exam_seatings, and returns the status of the
        // first seating whose exam_id and admission_no both match.
        for (JsonElement r : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data"))
            for (JsonElement e : r.getAsJsonObject().getAsJsonArray("room_exams"))
                for (JsonElement s : e.getAsJsonObject().getAsJsonArray("student_exam_seatings"))
                    if (s.getAsJsonObject().get("exam_id").getAsString().equals(exam) && s.getAsJsonObject().get("admission_no").getAsString().equals(admission))
                        return s.getAsJsonObject().get("attendance_status").getAsString();
        return null;
    }

    /** Ticks the exams of a room, takes attendance, scans one student in the scanner and closes it with Done. */
    private static ActivityController<ExaminationStudents> scanIn(String room, String scan, String... exams) throws Exception {
        // Grants the camera permission the scanner flow needs before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        RecyclerView list = openRoom(room);
        // Each listed exam's checkbox is clicked exactly once, so an exam that was already ticked
        // would end up unticked.
        for (String e : exams) box(list, e).performClick();
        Device.settle();
        // Attendance is taken from the row of the last listed exam, and the intent this starts
        // opens the student list.
        row(list, exams[exams.length - 1]).findViewById(R.id.take_attendance).performClick();
        ActivityController<ExaminationStudents> c = Robolectric.buildActivity(ExaminationStudents.class, Device.started()).setup();
        ExaminationStudents s = c.get();
        // Before any scan, submit starts the scanner for a result; after the scan flow, the same
        // button reads Upload Attendance and uploads.
        s.findViewById(R.id.submit).performClick();
        Intent scanner = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(ExaminationScanner.class.getName(), scanner.getComponent().getClassName());
        // Pausing mirrors the student list going behind the scanner; it resumes only after both
        // results have been delivered.
        c.pause();
        // The value returned under SCAN_RESULT makes the list start the scanner screen again,
        // passing that value on as RESULT.
        shadowOf(s).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan));
        Intent next = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(scan, next.getStringExtra("RESULT"));
        ExaminationScanner sc = Robolectric.buildActivity(ExaminationScanner.class, next).setup().get();
        // Back is refused with a toast while scanning; only the Done button finishes the scanner
        // screen.
        sc.onBackPressed();
        assertEquals("Please press done button to go back!", ShadowToast.getTextOfLatestToast());
        assertFalse(sc.isFinishing());
        sc.findViewById(R.id.attendance_done).performClick();
        assertTrue(sc.isFinishing());
        while (shadowOf(s).getNextStartedActivityForResult() != null) ;
        // A cancelled result from the scanner screen must not start scanning again.
        shadowOf(s).receiveResult(next, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        c.resume();
        // Resumes and settles so the list reloads with the scanned student ticked.
        Device.settle();
        return c;
    }

    @Test
    public void scannedAndTappedStudentsAreUploadedForTheTickedExamsOfOneRoom() throws Exception {
        // Hall A with two ticked exams lists three students, and row 1 is the scanned STU1002; the
        // expected name keeps its double space exactly.
        ExaminationStudents a = scanIn("Hall A", "STU1002", "Data Structures", "Computer Networks").get();
        ListView rows = a.findViewById(R.id.student_list);
        assertEquals(3, rows.getCount());
        assertEquals("Admission No: STU1002", ((TextView) rows.getChildAt(1).findViewById(R.id.student_admission)).getText().toString());
        assertEquals("Karan  Singh", student(rows, 1).getText().toString());
        assertTrue(student(rows, 1).isChecked());
        assertFalse(student(rows, 0).isChecked());
        assertEquals("Upload Attendance", ((mehdi.sakout.fancybuttons.FancyButton) a.findViewById(R.id.submit)).getText().toString());
        // Taps toggle the ticks: row 0 becomes ticked and the scanned row 1 is unticked before the
        // upload.
        shadowOf(rows).performItemClick(0);
        shadowOf(rows).performItemClick(1);
        Device.settle();
        assertTrue(student(rows, 0).isChecked());
        assertFalse(student(rows, 1).isChecked());
        a.findViewById(R.id.submit).performClick();
        // The upload is asynchronous, so this polls the server until STU1001 reads 1 in exam 501;
        // unticked STU1002 and STU1003 of exam 502 must stay 0.
        Device.waitFor(() -> { try { return "1".equals(served("501", "STU1001")); } catch (Exception e) { return false; } });
        assertEquals("1", served("501", "STU1001"));
        assertEquals("0", served("501", "STU1002"));
        assertEquals("0", served("502", "STU1003"));

        // Hall B, with one exam and one student, shows that the scan alone ticks that student.
        a = scanIn("Hall B", "STU1004", "Library Science").get();
        rows = a.findViewById(R.id.student_list);
        assertEquals(1, rows.getCount());
        assertTrue(student(rows, 0).isChecked());
        a.findViewById(R.id.submit).performClick();
        Device.waitFor(() -> { try { return "1".equals(served("503", "STU1004")); } catch (Exception e) { return false; } });
        assertEquals("1", served("503", "STU1004"));
    }

    private static void store(String room, String exams) {
        // Uses today's date for exam_date and for every DAY placeholder in the exams, so the
        // seeded times fall on the current day.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // room_name gets an R prefix, so room 900 is listed as "Room R900"; the JSON is parsed
        // into TestObject.Data and stored through the helper.
        DbHelper.Companion.getInstance(RuntimeEnvironment.getApplication()).storeRoom(new Gson().fromJson("{\"exam_date\":\"" + day
                + "\",\"room_detail_id\":\"" + room + "\",\"room_name\":\"R" + room + "\",\"room_exams\":[" + exams.replace("DAY", day) + "]}", TestObject.Data.class));
    }

    @Test
    public void aTickStaysOnItsOwnExamAndOnlyTheOpenRoomKeepsTicks() throws Exception {
        StringBuilder exams = new StringBuilder();
        // Builds twenty exams with ids 910 to 929, named Exam 10 to Exam 29, starting 08:10 to
        // 08:29 and with no seatings.
        for (int i = 10; i < 30; i++) exams.append(i > 10 ? "," : "").append("{\"exam_id\":\"9").append(i).append("\",\"room_detail_id\":\"900\",\"name\":\"Exam ")
                .append(i).append("\",\"start_time\":\"DAY 08:").append(i).append(":00\",\"end_time\":\"DAY 09:00:00\",\"student_exam_seatings\":[]}");
        store("900", exams.toString());
        RecyclerView list = openRoom("R900");
        box(list, "Exam 10").performClick();
        // Scrolls 60px at a time, at most 40 steps, until the Hall A header appears; at every step
        // only Exam 10's checkbox may be ticked among laid-out exam rows.
        for (int step = 0; step < 40 && row(list, "Room Hall A") == null; step++) {
            list.scrollBy(0, 60);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                if (v.findViewById(R.id.exam_name) != null)
                    assertEquals(((TextView) v.findViewById(R.id.exam_name)).getText().toString().equals("Exam 10"), ((CheckBox) v.findViewById(R.id.exam_selected_checkbox)).isChecked());
            }
        }
        // Opening another room must drop room 900's tick, so the attendance intent lists only exam
        // 502 with Hall A's room id 101.
        row(list, "Room Hall A").performClick();
        Device.settle();
        box(list, "Computer Networks").performClick();
        Device.settle();
        row(list, "Computer Networks").findViewById(R.id.take_attendance).performClick();
        Intent students = Device.started();
        assertEquals("502", students.getStringExtra("EXAMS"));
        assertEquals("101", students.getStringExtra("EXAMS_ROOM"));
    }

    @Test
    public void anUnknownOrCancelledScanMarksNobody() {
        // Seeds one exam with a single seated student, A7, whose attendance is 0.
        store("700", "{\"exam_id\":\"7001\",\"room_detail_id\":\"700\",\"name\":\"Optics\",\"start_time\":\"DAY 10:00:00\",\"end_time\":\"DAY 11:00:00\","
                + "\"student_exam_seatings\":[{\"room_detail_id\":\"700\",\"exam_id\":\"7001\",\"student_id\":\"1\",\"admission_no\":\"A7\",\"first_name\":\"Meera\",\"attendance_status\":\"0\",\"is_allowed\":\"1\"}]}");
        ActivityController<ExaminationStudents> c = Robolectric.buildActivity(ExaminationStudents.class,
                new Intent().putExtra("EXAMS", "7001").putExtra("EXAMS_ROOM", "700")).setup();
        ExaminationStudents s = c.get();
        // Calls onActivityResult directly with the zxing request code; B9 matches no seated
        // student, is echoed in a toast and is passed on to the scanner screen.
        s.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "B9"));
        assertEquals("The value B9", ShadowToast.getTextOfLatestToast());
        assertEquals("B9", shadowOf(s).getNextStartedActivityForResult().intent.getStringExtra("RESULT"));
        while (shadowOf(s).getNextStartedActivityForResult() != null) ;
        // A cancelled result starts nothing, and A7's stored attendance stays 0.
        s.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        assertEquals(0, DbHelper.Companion.getInstance(s).getStudents("7001", "700").get(0).getAttendance_status());
    }

    /** Scrolls the room-by-room list down and back up; each card must show its own room's two exams. */
    private static void scrollAndCheckCards(RecyclerView list) {
        // Scrolls 20 steps of 150px down and then 20 back up, idling the main looper after each
        // step so recycled cards rebind.
        for (int dy : new int[]{150, -150}) for (int step = 0; step < 20; step++) {
            list.scrollBy(0, dy);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                // substring(5) drops the "Room " prefix, so a card headed "Room 3" must list "Exam
                // 3a" and "Exam 3b".
                String room = ((TextView) card.findViewById(R.id.exam_room)).getText().toString().substring(5);
                ViewGroup rows = card.findViewById(R.id.examination_contaniner);
                // Each card must hold exactly two exam rows; more would mean a recycled card kept
                // rows from its previous room.
                assertEquals(2, rows.getChildCount());
                for (int r = 0; r < 2; r++)
                    assertEquals("Exam " + room + (char) ('a' + r), ((TextView) ((ViewGroup) rows.getChildAt(r)).getChildAt(0)).getText().toString());
            }
        }
    }

    @Test
    public void theRoomByRoomListShowsEachRoomsOwnExamsAndKeepsATickWhenScrolled() {
        List<List<ExaminationsHeader>> rooms = new ArrayList<>();
        // Twelve rooms, with ids 0 to 11, each get two exams: Exam Na with id N1 and Exam Nb with
        // id N2.
        for (int r = 0; r < 12; r++)
            rooms.add(Arrays.asList(new ExaminationsHeader("2024-05-06", "R" + r, "" + r, "Exam " + r + "a", "2024-05-06 09:00:00", "2024-05-06 10:00:00", r + "1"),
                    new ExaminationsHeader("2024-05-06", "R" + r, "" + r, "Exam " + r + "b", "2024-05-06 11:00:00", "2024-05-06 12:00:00", r + "2")));
        // A bare Activity hosts the adapter alone, so the cards are tested apart from the
        // Examination screen and its data loading.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        list.setAdapter(new Examination.ExaminationAdapter(a, rooms));
        a.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        scrollAndCheckCards(list);
        // Child 2 of the first exam row in the first card is that row's checkbox.
        CheckBox tick = (CheckBox) ((ViewGroup) ((ViewGroup) list.getChildAt(0).findViewById(R.id.examination_contaniner)).getChildAt(0)).getChildAt(2);
        tick.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scrollAndCheckCards(list);
        ViewGroup first = list.getChildAt(0).findViewById(R.id.examination_contaniner);
        // After scrolling away and back, the tick is still on the same exam and that card's take
        // attendance button is enabled.
        assertTrue(((CheckBox) ((ViewGroup) first.getChildAt(0)).getChildAt(2)).isChecked());
        assertTrue(list.getChildAt(0).findViewById(R.id.take_attendance).isEnabled());
    }
}
