/*
 * After a 500 ms sleep, posts a GuardianColorChangeUpdate carrying this task's schema to the UI
 * thread.
 */
package com.priderel.vws.MyGuardian.Activity

internal class GuardianColorChangeTask(val guardian : Guardian,val schema : Int) : Runnable{
    override fun run() {
        Thread.sleep(500)
        guardian.runOnUiThread(GuardianColorChangeUpdate(this))
    }

}
