/*
 * Handles the dialog button that finishes land editing. When the map changed, it fits the map to
 * the drawn polyline, stores the land's centre and, after a delay, uploads a map snapshot cropped
 * to the land's latitude band. In every case it then moves the activity to its detail view and
 * dismisses the dialog. It reads and writes the activity's mapChanged, polyline, mMapView, land
 * and mapImageBuilding state.
 */
package com.albevel.ia.fm.ui.manage

import android.content.DialogInterface
import android.graphics.Bitmap
import androidx.core.view.drawToBitmap

internal class LandFinishClickListener(private val activity: FmLandDetailGgActivity) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        if (activity.mapChanged) {
            val area = activity.polyline!!.bounds
            activity.mMapView.zoomToBoundingBox(area, false)
            // The flag stays true until the delayed crop and upload finish on the UI thread.
            activity.mapImageBuilding = true
            // The centre is the midpoint of the bounds: for example, north 30.2 and south 30.0
            // give a lat of 30.1.
            activity.land.lat = (area.latNorth + area.latSouth) / 2
            activity.land.lng = (area.lonEast + area.lonWest) / 2
            // Wait for the map to render, then crop the visible area to the land bounds (on the UI thread)
            Thread {
                // The background thread only waits, and all map and bitmap work runs inside
                // runOnUiThread.
                Thread.sleep(3 * 1000)
                activity.runOnUiThread {
                    val projection = activity.mMapView.projection
                    val boundingBox = projection.boundingBox

                    val span = boundingBox.latitudeSpan
                    // sN is the share of the visible latitude span above the land, and sS is the
                    // land's share of it. For example, a view of 30.0–30.4 and land of 30.1–30.3
                    // give sN 0.25 and sS 0.5, so a 1000 px bitmap is cropped from y 250 with
                    // height 500.
                    val sN = (boundingBox.latNorth - area.latNorth) / span
                    val sS = area.latitudeSpan / span

                    val bitmap = activity.mMapView.drawToBitmap()
                    // keep the crop region inside the snapshot
                    val y = (bitmap.height * sN).toInt().coerceIn(0, bitmap.height - 1)
                    // Only rows are cropped; the full width is kept.
                    val realBmp = Bitmap.createBitmap(bitmap, 0, y,
                            bitmap.width, (bitmap.height * sS).toInt().coerceIn(1, bitmap.height - y), null, false)
                    activity.toUploadMap(realBmp)
                    activity.mapImageBuilding = false
                }
            }.start()
        }
        // toDetail runs at once, before the delayed snapshot has been taken.
        activity.toDetail()
        di.dismiss()
    }
}
