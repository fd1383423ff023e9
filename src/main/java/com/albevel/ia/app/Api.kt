/*
 * Bundles static helpers for activities: fullscreen window setup, one shared loading dialog, exit
 * and alert dialogs, toasts, bitmap caching to and loading from a local picture directory with a
 * network fallback through Root.http, and last-known-location lookup with reverse geocoding. The
 * loading dialog lives in three companion fields that showLoading fills and hideLoading clears,
 * and error and ok close it before showing their toast. cacheImage and the local branch of
 * loadImage build the same file name from the id and the compress format, so an image cached with
 * one format is found only when loaded with that same format.
 */
package com.albevel.ia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.albevel.ia.R

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class Api {

    companion object {

        /**
         * Process-wide state for the single loading dialog. showLoading sets LOADING_IMG before
         * LOADING_DLG, and hideLoading clears only the dialog, so whenever LOADING_DLG is non-null
         * LOADING_IMG is too, which the !! in the stop calls depend on.
         */
        private var LOADING_DLG: AlertDialog? = null
        private var LOADING_IMG: ImageView? = null
        private var LOADING_TXT: TextView? = null

        fun fullscreen(act: Activity) {
            // Android requires window features to be requested before content is added, so this
            // must run before setContentView.
            act.requestWindowFeature(Window.FEATURE_NO_TITLE)
            act.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // The sticky immersive flag lets a swipe show the bars briefly, after which they hide
            // again on their own.
            act.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        fun showLoading(context: Context, title: String? = null) {
            // A second call replaces the current dialog rather than stacking a new one on top,
            // stopping the old animation first so the previous dialog is not left on screen with
            // no reference.
            if (LOADING_DLG != null) {
                (LOADING_IMG!!.drawable as Animatable).stop();
                LOADING_DLG!!.dismiss()
                LOADING_DLG = null
            }
            var view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
            // The drawable of iv_loading is cast to Animatable here and in hideLoading, so it must
            // be an animatable drawable or these casts throw.
            LOADING_IMG = view.findViewById(R.id.iv_loading)
            LOADING_TXT = view.findViewById(R.id.tv_loading)
            LOADING_IMG!!.isLongClickable = true
            // Being non-cancelable, the dialog ignores back presses and outside taps, so
            // hideLoading or the long-press below are the only ways to close it.
            LOADING_DLG = AlertDialog.Builder(context!!)
                .setView(view)
                .setCancelable(false)
                .create()
            // A transparent window background leaves only the inflated layout visible, without the
            // default dialog frame.
            LOADING_DLG!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            // a long press on the spinner closes the loading dialog
            LOADING_IMG!!.setOnLongClickListener {
                hideLoading()
                true
            }
            (LOADING_IMG!!.drawable as Animatable).start()
            LOADING_TXT!!.text = title ?: "数据加载中..."
            LOADING_DLG!!.show()
        }

        /**
         * Does nothing when no dialog is open, which lets error and ok call it whether or not a
         * spinner was shown.
         */
        fun hideLoading() {
            if (LOADING_DLG != null) {
                (LOADING_IMG!!.drawable as Animatable).stop()
                LOADING_DLG?.dismiss()
                LOADING_DLG = null
            }
        }


        /**
         * Writes at quality 100 to the picture directory, e.g. id "42" with JPEG becomes 42.jpg,
         * while any other format gets a .png name. Every exception is swallowed, so the caller
         * gets no signal that nothing was written.
         */
        fun cacheImage(bitmap: Bitmap, id: String, format: CompressFormat = CompressFormat.PNG) {
            var fos: FileOutputStream? = null
            var bos: BufferedOutputStream? = null
            val ex = if (format == CompressFormat.JPEG) "jpg" else "png";

            val file = File(Root.getPicPath() + File.separator + "$id.$ex")
            try {
                fos = FileOutputStream(file)
                bos = BufferedOutputStream(fos)
                bitmap.compress(format, 100, bos)
                bos.flush()
            } catch (e: Exception) {
            } finally {
                // Each close sits in its own try so that a failure closing one stream does not
                // skip the other.
                try {
                    fos?.close()
                } catch (e: Exception) {
                }
                try {
                    bos?.close()
                } catch (e: Exception) {
                }
            }
        }

        /**
         * With local set, a cached file is shown and the method returns without a request.
         * Otherwise the extension becomes a path segment, e.g. id "42" as PNG requests
         * BASE_URI/png/42 with the session as a query parameter. A fetched bitmap is not written
         * to the cache, and on error the view keeps whatever it showed before.
         */
        fun loadImage(iv: ImageView, id: String, format: CompressFormat = CompressFormat.PNG, local: Boolean = true) {
            val ex = if (format == CompressFormat.JPEG) "jpg" else "png";

            if (local) {
                val file = File(Root.getPicPath() + File.separator + "$id.$ex")
                if (file.isFile && file.exists()) {
                    iv.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
                    return
                }
            }
            // The bitmap is limited to 256 by 256 pixels and decoded as RGB_565, which has no
            // alpha channel, so transparent areas of a PNG do not survive.
            Root.http(ImageRequest(
                "${Root.BASE_URI}/$ex/$id?IA_SESSION=${Root.user.session}",
                Response.Listener { bitmap ->
                    iv.setImageBitmap(bitmap)
                },
                256,
                256,
                ImageView.ScaleType.CENTER,
                Bitmap.Config.RGB_565,
                Response.ErrorListener {
                }))
        }

        /**
         * Caching before display lets a later loadImage with the same id and format read the file
         * instead of requesting it.
         */
        fun loadAndCacheImage(iv: ImageView, bitmap: Bitmap, id: String, format: CompressFormat = CompressFormat.PNG) {
            cacheImage(bitmap, id, format)
            iv.setImageBitmap(bitmap)
        }

        /**
         * Unlike loadImage, a failed request shows the supplied fallback drawable, and a null
         * fallback clears the view.
         */
        fun loadHead(iv: ImageView, id: String, drawable: Drawable?) {
            Root.http(ImageRequest(
                "${Root.BASE_URI}/head/$id?IA_SESSION=${Root.user.session}",
                Response.Listener { bitmap ->
                    iv.setImageBitmap(bitmap)
                },
                256,
                256,
                ImageView.ScaleType.CENTER,
                Bitmap.Config.RGB_565,
                Response.ErrorListener {
                    iv.setImageDrawable(drawable)
                }))
        }

        /**
         * Passing 0 for both maximum sizes makes Volley decode the image at its full size without
         * scaling down.
         */
        fun loadImage(iv: ImageView, url: String) {
            Root.http(ImageRequest(
                url,
                Response.Listener { bitmap ->
                    iv.setImageBitmap(bitmap)
                },
                0,
                0,
                ImageView.ScaleType.CENTER,
                Bitmap.Config.RGB_565,
                Response.ErrorListener {
                }))
        }


        /**
         * The caller chooses the bitmap config, e.g. ARGB_8888 to keep the transparency that
         * RGB_565 drops.
         */
        fun loadImage(iv: ImageView, config: Bitmap.Config, url: String) {
            Root.http(ImageRequest(
                url,
                Response.Listener { bitmap ->
                    iv.setImageBitmap(bitmap)
                },
                0,
                0,
                ImageView.ScaleType.CENTER,
                config,
                Response.ErrorListener {
                }))
        }


        /**
         * The positive button finishes the activity and the negative one only closes the dialog.
         * The dialog stays cancelable, so a back press also closes it without finishing.
         */
        fun confirmToExit(activity: Activity, msg: String?) {
            AlertDialog.Builder(activity!!)
                .setMessage(msg ?: "您确定要退出吗？")
                .setPositiveButton("确定") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                    activity.finish()
                }
                .setNegativeButton("取消") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                }
                .show()
        }

        /**
         * The buttons are reversed compared with confirmToExit: the positive one keeps the
         * activity and the negative one finishes it. A null msg gets no default text.
         */
        fun cancelToExit(activity: Activity, msg: String?) {
            AlertDialog.Builder(activity!!)
                .setMessage(msg)
                .setPositiveButton("确定") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                }
                .setNegativeButton("取消") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                    activity.finish()
                }
                .show()
        }

        /**
         * With a single button, pressing it always finishes the activity, but a back press still
         * closes the dialog without finishing.
         */
        fun alertToExit(activity: Activity, msg: String?) {
            AlertDialog.Builder(activity!!)
                .setMessage(msg ?: "您确定要退出吗？")
                .setPositiveButton("确定") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                    activity.finish()
                }
                .show()
        }

        fun alert(context: Context, msg: String) {
            AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("知道了") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                }.show()
        }

        /**
         * Closes any loading dialog first, so a failed request never leaves the spinner over the
         * toast.
         */
        fun error(context: Context, msg: String? = null) {
            hideLoading()
            Toast.makeText(context, msg ?: "系统查询出错", Toast.LENGTH_LONG).show()
        }

        fun ok(context: Context, msg: String? = null) {
            hideLoading()
            Toast.makeText(context, msg ?: "操作成功", Toast.LENGTH_LONG).show()
        }

        /**
         * 1. 两种方式都成功 (纬度和经度都大于0)
         *    距离大于10000米时返回网络定位
         *    间距不超过10000米将取中间值
         * 2. 只有网络定位成功时返回网络定位
         * 3. 只有GPS定位成功时返回GPS定位
         * 4. 都不成功时返回 defaultLocation
         */
        fun getLocation(context: Context, defaultLocation: Location? = null): Location? {
            // 权限处理, 只能动态判断
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            ) {
                // Before Android M, permissions are granted at install time. From M on, both fine
                // and coarse permission must be held, and if either is missing this block is
                // skipped and defaultLocation is returned.
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                val locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                // A fix counts only when both latitude and longitude are strictly above zero. A
                // reading with either coordinate at zero or below is handled the same way as a
                // missing one.
                if (locationNetwork != null &&
                    locationNetwork.latitude > 0 &&
                    locationNetwork.longitude > 0 &&
                    locationGps != null &&
                    locationGps.latitude > 0 &&
                    locationGps.longitude > 0
                ) {
                    // distanceTo returns metres, so the limit below is ten kilometres.
                    var distance = locationNetwork.distanceTo(locationGps)
                    // For example, fixes 12000 m apart return the network fix unchanged.
                    if (distance > 10000) {
                        return locationNetwork
                    }
                    // The midpoint is written into the network Location itself, e.g. network
                    // 30.00,120.00 and GPS 30.02,120.04 give 30.01,120.02. Its provider, time and
                    // accuracy stay those of the network fix.
                    locationNetwork.latitude = (locationNetwork.latitude + locationGps.latitude) / 2.0;
                    locationNetwork.longitude = (locationNetwork.longitude + locationGps.longitude) / 2.0;
                    return locationNetwork

                } else if (locationNetwork != null &&
                    locationNetwork.latitude > 0 &&
                    locationNetwork.longitude > 0
                ) {
                    return locationNetwork
                } else if (locationGps != null &&
                    locationGps.latitude > 0 &&
                    locationGps.longitude > 0
                ) {
                    return locationGps
                }
            }
            // Also reached when permissions are missing, and null when the caller passed no
            // default.
            return defaultLocation
        }

        fun getAddress(context: Context, location: Location, maxResults: Int = 5): List<Address> {
            // Addresses are returned in the device's current default locale.
            var geocoder = Geocoder(context, Locale.getDefault())
            var latitude = location.latitude
            var longitude = location.longitude

            // Any exception from the geocoder, such as an I/O failure or out-of-range coordinates,
            // turns into an empty list instead of propagating.
            return try {
                geocoder.getFromLocation(latitude, longitude, maxResults)
            } catch (e: Exception) {
                mutableListOf<Address>()
            }
        }
    }
}
