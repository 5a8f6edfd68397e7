// Stand-in for Anko's SQLite helpers (org.jetbrains.anko:anko-sqlite), which no registry here serves:
// only the members the app calls, written from those calls, on the framework's SQLiteDatabase.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1) :
    SQLiteOpenHelper(ctx, name, factory, version) {

    private var counter = 0
    private var db: SQLiteDatabase? = null

    /** Runs [f] on the open database; nested calls share it, the last one out closes it. */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        // Anko locks only while opening and closing the shared database, but this stub holds the
        // helper's lock for the whole block. A second thread's use therefore waits until the first
        // thread's block returns.
        val database = db ?: writableDatabase.also { db = it }
        counter++
        try {
            return database.f()
        } finally {
            if (--counter == 0) {
                database.close()
                db = null
            }
        }
    }
}

open class SqlType(val text: String) {
    operator fun plus(modifier: SqlType) = SqlType("$text ${modifier.text}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")
val NOT_NULL = SqlType("NOT NULL")
fun DEFAULT(value: String) = SqlType("DEFAULT $value")

enum class SqlOrderDirection { ASC, DESC }

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNot`$tableName`(" + columns.joinToString { "${it.first} ${it.second.text}" } + ")")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) =
    execSQL("DROP TABLE " + (if (ifExists) "IF EXISTS " else "") + "`$tableName`")

private fun values(pairs: Array<out Pair<String, Any?>>) = ContentValues().apply {
    // A Float value is stored as text here, and any other unlisted type is stored as its toString.
    // Anko stores a Float as a number and throws IllegalArgumentException for types it does not
    // support.
    for ((key, value) in pairs) when (value) {
        null -> putNull(key)
        is Int -> put(key, value)
        is Long -> put(key, value)
        is Double -> put(key, value)
        is Boolean -> put(key, value)
        is ByteArray -> put(key, value)
        else -> put(key, value.toString())
    }
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values(values))

/** Puts each `{name}` of [where] in place of its value, strings quoted. */
private fun applyArgs(where: String, args: Array<out Pair<String, Any?>>): String {
    var result = where
    for ((key, value) in args) {
        val text = when (value) {
            null -> "NULL"
            is Number, is Boolean -> value.toString()
            else -> "'" + value.toString().replace("'", "''") + "'"
        }
        result = result.replace("{$key}", text)
    }
    return result
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val columns: Array<out String>) {
    private var where: String? = null
    private var order: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any?>) = apply { where = applyArgs(select, args) }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC) = apply { order = "$value $direction" }

    fun <T> exec(f: Cursor.() -> T): T =
        db.query(table, if (columns.isEmpty()) null else columns, where, null, null, null, order).use { it.f() }
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val values: Array<out Pair<String, Any?>>) {
    private var where: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any?>) = apply { where = applyArgs(select, args) }

    fun exec(): Int = db.update(table, values(values), where, null)
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/** Builds a [T] from each row through its constructor whose parameters match the columns in number and order. */
inline fun <reified T : Any> classParser(): RowParser<T> = object : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        val constructor = T::class.java.declaredConstructors.first { it.parameterTypes.size == columns.size }
        val args = columns.mapIndexed { i, value ->
            val type = constructor.parameterTypes[i]
            when {
                value is Long && (type == Int::class.java || type == Integer::class.java) -> value.toInt()
                else -> value
            }
        }
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args.toTypedArray()) as T
    }
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    moveToPosition(-1)
    while (moveToNext()) {
        list.add(parser.parseRow(Array(columnCount) { i ->
            when (getType(i)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                Cursor.FIELD_TYPE_BLOB -> getBlob(i)
                else -> getString(i)
            }
        }))
    }
    return list
}
