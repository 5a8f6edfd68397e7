/*
 * Keeps a local SQLite copy of rooms, exams, student seatings and users, and runs the attendance
 * queries against it through Anko's database helpers. One helper exists per process, reached
 * through getInstance or the Context.database extension. Most methods run on that shared instance
 * inside use, which opens the database and closes it when the outermost block ends. Writes look a
 * record up by its identifying columns and insert it only when the cursor is empty; some paths
 * update status columns instead. Reads map result rows to the small row classes by column
 * position, so each query's column list must match its class's constructor.
 */
package com.priderel.vws.Sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.priderel.vws.DataObject.ExaminationModel
import com.priderel.vws.DataObject.TestObject
import com.priderel.vws.Utils.Helper

import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.DEFAULT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * Gives any Context the shared helper; going through applicationContext keeps an Activity from
 * being held by the singleton.
 */
val Context.database: DbHelper
    get() = DbHelper.getInstance(applicationContext)

class DbHelper(context: Context) : ManagedSQLiteOpenHelper(context, Helper.DB_NAME, null, 1) {

    companion object {
        /**
         * The single helper for the process, created by the first getInstance call. The query
         * methods below read this field rather than using this object.
         */
        private var instance: DbHelper? = null

        /**
         * Synchronized so two threads calling first at once cannot build two helpers; later calls
         * return the same object and ignore the context passed.
         */
        @Synchronized
        fun getInstance(context: Context): DbHelper {
            if (instance == null) {
                instance = DbHelper(context.applicationContext)
            }
            return instance!!
        }
    }

    // Runs once, when the database file is first created, and gives each table an autoincrement
    // id. In the students table, room_detail_id is an integer that cannot be null, and
    // attendance_status and is_allowed start at 0 when an insert leaves them out.
    override fun onCreate(db: SQLiteDatabase?) {
        db?.createTable(
            Helper.USERS_TABLE, false,
            "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "user_id" to TEXT,
            "status" to TEXT,
            "image" to TEXT
        )
        db?.createTable(
            Helper.ROOMS_TABLE, false,
            "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "exam_date" to TEXT,
            "room_name" to TEXT,
            "room_detail_id" to TEXT
        )
        db?.createTable(
            Helper.EXAMINATION_TABLE, false,
            "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "room_detail_id" to TEXT,
            "exam_id" to TEXT,
            "exam_group_id" to TEXT,
            "exam_group_name" to TEXT,
            "subject_id" to TEXT,
            "name" to TEXT,
            "code" to TEXT,
            "start_time" to TEXT,
            "end_time" to TEXT
        )
        db?.createTable(
            Helper.STUDENTS_TABLE, false,
            "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "room_detail_id" to INTEGER + NOT_NULL,
            "exam_id" to TEXT,
            "student_id" to TEXT,
            "admission_no" to TEXT,
            "student_name" to TEXT,
            "attendance_status" to INTEGER + DEFAULT("0"),
            "is_allowed" to INTEGER + DEFAULT("0")
        )

    }

