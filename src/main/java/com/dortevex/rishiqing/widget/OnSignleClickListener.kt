/*
 * Base click listener that drops clicks arriving within 200 ms of the last accepted click on the
 * same listener instance.
 */
package com.dortevex.rishiqing.widget

import android.view.View
import java.util.Calendar

abstract class OnSignleClickListener : View.OnClickListener {

    companion object {
        const val MIN_CLICK_DELAY_TIME = 200
    }

    private var lastClickTime = 0L

    override fun onClick(view: View) {
        val currentTime = Calendar.getInstance().timeInMillis
        // Example: a click accepted at 1000 ms, another at 1200 is dropped (200 is not greater
        // than 200), and one at 1201 runs.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime
            onNoDoubleClick(view)
        }
    }

    protected abstract fun onNoDoubleClick(v: View?)
}
