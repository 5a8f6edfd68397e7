/*
 * Sleeps 500 ms off the UI thread, then runs GuardianResumeCheck on it; a failed sleep is only
 * logged.
 */
package com.priderel.vws.MyGuardian.Activity

internal class GuardianResumeTask(val guardian : Guardian) : Runnable {
    override fun run() {
        try {
            Thread.sleep(500)
        }catch (ex:Exception){
            ex.printStackTrace()
        }

        guardian.runOnUiThread(GuardianResumeCheck(this))
    }
}
