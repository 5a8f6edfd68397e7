/*
 * Supplies a SurfaceHolder callback whose create, change and destroy methods are all empty, so
 * surface events are ignored.
 */
package com.priderel.vws.Attandence

import android.view.SurfaceHolder

class TransparentHolderCallback internal constructor() : SurfaceHolder.Callback {

    override fun surfaceCreated(surfaceHolder: SurfaceHolder?) {

    }

    override fun surfaceChanged(
        surfaceHolder: SurfaceHolder?,
        format: Int,
        width: Int,
        height: Int
    ) {

    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder?) {

    }
}
