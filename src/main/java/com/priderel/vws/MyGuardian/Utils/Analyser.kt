package com.priderel.vws.MyGuardian.Utils

/**
 * Usage analysis of the guardian screens; the screens create it and call nothing on it.
 */
class Analyser(guardian: Guardian)
