/*
 * Key listener that limits typed text to ASCII letters, digits and underscore, and drops every
 * other character.
 */
package com.albevel.ia.comp.listener

import android.text.InputType
import android.text.method.NumberKeyListener

// 帐号输入：只接受字母、数字和下划线
class VarKeyListener : NumberKeyListener() {
    override fun getInputType(): Int = InputType.TYPE_CLASS_TEXT

    override fun getAcceptedChars(): CharArray = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_".toCharArray()
}
