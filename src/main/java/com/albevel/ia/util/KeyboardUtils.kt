/*
 * Hides the soft keyboard for the window the given view belongs to; a null view does nothing.
 */
package com.albevel.ia.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

// 软键盘工具
object KeyboardUtils {
    fun hideKeyboard(view: View?) {
        if (view == null) return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
