/*
 * Round-trips one exam room through the SQLite helper. The ROOM JSON is parsed with Gson into
 * TestObject.Data and stored twice. It is then read back as exam headers and student rows, with
 * attendance marked and reset in between, all on one database and in this order.
 */
package com.priderel.vws.Sqlite;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.priderel.vws.DataObject.TestObject;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * One room, "7" named "B12", holding one exam, "4", with two seated students, A1 and A2, whose
     * middle names are empty and attendance "0".
     */
    private static final String ROOM = "{\"exam_date\":\"2018-03-05\",\"room_detail_id\":\"7\",\"room_name\":\"B12\","
            + "\"room_exams\":[{\"exam_id\":\"4\",\"exam_group_id\":\"1\",\"exam_group_name\":\"Mid\",\"room_detail_id\":\"7\","
            + "\"subject_id\":\"30\",\"name\":\"Physics\",\"code\":\"PH101\",\"start_time\":\"2018-03-05 10:00:00\","
            + "\"end_time\":\"2018-03-05 13:00:00\",\"student_exam_seatings\":["
            + "{\"room_detail_id\":\"7\",\"exam_id\":\"4\",\"student_id\":\"1\",\"admission_no\":\"A1\",\"first_name\":\"Asha\","
            + "\"middle_name\":\"\",\"last_name\":\"Rao\",\"attendance_status\":\"0\",\"is_allowed\":\"1\"},"
            + "{\"room_detail_id\":\"7\",\"exam_id\":\"4\",\"student_id\":\"2\",\"admission_no\":\"A2\",\"first_name\":\"Ravi\","
            + "\"middle_name\":\"\",\"last_name\":\"Kumar\",\"attendance_status\":\"0\",\"is_allowed\":\"1\"}]}]}";

    @Test
    public void storesRoomsExamsAndStudentsAndGivesThemBack() {
        DbHelper db = DbHelper.Companion.getInstance(RuntimeEnvironment.getApplication());
        TestObject.Data room = new Gson().fromJson(ROOM, TestObject.Data.class);

        // Storing the same room again gives the same count, and the reads below still find one
        // exam and two students, so a repeat store adds no rows.
        assertEquals(2, db.storeRoom(room));
        assertEquals(2, db.storeRoom(room));

        List<ExaminationsHeader> exams = db.getAllExams();
        assertEquals(1, exams.size());
        assertEquals("B12", exams.get(0).getRoom_name());
        assertEquals("Physics", exams.get(0).getName());
        assertEquals("4", exams.get(0).getExam_id());

        // Marks by exam id, room id and admission number; A2 is the second student, so only that
        // row changes.
        assertEquals(1, db.markAttendance("4", "7", "A2"));
        List<Students> students = db.getStudents("4", "7");
        assertEquals(2, students.size());
        // The two spaces come from the empty middle name: "Asha" + " " + "" + " " + "Rao".
        assertEquals("Asha  Rao", students.get(0).getStudent_name());
        assertEquals(0, students.get(0).getAttendance_status());
        assertEquals(1, students.get(1).getAttendance_status());

        // Setting the status back to 0 updates one row, and a fresh read shows it.
        assertEquals(1, db.updateStudent(students.get(1), 0));
        assertEquals(0, db.getStudents("4", "7").get(1).getAttendance_status());
    }
}
