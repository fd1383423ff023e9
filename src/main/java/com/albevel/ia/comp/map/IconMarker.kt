/*
 * Extends the osmdroid Marker so that setup calls can be chained, each one returning the same
 * marker. It also adapts the library's click and drag listeners to interfaces typed with
 * IconMarker. The adapters cast the Marker they receive back to IconMarker, so they expect events
 * only from markers of this class.
 */
package com.albevel.ia.comp.map

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// 带链式设置方法的地图图标标记
class IconMarker(private val mapView: MapView) : Marker(mapView) {

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: IconMarker?, map: MapView?): Boolean
    }

    interface OnMarkerDragListener {
        fun onMarkerDrag(marker: IconMarker?)
        fun onMarkerDragEnd(marker: IconMarker?)
        fun onMarkerDragStart(marker: IconMarker?)
    }

    /**
     * Reads back whatever object was stored with tag(o).
     */
    val tag: Any?
        get() = relatedObject

    fun anchor(u: Float, v: Float): IconMarker = apply { setAnchor(u, v) }

    fun position(p: GeoPoint): IconMarker = apply { position = p }

    fun drawable(@DrawableRes id: Int): IconMarker = apply { icon = ContextCompat.getDrawable(mapView.context, id) }

    fun tag(o: Any): IconMarker = apply { relatedObject = o }

    fun draggable(b: Boolean): IconMarker = apply { isDraggable = b }

    /**
     * Wraps l in a library listener and passes its Boolean result straight back as that listener's
     * own result.
     */
    fun setOnMarkerClickListener(l: OnMarkerClickListener) {
        setOnMarkerClickListener(object : Marker.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?, mapView: MapView?): Boolean = l.onMarkerClick(marker as IconMarker?, mapView)
        })
    }

    fun setOnMarkerDragListener(l: OnMarkerDragListener) {
        setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker?) = l.onMarkerDrag(marker as IconMarker?)
            override fun onMarkerDragEnd(marker: Marker?) = l.onMarkerDragEnd(marker as IconMarker?)
            override fun onMarkerDragStart(marker: Marker?) = l.onMarkerDragStart(marker as IconMarker?)
        })
    }
}
