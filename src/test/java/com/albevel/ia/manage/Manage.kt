/*
 * Base class for the manage-tab tests. It logs in and opens a screen from the manage tab, finds
 * list rows by text, and seeds and reads FarmServer lists. It also makes test photos and hands
 * child screens' results back to their parents.
 */
package com.albevel.ia.manage

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.stub.FarmServer
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/* 管理标签的测试基类：登录后从“管理”进入界面；造数据；交回子界面的结果 */
abstract class Manage : Harness() {
    /**
     * Set by hub(), so tests can still reach the main screen after opening another.
     */
    protected lateinit var main: Activity

    protected fun hub(button: Int, account: String = "farmer"): Activity {
        main = login(account)
        main.findViewById<View>(R.id.ll_tab1).performClick()
        // The manage tab's buttons may not exist right after the tab click, hence the wait.
        waitFor { main.findViewById<View>(button) != null }
        main.findViewById<View>(button).performClick()
        return follow()
    }

    /**
     * Only children the RecyclerView has laid out are returned, so rows off screen are not
     * included.
     */
    protected fun rows(a: Activity, id: Int): List<View> =
        a.findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * A row matches when any of its texts contains the given text, not only when it equals it.
     */
    protected fun row(a: Activity, id: Int, text: String): View? = rows(a, id).find { v -> texts(v).any { text in it } }

    protected fun seed(name: String, json: String) = FarmServer.list(name).add(JsonParser.parseString(json).asJsonObject)

    /**
     * Returns the first stored object whose key reads as the value; objects lacking the key are
     * skipped.
     */
    protected fun stored(name: String, key: String, value: String) = FarmServer.list(name).find { it.get(key)?.asString == value }

    /* 相机或相册给出的一张照片 */
    protected fun photo(file: File = File(app.cacheDir, "photo.jpg")): Uri {
        // Each call overwrites the same cache file with a 64 by 48 JPEG.
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /* 为结果打开的子界面：打开它；done() 把它的结果交回 */
    protected fun <T : Activity> child(parent: Activity): Pair<T, () -> Unit> {
        // Must be called right after the parent starts the child for a result, since it takes the
        // next such intent.
        val intent = shadowOf(parent).nextStartedActivityForResult.intent
        val c = open<T>(intent)
        return c to { shadowOf(parent).receiveResult(intent, shadowOf(c).resultCode, shadowOf(c).resultIntent) }
    }

    /**
     * True only when an AlertDialog with exactly this message is still showing.
     */
    protected fun alerted(msg: String) = ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing && shadowOf(it).message == msg }
}
