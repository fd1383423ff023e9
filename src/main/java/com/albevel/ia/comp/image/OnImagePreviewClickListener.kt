/*
 * Single no-argument tap callback, implemented by ImagePreviewActivity to toggle its bars.
 */
package com.albevel.ia.comp.image

interface OnImagePreviewClickListener {

    fun onClick()

}
