// 升级工具：teprinciple UpdateAppUtils 的替身（stand-in, not the real library）：更新对话框，确认后在后台线程下载安装包
package update

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import model.UpdateConfig
import java.io.File
import java.net.URL

class UpdateAppUtils private constructor() {
    private var apkUrl = ""
    private var title = ""
    private var content = ""
    private var config = UpdateConfig()

    companion object {
        private val instance = UpdateAppUtils()

        @JvmStatic
        fun getInstance() = instance
    }

    fun apkUrl(apkUrl: String) = apply { this.apkUrl = apkUrl }

    fun updateTitle(title: String) = apply { this.title = title }

    fun updateContent(content: String) = apply { this.content = content }

    fun updateConfig(config: UpdateConfig) = apply { this.config = config }

    fun update() {
        val activity = currentActivity() ?: return
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton("更新", null)
            .setCancelable(!config.force)
        if (!config.force) builder.setNegativeButton("取消", null)
        val dialog = builder.show()
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            button.isEnabled = false
            dialog.setMessage("正在下载...")
            val main = Handler(Looper.getMainLooper())
            Thread {
                var msg: String
                try {
                    val name = if (config.apkSaveName.endsWith(".apk")) config.apkSaveName else config.apkSaveName + ".apk"
                    val file = File(config.apkSavePath, name)
                    file.parentFile?.mkdirs()
                    // This only saves the file and shows its path, whereas the real library also
                    // installs the downloaded package.
                    URL(apkUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                    msg = "下载完成：${file.absolutePath}"
                } catch (e: Exception) {
                    msg = "下载失败：${e.message ?: "联网失败"}"
                    main.post { button.isEnabled = true }
                }
                main.post { dialog.setMessage(msg) }
            }.start()
        }
    }

    // 真库用自己的界面弹窗；替身把对话框弹在当前显示的界面上
    private fun currentActivity(): Activity? = try {
        val at = Class.forName("android.app.ActivityThread")
        val thread = at.getMethod("currentActivityThread").invoke(null)
        val records = at.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread) as Map<*, *>
        records.values.mapNotNull { r ->
            val f = r!!.javaClass.getDeclaredField("activity").apply { isAccessible = true }
            val paused = try {
                r.javaClass.getDeclaredField("paused").apply { isAccessible = true }.getBoolean(r)
            } catch (e: Exception) { false }
            (f.get(r) as Activity?)?.takeIf { !it.isFinishing && !paused }
        }.lastOrNull()
    } catch (e: Exception) {
        null
    }
}
