// Stand-in for FancyShowCaseView (see ../FancyShowCaseView.kt): its listeners.
package me.toptas.fancyshowcase.listener

import android.view.View

interface DismissListener {
    fun onDismiss(id: String?)
    fun onSkipped(id: String?)
}

interface OnCompleteListener {
    fun onComplete()
}

interface OnViewInflateListener {
    fun onViewInflated(view: View)
}
