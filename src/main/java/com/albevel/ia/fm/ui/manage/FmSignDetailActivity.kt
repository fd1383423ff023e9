/*
 * Shows one saved sign record passed in the intent extra "data". onCreate sets up the osmdroid map
 * (hybrid tiles, zoom limited to 6–22 and starting at 15, no fling, zoom buttons hidden) and reads
 * the record. onStart then centres the map on the record's location, drops a bottom-anchored user
 * marker there and shows the stored address.
 */
package com.albevel.ia.fm.ui.manage

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.albevel.ia.R
import com.albevel.ia.comp.map.GeoUtil
import com.albevel.ia.comp.map.GoogleTileSource
import com.albevel.ia.comp.map.IconMarker
import com.albevel.ia.data.model.FmSign

import org.osmdroid.api.IMapController
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.OverlayManager

/**
 * 详情
 */
class FmSignDetailActivity : AppCompatActivity() {

    private lateinit var mMapView: MapView

    private lateinit var controller: IMapController
    private lateinit var overlayManager: OverlayManager

    private lateinit var data: FmSign

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_sign_detail)
        mMapView = findViewById(R.id.map_view)
        controller = mMapView.controller
        overlayManager = mMapView.overlayManager
        mMapView.setTileSource(GoogleTileSource.googleHybrid);
        mMapView.overlayManager.tilesOverlay.setEnabled(true)
        mMapView.setMultiTouchControls(true)
        mMapView.setMaxZoomLevel(22.0)
        mMapView.setMinZoomLevel(6.0)
        mMapView.getController().setZoom(15.0)
        mMapView.setFlingEnabled(false)
        mMapView.setUseDataConnection(true)
        mMapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        // The !! throws if the launching intent has no parcelable "data" extra, so callers must
        // supply one before onStart reads it.
        data = intent.getParcelableExtra("data")!!
    }

    override fun onStart() {
        super.onStart()
        // Converts the raw locationLat/locationLng rather than the lat/lng fields, the same way
        // the signing screen derives its converted point from the raw fix.
        val point = GeoUtil.toGeoPoint(data.locationLat, data.locationLng)
        controller.setCenter(point)
        val marker = IconMarker(mMapView).anchor(0.5f, 1f).position(point).drawable(R.mipmap.ic_map_user)
        overlayManager.add(marker)
        findViewById<TextView>(R.id.tv_address).text = data.address
    }
}