    // The platform calls this when the stored schema version is lower than the one passed to the
    // constructor; it drops the users, examination and students tables if they exist.
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.dropTable(Helper.USERS_TABLE, true)
        db?.dropTable(Helper.EXAMINATION_TABLE, true)
        db?.dropTable(Helper.STUDENTS_TABLE, true)
    }

    // Upserts users by user_id. A user already stored gets only its status rewritten and keeps its
    // stored image; a new user is inserted with all three fields. Duplicates in the list are
    // handled in order: the first inserts and each later one overwrites the status, so the last
    // status wins. If getInstance has never run, instance is null and nothing is written.
    fun insertOrUpdate(users: List<UsersObj>) {
        val db = instance
        db?.use {
            for (user in users) {
                select(Helper.USERS_TABLE)
                    .whereArgs("(user_id = {user_id})", "user_id" to user.user_id)
                    .exec {
                        // Process the data
                        if (count > 0) {
                            //if the users exists update the record with the new values.
                            Log.e("No record found", "Yes")
                            val statement =
                                update(
                                    Helper.USERS_TABLE, "status" to user.status
                                )
                                    .whereArgs("user_id = {user_id}", "user_id" to user.user_id)
                            // update() only builds the query; exec() runs it and writes the row.
                            statement.exec()
                        } else {
                            Log.e("record found", "Yes")
                            insert(
                                Helper.USERS_TABLE,
                                "user_id" to user.user_id,
                                "status" to user.status,
                                "image" to user.image
                            )
                        }
                    }
            }
        }
    }

    // Adds each student seating that is not stored yet, keyed on exam_id, student_id and
    // admission_no. Rows already present are left untouched, so attendance values from this list
    // never overwrite them. Returns the total row count of the Students table afterwards, or 0
    // when instance is null.
    fun insertOrUpdateExamination(students: List<ExaminationModel>) : Int{
        var ans = 0
        val db = instance
        db?.use {
            for (student in students) {
                select(Helper.STUDENTS_TABLE)
                    .whereArgs(
                        "(exam_id = {exam_id} and student_id = {student_id} and admission_no = {admission_no})",
                        "exam_id" to student.mExamId,
                        "student_id" to student.mStudentId,
                        "admission_no" to student.mAdmissionNo
                    )
                    .exec {
                        // Process the data
                        if (count > 0) {
                            Log.e("No record found", "Yes")
                        } else {
                            Log.e("record found", "Yes")
                            // student_name is the first, middle and last names joined by single
                            // spaces; for example, Ann, Marie and Lee give Ann Marie Lee.
                            insert(
                                Helper.STUDENTS_TABLE,
                                "exam_id" to student.mExamId,
                                "student_id" to student.mStudentId,
                                "admission_no" to student.mAdmissionNo,
                                "room_detail_id" to student.mRoomDetailId,
                                "student_name" to student.mFirstName + " " + student.mMiddleName + " " + student.mLastName,
                                "name" to student.mName,
                                "code" to student.mCode,
                                "subject_id" to student.mSubjectId,
                                "start_time" to student.mStartTime,
                                "end_time" to student.mEndTime,
                                "attendance_status" to  student.mAttendanceStatus,
                                "is_allowed" to  student.mIsAllowed
                            )
                        }
                    }
            }
            // Counts every stored student row, not just the ones inserted by this call.
            val c = rawQuery("SELECT  * FROM Students", null)
            ans = c.count
        }
        return ans
    }

    // Stores the room if it is new, otherwise updates its known exams and students and adds the missing ones
    fun storeRoom(room: TestObject.Data) : Int {
        // The result is the total student row count after syncing, or 0 if instance is null.
        var ans = 0
        val db = instance
        db?.use {
            // A room matches only when its date, name and room_detail_id all agree.
            select(Helper.ROOMS_TABLE)
                .whereArgs(
                    "(exam_date = {exam_date} and room_name = {room_name} and room_detail_id = {room_detail_id})",
                    "exam_date" to room.mExamDate,
                    "room_name" to room.mRoomName,
                    "room_detail_id" to room.mRoomDetailId
                )
                .exec {
                    // Process the data
                    if (count > 0) {
                        // For a room already stored, each exam is checked separately, so new exams
                        // are added without touching the room row.
                        for(exam in room.mRoomExams){
                            // An exam matches only when all nine columns agree. A change in any of
                            // them, such as a new end_time, makes the exam count as new, and
                            // storeExam then inserts another exam row together with all its
                            // students.
                            select(Helper.EXAMINATION_TABLE)
                                .whereArgs(
                                    "(exam_id = {exam_id} and exam_group_id = {exam_group_id} and room_detail_id = {room_detail_id} and exam_group_name = {exam_group_name} and subject_id = {subject_id} and name = {name} and code = {code} and start_time = {start_time} and end_time = {end_time})",
                                    "exam_id" to exam.mExamId,
                                    "exam_group_id" to exam.mExamGroupId,
                                    "room_detail_id" to exam.mRoomDetailId,
                                    "exam_group_name" to exam.mExamGroupName,
                                    "subject_id" to exam.mSubjectId,
                                    "name" to exam.mName,
                                    "code" to exam.mCode,
                                    "start_time" to exam.mStartTime,
                                    "end_time" to exam.mEndTime
                                )
                                .exec {
                                    if (count > 0) {
                                        for (student in exam.mStudentExamSeatings) {
                                            // The lookup includes the composed name, built the
                                            // same way as in storeStudent, so rows written there
                                            // are found here.
                                            select(Helper.STUDENTS_TABLE)
                                                .whereArgs(
                                                    "(room_detail_id = {room_detail_id} and exam_id = {exam_id} and student_id = {student_id} and admission_no = {admission_no} and student_name = {student_name})",
                                                    "room_detail_id" to student.mRoomDetailId,
                                                    "exam_id" to student.mExamId,
                                                    "student_id" to student.mStudentId,
                                                    "admission_no" to student.mAdmissionNo,
                                                    "student_name" to student.mFirstName + " " + student.mMiddleName + " " + student.mLastName
                                                )
                                                .exec {
                                                    if (count > 0){
                                                        Log.d("Db Helper => ","Student")
                                                        // The where clause leaves out student_name, so this
                                                        // sets attendance_status and is_allowed on every row
                                                        // for this student in this room and exam.
                                                        update(Helper.STUDENTS_TABLE, "attendance_status" to student.mAttendanceStatus, "is_allowed" to student.mIsAllowed)
                                                            .whereArgs(
                                                                "room_detail_id = {room_detail_id} and exam_id = {exam_id} and admission_no = {admission_no} and student_id = {student_id}",
                                                                "room_detail_id" to student.mRoomDetailId,
                                                                "exam_id" to student.mExamId,
                                                                "admission_no" to student.mAdmissionNo,
                                                                "student_id" to student.mStudentId
                                                            ).exec()
                                                    } else {
                                                        // db is the helper itself, and storeStudent opens it
                                                        // again with use. The helper counts opens, so the
                                                        // outer connection stays valid.
                                                        storeStudent(student,db)
                                                    }
                                                }
                                        }
                                        Log.d("Db Helper => ","Exams")
                                    } else {
                                        storeExam(exam,db)
                                    }
                                }
                        }
                        Log.d("Db Helper => ","Rooms")
                    } else {
                        // A new room is inserted, then each of its exams goes through storeExam
                        // with all of its seatings; nothing below a new room is looked up.
                        insert(
                            Helper.ROOMS_TABLE,
                            "exam_date" to room.mExamDate,
                            "room_name" to room.mRoomName,
                            "room_detail_id" to room.mRoomDetailId
                        )
                        for(exam in room.mRoomExams){
                            storeExam(exam,db)
                        }
                    }
                }
            val c = rawQuery("SELECT  * FROM Students", null)
            ans = c.count
        }
        return ans
    }

    // Inserts one seating row without checking for duplicates; the callers do the lookup. Any null
    // name part is written as the text null, because String? concatenation does so.
    private fun storeStudent(
        student: TestObject.StudentExamSeatings?,
        db: DbHelper?
    ) {
        db?.use {
            insert(
                Helper.STUDENTS_TABLE,
                "room_detail_id" to student?.mRoomDetailId,
                "exam_id" to student?.mExamId,
                "student_id" to student?.mStudentId,
                "admission_no" to student?.mAdmissionNo,
                "student_name" to student?.mFirstName + " " + student?.mMiddleName + " " + student?.mLastName,
                "attendance_status" to student?.mAttendanceStatus,
                "is_allowed" to student?.mIsAllowed
            )
        }
    }

    // Inserts the exam row and then every seating listed under it, without checking for existing
    // rows. exam must be non-null, since the seating loop dereferences it with !!.
    private fun storeExam(
        exam: TestObject.RoomExams?,
        db: DbHelper?
    ) {
        db?.use {
            insert(
                Helper.EXAMINATION_TABLE,
                "exam_id" to exam?.mExamId,
                "exam_group_id" to exam?.mExamGroupId,
                "room_detail_id" to exam?.mRoomDetailId,
                "exam_group_name" to exam?.mExamGroupName,
                "subject_id" to exam?.mSubjectId,
                "name" to exam?.mName,
                "code" to exam?.mCode,
                "start_time" to exam?.mStartTime,
                "end_time" to exam?.mEndTime
            )
            for (student in exam!!.mStudentExamSeatings) {
                storeStudent(student,db)
            }
        }
    }

    // Reads five columns from every student row; classParser passes them, in this order, to the
    // five-parameter ExaminationsHeaders constructor. Returns an empty list when there are no rows
    // or instance is null.
    fun allExams(): List<ExaminationsHeaders> {
        val db = instance
        var examinations: List<ExaminationsHeaders> = arrayListOf()

        db?.use {
            select(Helper.STUDENTS_TABLE, "room_detail_id,name,code,start_time,end_time").exec {
                // Process the data
                if (count > 0) {
                    examinations = parseList(classParser())
                }
            }
        }
        Log.e("im Returning this => ", examinations.size.toString())
        return examinations
    }

    // Unlike the other queries, this gets the helper from the given context, so it works before
    // anything else has called getInstance. Returns the users whose user_id equals username, each
    // row mapped to Users in table column order; the list is empty when none match.
    fun specificUser(username: String, context: Context): List<Users> {
        Log.e("I have this ", username)
        val db = DbHelper.getInstance(context)
        var users: List<Users> = arrayListOf()
        db.use {
            select(Helper.USERS_TABLE)
                .whereArgs("(user_id = {user_id})", "user_id" to username)
                .exec {
                    // Process the data
                    Log.e("I have here ", username)
                    if (count > 0) {
                        Log.e("I have hoho ", username)
                        users = parseList(classParser())
                    }
                }
        }
        Log.e("im Returning this => ", users.size.toString())
        return users
    }

    fun getAllExams(): List<ExaminationsHeader> {
        val db = instance
        var examinations: List<ExaminationsHeader> = arrayListOf()
        db?.use {
            // Joins each room to the exams that share its room_detail_id and whose start_time
            // falls on the room's exam_date. SQLite's date() keeps only the date part of
            // start_time, so a start_time with a time of day still matches an exam_date that holds
            // just that date. Sorting compares start_time as text, which follows time order only
            // while all values share one fixed-width format.
            select(
                Helper.ROOMS_TABLE + " as S, " + Helper.EXAMINATION_TABLE + " as E",
                "S.exam_date,S.room_name,S.room_detail_id,E.name,E.start_time,E.end_time,E.exam_id"
            )
                .whereArgs("S.room_detail_id = E.room_detail_id and S.exam_date = Date(E.start_time)")
                .orderBy("E.start_time", SqlOrderDirection.ASC)
                .exec {
                    // Process the data
                    if (count > 0) {
                        Log.e("im Returning this => ", count.toString())
                        examinations = parseList(classParser())
                    }
                }
            // These counts of all rooms and exams only go to the log and do not affect the result.
            val rooms = rawQuery("SELECT  * FROM Rooms", null)
            val roomCount = rooms.count
            val exams = rawQuery("SELECT  * FROM Examination", null)
            val examCount = exams.count
            Log.e("im Rooms this => ", roomCount.toString())
            Log.e("im Exams this => ", examCount.toString())
        }
        Log.e("im Returning this => ", examinations.size.toString())
        return examinations
    }

    // exams is pasted into the IN list as written, so the caller must pass ready-made SQL list
    // text such as 3,5 or '3','5'; room is bound as an argument. Returns every matching student
    // row as Students, or an empty list.
    fun getStudents(exams: String, room: String): MutableList<Students> {
        val db = instance
        var students: List<Students> = arrayListOf()
        db?.use {
            select(Helper.STUDENTS_TABLE)
                .whereArgs("room_detail_id = {room} and exam_id in (" + exams + ")", "room" to room)
                .exec {
                    // Process the data
                    if (count > 0) {
                        Log.e("im Returning this => ", count.toString())
                        students = parseList(classParser())
                    }
                }
            val c = rawQuery("SELECT  * FROM Students", null)
            val ans = c.count
            Log.e("im Students this => ", ans.toString())
        }
        Log.e("im Returning this => ", students.size.toString())
        return students as MutableList<Students>
    }

    // Sets attendance_status to 1 for the student whose admission_no equals code, in this room,
    // across all listed exams; exams follows the same list-text rule as in getStudents. Returns
    // the number of rows changed, so 0 means no match or no instance.
    fun markAttendance(exams: String, room: String, code: String): Int {
        var ans = 0
        val db = instance
        db?.use {
            ans = update(Helper.STUDENTS_TABLE, "attendance_status" to 1)
                .whereArgs("room_detail_id = {room} and exam_id in (" + exams + ") and admission_no = {code}", "room" to room, "code" to code)
                .exec()
        }
        return ans
    }

    // Writes isPresent into attendance_status for the rows matching the student's room, exam and
    // admission number. Returns the changed-row count as an Int inside Any.
    fun updateStudent(student: Students, isPresent : Int): Any {
        var ans = 0
        val db = instance
        db?.use {
            ans = update(Helper.STUDENTS_TABLE, "attendance_status" to isPresent)
                .whereArgs(
                    "room_detail_id = {room_detail_id} and exam_id = {exam_id} and admission_no = {admission_no}",
                    "room_detail_id" to student.room_detail_id,
                    "exam_id" to student.exam_id,
                    "admission_no" to student.admission_no
                )
                .exec()
        }
        return ans
    }
}
