/*
 * Records a sign-in or sign-out backed by a photo. onCreate sets up the map centred on the
 * Root.MAP_CENTER location. onStart takes the device location and stores its raw coordinates, the
 * converted coordinates and a reverse-geocoded address in the shared FmSign field, then reveals
 * the info panel. A button click sets the type and opens the camera. onActivityResult compresses
 * the returned photo, and toUpload posts the record with the photo in base64 to /fm/sign/save,
 * closing the screen on success. Because toUpload only reads the field, onStart must have located
 * the device first.
 */
package com.albevel.ia.fm.ui.manage

import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.ImageApi
import com.albevel.ia.app.Root
import com.albevel.ia.comp.map.GeoUtil
import com.albevel.ia.comp.map.GoogleTileSource
import com.albevel.ia.comp.map.IconMarker
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.model.FmSign
import com.albevel.ia.http.GsonPost

import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.OverlayManager

/**
 * 签到签退
 */
class FmSigningActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var mMapView: MapView

    private lateinit var controller: IMapController
    private lateinit var overlayManager: OverlayManager
    /**
     * Filled in across calls: onStart sets location and address, toSign sets the type, and
     * toUpload serialises it. Nothing here ever resets it between attempts.
     */
    private val data = FmSign()
    private lateinit var tvAddress: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_signing)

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
        // The !! throws if Api.getLocation returns null for Root.MAP_CENTER, so this default
        // centre must always resolve.
        val loc = Api.getLocation(this, Root.MAP_CENTER)!!
        controller.setCenter(GeoUtil.toGeoPoint(loc))

        tvAddress = findViewById(R.id.tv_address)
        findViewById<Button>(R.id.btn_signin).setOnClickListener(this)
        findViewById<Button>(R.id.btn_signout).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        val act = this
        var loc = Api.getLocation(act)
        if (loc != null) {
            val point = GeoUtil.toGeoPoint(loc)
            data.locationLat = loc.latitude
            data.locationLng = loc.longitude
            data.lat = point.latitude
            data.lng = point.longitude
            // Clearing every overlay before adding the marker leaves exactly one marker after
            // repeated onStart calls.
            overlayManager.clear()
            val marker = IconMarker(mMapView).anchor(0.5f, 1f).position(point).drawable(R.mipmap.ic_map_user)
            overlayManager.add(marker)
            controller.animateTo(point)
            // Asks for at most one match. On an empty list, any address from an earlier onStart
            // stays in both data and the view.
            var list: List<Address> = Api.getAddress(act, loc, 1)
            if (list.isNotEmpty()) {
                data.address = list.first().getAddressLine(0)
                tvAddress.text = data.address
            }
            findViewById<View>(R.id.ll_info).visibility = View.VISIBLE
        } else {
            // On a failed fix, data keeps whatever coordinates an earlier onStart stored.
            Api.alert(act, "无法定位")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // "1" is sent for the sign-in button and "2" for the sign-out button. Clicks on any
            // other view are ignored.
            R.id.btn_signin -> toSign("1")
            R.id.btn_signout -> toSign("2")
        }
    }

    private fun toSign(type: String) {
        data.type = type
        val act = this
        var intent = ImageApi.getCameraImageIntent(act)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CAMERA)
        } else {
            Api.alert(act, "无法拍照")
        }
    }


    /**
     * The data parameter shadows the FmSign field, so inside this method data means the result
     * Intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CAMERA -> {
                    val imageUri = ImageApi.getPickImageResultUri(data)
                    // Passes 800 and 640 as size limits. A null bitmap stops the flow with an
                    // alert, so nothing is uploaded.
                    var bmp = ImageApi.compress(contentResolver, imageUri, 800, 640)
                    if (bmp != null)
                        toUpload(bmp)
                    else
                        Api.alert(this, "无法获取刚刚拍照保存的文件")
                }
            }
        }
    }

    private fun toUpload(bitmap: Bitmap) {
        // Every response path below calls hideLoading to close this dialog.
        Api.showLoading(this, "正在提交")
        val base64 = ImageApi.toBase64(bitmap)
        var json = JSONObject()
        json.put("locationLng", data.locationLng)
        json.put("locationLat", data.locationLat)
        json.put("lng", data.lng)
        json.put("lat", data.lat)
        json.put("type", data.type)
        json.put("address", data.address)
        json.put("pic", base64)

        var request = GsonPost(
            "/fm/sign/save",
            StringResult::class.java,
            json,
            Response.Listener {
                Api.hideLoading()
                // Success needs a non-negative code and a non-null data string. That string is
                // passed with the bitmap to Api.cacheImage as JPEG before the activity finishes.
                if (it.code >= 0 && it.data != null) {
                    Api.cacheImage(bitmap, it.data!!, Bitmap.CompressFormat.JPEG)
                    finish()
                } else {
                    Toast.makeText(this, "提交失败：${it.msg ?: ""}", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {
                Api.hideLoading()
                // The error's message is shown when present, otherwise a fixed network-failure
                // text.
                Toast.makeText(this, "提交失败：${it.message ?: "联网失败"}", Toast.LENGTH_LONG).show()
            }
        )
        Root.http(request)
    }

    companion object {
        /**
         * Matches the camera result in onActivityResult. Other request codes are ignored.
         */
        private const val REQUEST_CAMERA = 100
    }

}
