/*
 * On the UI thread, calls Guardian's general.checkIfUserOk with the current mode.
 */
package com.priderel.vws.MyGuardian.Activity

internal class GuardianResumeCheck(val task: GuardianResumeTask) : Runnable {
    override fun run() {
          task.guardian.general.checkIfUserOk(task.guardian.mode)
    }
}
