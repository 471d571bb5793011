/*
 * A one-method interface that gives guide controllers the fragment they show dialogs from.
 */
package yo.activity.guide

import androidx.fragment.app.Fragment

/**
 * What a guide controller runs in: the main screen's fragment.
 */
fun interface ControllerHost {
    fun getFragment(): Fragment
}
