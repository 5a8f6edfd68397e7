/*
 * Gson type token for parsing JSON into a Collection of DbObject.
 */
package com.priderel.vws.Dashboard

import com.priderel.vws.DataObject.DbObject
import com.google.gson.reflect.TypeToken

class TaskListTypeToken internal constructor() : TypeToken<Collection<DbObject>>() {}
