package com.priderel.vws.Utils

import android.support.design.widget.BottomNavigationView

/**
 * Makes a bottom navigation show every item with its label, however many there are.
 */
object BottomNavigationHelper {
    private const val LABEL_VISIBILITY_LABELED = 1

    fun removeShiftMode(view: BottomNavigationView) {
        view.labelVisibilityMode = LABEL_VISIBILITY_LABELED
        view.isItemHorizontalTranslationEnabled = false
    }
}
