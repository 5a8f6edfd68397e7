package com.priderel.vws.Sqlite

import android.content.Context

/**
 * Always passes applicationContext, never the receiver, to getInstance.
 */
val Context.database: DbHelper
    get() = DbHelper.getInstance(applicationContext)
