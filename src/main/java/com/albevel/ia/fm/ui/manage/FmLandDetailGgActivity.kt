/*
 * Lets a user outline a land parcel on a satellite map and then edit and save the parcel's details
 * on a second page. On the map page, taps append vertices to mapPoints and drags move or insert
 * them. Before each edit the list is snapshotted onto a serialized stack for undo, and draw()
 * rebuilds every marker, the outline and the area from the list. Once the map has changed, draw()
 * also writes the fence string and area into land. Finishing shows the detail page through
 * toDetail, and saving posts land to the server. viewCount records which page is in front, so
 * finish() can go back from the map page to the detail page instead of closing.
 */
package com.albevel.ia.fm.ui.manage

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.ImageApi
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.CodeAdapter
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.comp.map.GeoUtil
import com.albevel.ia.comp.map.GoogleTileSource
import com.albevel.ia.comp.map.IconMarker
import com.albevel.ia.data.api.MapPoint
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.data.model.Land
import com.albevel.ia.http.GsonListPost
import com.albevel.ia.http.GsonPost
import com.albevel.ia.http.PojoPost

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Locale
import java.util.Stack
import java.util.UUID

import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.OverlayManager
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/**
 * Receives button clicks, map taps from the MapEventsOverlay, and marker click and drag callbacks
 * for every marker that draw() creates.
 */
class FmLandDetailGgActivity : AppCompatActivity(), View.OnClickListener, MapEventsReceiver, IconMarker.OnMarkerClickListener, IconMarker.OnMarkerDragListener {

    private lateinit var mapPage: View
    internal lateinit var mMapView: MapView
    private lateinit var overlayManager: OverlayManager
    private lateinit var controller: IMapController
    private lateinit var llArea: LinearLayout
    private lateinit var tvArea: TextView
    internal lateinit var ivMapImg: ImageView
    internal lateinit var btnDraw: Button

    private lateinit var detailPage: View

    private lateinit var etLandName: EditText
    private lateinit var tvLandArea: TextView
    private lateinit var etLandRarea: EditText
    internal lateinit var ivDetailImg: ImageView
    internal lateinit var spLandCrop1: Spinner
    internal lateinit var spLandCrop2: Spinner
    internal lateinit var spLandCrop3: Spinner
    private lateinit var btnCancel: Button

    /**
     * toMap ignores clicks while this is true; nothing in this class sets it.
     */
    internal var mapImageBuilding = false
    /**
     * Is 1 while the map page is shown over the detail page and 0 otherwise; finish() uses it to
     * decide between switching pages and closing.
     */
    internal var viewCount: Int = 0

    internal lateinit var land: Land
    /**
     * The ordered fence vertices. After each draw() the first has type 1, the last type 3 and the
     * rest type 2; the shared MapPoint objects are also the tags of the vertex markers.
     */
    private val mapPoints = ArrayList<MapPoint>()
    private var drawing: Boolean = false
    /**
     * Each entry is a serialized copy of mapPoints taken before an edit, so a popped entry gives
     * fresh MapPoint objects that later in-place changes to the live list cannot reach.
     */
    private val stack = Stack<ByteArray>()// 操作栈，用于撤销功能
    private val markers = ArrayList<IconMarker>()

    /**
     * The marker the user last tapped; cut() removes its point, and onMarkerClick restores its
     * normal icon when another marker is selected.
     */
    private var lastMarker: IconMarker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_land_detail_gg)

        // The launching intent must carry a "land" parcelable; the !! throws if it is missing.
        land = intent.getParcelableExtra<Land>("land")!!

        mapPage = findViewById(R.id.map_page);
        mMapView = findViewById(R.id.map_view)

        // 地图初始化
        controller = mMapView.getController()
        overlayManager = mMapView.getOverlayManager()

        // Disables fling, hides the zoom buttons and limits zoom to 6–22 so that drawing and
        // dragging are not disturbed by map momentum.
        mMapView.setTileSource(GoogleTileSource.getGoogleHybrid())
        overlayManager.getTilesOverlay().setEnabled(true)
        mMapView.setMultiTouchControls(true)
        mMapView.setMaxZoomLevel(22.0)
        mMapView.setMinZoomLevel(6.0)
        mMapView.getController().setZoom(15.0)
        mMapView.setFlingEnabled(false)
        mMapView.setUseDataConnection(true)
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // Routes single taps and long presses on the map to singleTapConfirmedHelper and
        // longPressHelper.
        val eventsOverlay = MapEventsOverlay(this)
        overlayManager.add(eventsOverlay)

        llArea = findViewById(R.id.ll_area)
        tvArea = findViewById(R.id.tv_area)
        findViewById<View>(R.id.ll_help).setOnClickListener(this)
        findViewById<View>(R.id.ll_farm).setOnClickListener(this)
        findViewById<View>(R.id.ll_undo).setOnClickListener(this)
        findViewById<View>(R.id.ll_cut).setOnClickListener(this)
        btnDraw = findViewById(R.id.btn_draw)
        btnDraw.setOnClickListener(this)
        findViewById<Button>(R.id.btn_finish).setOnClickListener(this)

        // Only positive coordinates count as a stored position; anything else falls back to the
        // default location from Api.getLocation, whose result must not be null.
        if (land.lat > 0.0 && land.lng > 0.0) {
            controller.setCenter(GeoPoint(land.lat, land.lng, 0.0))
        } else {
            val loc = Api.getLocation(this, Root.MAP_CENTER)
            controller.setCenter(GeoUtil.toGeoPoint(loc!!))
        }

        detailPage = findViewById(R.id.page_detail)
        ivMapImg = findViewById(R.id.iv_map_img)
        ivDetailImg = findViewById(R.id.iv_detail_img)
        ivMapImg.setOnClickListener(this)
        ivDetailImg.setOnClickListener(this)
        findViewById<View>(R.id.ll_map_edit).setOnClickListener(this)
        findViewById<View>(R.id.ll_detail_upload).setOnClickListener(this)

        etLandName = findViewById(R.id.et_land_name)
        tvLandArea = findViewById(R.id.tv_land_area)
        etLandRarea = findViewById(R.id.et_land_rarea)
        spLandCrop1 = findViewById(R.id.sp_land_crop1)
        spLandCrop2 = findViewById(R.id.sp_land_crop2)
        spLandCrop3 = findViewById(R.id.sp_land_crop3)
        btnCancel = findViewById(R.id.btn_cancel)
        btnCancel.setOnClickListener(this)
        findViewById<Button>(R.id.btn_save).setOnClickListener(this)

        etLandName.setText(land.name)
        land.pic?.let { Api.loadImage(ivDetailImg, it, Bitmap.CompressFormat.JPEG) }
        land.area?.let {
            // An area of zero or less leaves the field empty.
            if (it > 0) {
                tvLandArea.setText(it.toString())
            }
        }
        land.rarea?.let {
            if (it > 0) {
                etLandRarea.setText(String.format(Locale.ROOT, "%.2f", it))
            }
        }

        spLandCrop1.adapter = CodeAdapter(this, "", "无")
        spLandCrop2.adapter = CodeAdapter(this, "", "无")
        spLandCrop3.adapter = CodeAdapter(this, "", "无")

        // 判断新建还是编辑
        if (land.id == null) {
            btnCancel.text = "放弃圈地"
            detailPage.visibility = View.GONE
        } else {
            btnCancel.text = "取消编辑"
        }

        init()
    }

    override fun onStart() {
        super.onStart()
        // The code list is requested once; later onStart calls skip the request after the first
        // spinner's adapter reports any items.
        if (spLandCrop1.adapter.count > 0) return

        // The same code list fills all three spinners, and each one preselects the land's crop
        // code at positions 0, 1 and 2 when that code is present.
        Root.http(GsonListPost("/ia/code/2000",
                        Vt::class.java,
                        Response.Listener { result->
                            if (result.code > 0) {
                                // 作物
                                var adapter = spLandCrop1.adapter as CodeAdapter
                                adapter.resetItems(result.data!!)
                                var cropCode = land.getCropCode(0)
                                if (!cropCode.isNullOrEmpty()) {
                                    spLandCrop1.setSelection(adapter.getIndex(cropCode))
                                }
                                adapter = spLandCrop2.adapter as CodeAdapter
                                adapter.resetItems(result.data!!)
                                cropCode = land.getCropCode(1)
                                if (!cropCode.isNullOrEmpty()) {
                                    spLandCrop2.setSelection(adapter.getIndex(cropCode))
                                }
                                adapter = spLandCrop3.adapter as CodeAdapter
                                adapter.resetItems(result.data!!)
                                cropCode = land.getCropCode(2)
                                if (!cropCode.isNullOrEmpty()) {
                                    spLandCrop3.setSelection(adapter.getIndex(cropCode))
                                }
                            }
                        },
                        Response.ErrorListener {
                            Toast.makeText(this, "代码接口出错", Toast.LENGTH_LONG).show()
                        }
                ))
    }

    private fun init() {
        // Clearing first lets toggleDraw call init again without appending duplicate points.
        mapPoints.clear()
        land.fence?.let { fence ->
            fence.split(";").forEach { item ->
                val latLng = item.split(",")
                if (latLng.size == 2) {
                    val id = UUID.randomUUID().toString()
                    val lat = latLng[0].toDouble()
                    val lng = latLng[1].toDouble()
                    mapPoints.add(MapPoint(id, lat, lng, null, null, 2))
                }
            }
            if (mapPoints.size > 0) {
                mapPoints[0].type = 1
            }
            if (mapPoints.size > 1) {
                mapPoints[mapPoints.size - 1].type = 3
            }
        }

        land.map?.let {
            Api.loadImage(ivMapImg, it, Bitmap.CompressFormat.JPEG)
        }

        draw()
    }

    override fun onResume() {
        super.onResume()
        // osmdroid's MapView must be resumed and paused together with the activity.
        mMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun finish() {
        // A back navigation that reaches finish() while the map page is open returns to the detail
        // page; toSave resets viewCount before its own finish() so that call really closes.
        if (viewCount > 0) {
            toDetail()
        } else {
            super.finish()
        }
    }

    //**********************************************************************************************
    // 绘制函数
    //**********************************************************************************************
    internal var mapChanged = false
    internal var polyline: Polyline? = null
    private var polygon: Polygon? = null
    /**
     * Marks the map as changed and saves a snapshot of the current vertices; callers invoke it
     * before mutating mapPoints, so popping the snapshot undoes that step. When serialization
     * fails, only a log entry is written and nothing is pushed.
     */
    private fun pushStack() {
        mapChanged = true

        var bos: ByteArrayOutputStream? = null
        var oos: ObjectOutputStream? = null
        try {
            bos = ByteArrayOutputStream()
            oos = ObjectOutputStream(bos)
            oos.writeObject(mapPoints)
            stack.push(bos.toByteArray())
        } catch (e: Exception) {
            Log.e("==========", "======序列化出错", e);
        } finally {
            try { bos?.close() } catch (e: Exception) {}
            try { oos?.close() } catch (e: Exception) {}
        }
    }

    /**
     * Returns the most recent snapshot, or null when the stack is empty or the bytes cannot be
     * read back.
     */
    private fun popStack(): List<MapPoint>? {
        if (stack.isEmpty()) {
            return null
        }
        val bytes = stack.pop()

        var bis: ByteArrayInputStream? = null
        var ois: ObjectInputStream? = null
        var list: List<MapPoint>? = null
        try {
            bis = ByteArrayInputStream(bytes)
            ois = ObjectInputStream(bis)
            list = ois.readObject() as List<MapPoint>
        } catch (e: Exception) {
            Log.e("==========", "======反序列化出错", e);
        } finally {
            try { bis?.close() } catch (e: Exception) {}
            try { ois?.close() } catch (e: Exception) {}
        }
        return list
    }

    /**
     * Rebuilds every overlay from mapPoints: one marker per vertex, a midpoint handle for each
     * edge, the closed red outline, and the filled polygon with the area label. It is called after
     * every edit and at the end of a drag, so point roles, handles and area always follow the
     * current list.
     */
    private fun draw() {
        llArea.visibility = View.GONE
        // After an edit has left fewer than three points, the fence is cleared, which makes
        // toFinish refuse to continue.
        if (mapChanged && mapPoints.size < 3) land.fence = null
        // 清空地图
        if (polyline != null) {
            overlayManager.remove(polyline)
            polyline = null
        }
        if (polygon != null) {
            overlayManager.remove(polygon)
            polygon = null
        }
        // markers holds both vertex and midpoint markers, so all of them are removed here.
        overlayManager.removeAll(markers)

        markers.clear()
        // The old selection pointed at a discarded marker.
        lastMarker = null

        val len = mapPoints.size
        if (len == 0) {
            mMapView.invalidate()
            return
        }
        val firstPoint = mapPoints[0]
        var prePoint: MapPoint? = null

        val geoPoints = ArrayList<GeoPoint>()
        for (i in 0 until len) {
            val point = mapPoints[i]

            var drawableId = 0
            // Roles are assigned again on each redraw, so after an insert or removal the icons
            // follow the position in the list.
            if (i == 0) {
                drawableId = R.mipmap.ic_map_quare_green
                point.type = 1
            } else if (i == len - 1) {
                drawableId = R.mipmap.ic_map_quare_orange
                point.type = 3
            } else {
                drawableId = R.mipmap.ic_map_quare_red
                point.type = 2
            }

            // 绘制点坐标
            val geoPoint = GeoPoint(point.lat, point.lng, 0.0)
            val marker = IconMarker(mMapView).drawable(drawableId).position(geoPoint).tag(point).draggable(true)
            marker.setOnMarkerClickListener(this)
            marker.setOnMarkerDragListener(this)
            markers.add(marker)

            // 绘制插入点
            if (prePoint != null) {
                // The handle sits at the plain average of the two endpoints; for example, (30.0,
                // 120.0) and (30.2, 120.4) give (30.1, 120.2).
                val midPoint = GeoPoint((point.lat + prePoint.lat) / 2, (point.lng + prePoint.lng) / 2, 0.0)
                val midMarker = IconMarker(mMapView).drawable(R.mipmap.ic_map_circle0).position(midPoint)
                // A midpoint handle has an empty id and keeps references to its two endpoints;
                // onMarkerDragStart uses pre to find where to insert it as a vertex.
                val mp = MapPoint("", midPoint.latitude, midPoint.longitude, prePoint, point)
                midMarker.tag(mp).draggable(true).apply {
                    setOnMarkerClickListener(this@FmLandDetailGgActivity)
                    setOnMarkerDragListener(this@FmLandDetailGgActivity)
                    markers.add(this)
                }
            }
            // 绘制插入点：收线
            if (i > 1 && i == len - 1) {
                val midPoint = GeoPoint((point.lat + firstPoint.lat) / 2, (point.lng + firstPoint.lng) / 2, 0.0)
                val midMarker = IconMarker(mMapView).drawable(R.mipmap.ic_map_circle0).position(midPoint)
                val mp = MapPoint("", midPoint.latitude, midPoint.longitude, point, firstPoint)
                midMarker.tag(mp).draggable(true).apply {
                    setOnMarkerClickListener(this@FmLandDetailGgActivity)
                    setOnMarkerDragListener(this@FmLandDetailGgActivity)
                    markers.add(this)
                }
            }
            prePoint = point

            geoPoints.add(geoPoint)
        }

        if (len > 1) { // 绘制线
            polyline = Polyline(mMapView).apply {
                setPoints(geoPoints)
                // Adding the first point again closes the outline back to the start.
                addPoint(GeoPoint(firstPoint.lat, firstPoint.lng, 0.0))
                outlinePaint.strokeWidth = 2f
                outlinePaint.color = Color.RED
                infoWindow = null
                overlayManager.add(this)
            }
        }

        if (len > 2) { // 绘制区域（用于计算面积）
            // Truncating to whole square metres drops the fractional part before the area is shown
            // and stored.
            val area = GeoUtil.computeArea(geoPoints).toInt() // 面积单位：平方米
            // Multiplies square metres by 15/10000 and formats with the default locale; for
            // example, 6667 gives 10.0005, shown as "10.00".
            tvArea.text = String.format("%.2f",(area * 15.0 / 10000)) + "亩"
            llArea.visibility = View.VISIBLE

            // Only a changed map rewrites land.area and land.fence, so opening an existing parcel
            // does not overwrite its stored values; the string uses the same "lat,lng;..." form
            // that init parses.
            if (mapChanged) {
                land.area = area
                val sb = StringBuffer()
                geoPoints.forEach { item ->
                    if (sb.isNotEmpty()) {
                        sb.append(";")
                    }
                    sb.append(item.latitude)
                    sb.append(",")
                    sb.append(item.longitude)
                    land.fence = sb.toString()
                }
            }

            // The zero-width outline leaves only the translucent fill; the red polyline supplies
            // the visible border.
            polygon = Polygon(mMapView).apply {
                setPoints(geoPoints)
                addPoint(GeoPoint(firstPoint.lat, firstPoint.lng, 0.0))
                outlinePaint.strokeWidth = 0f
                fillPaint.color = 0x60ffffaa
                infoWindow = null
                overlayManager.add(this)
            }
        }
        // Markers are added last so they are drawn above the outline and fill.
        overlayManager.addAll(markers)
        mMapView.invalidate()
    }

    //**********************************************************************************************
    // 处理按钮点击
    //**********************************************************************************************
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.ll_help -> help()
            R.id.ll_farm -> toOrigin()
            R.id.ll_undo -> undo()
            R.id.ll_cut -> cut()
            R.id.btn_draw -> toggleDraw()
            R.id.btn_finish -> toFinish()

            R.id.iv_map_img -> {
                val map = land.map
                map?.let {
                    startActivity(ImagePreviewActivity.createIntent(this, it))
                }
            }
            R.id.iv_detail_img -> {
                val pic = land.pic
                pic?.let {
                    startActivity(ImagePreviewActivity.createIntent(this, it))
                }
            }
            R.id.ll_map_edit -> toMap()
            R.id.ll_detail_upload -> toDetailUpload()

            R.id.btn_cancel -> toCancel()
            R.id.btn_save -> toSave()
        }
    }

    // 移动到原点
    private fun toOrigin() {
        // Uses the same positive-coordinate check as onCreate; with no stored position the map
        // does not move.
        if (land.lat > 0.0 && land.lng > 0.0) {
            controller.animateTo(GeoPoint(land.lat, land.lng))
        }
    }

    // 绘图说明
    private fun help() {
        val msg = "1. 开始：点击底部【开始圈地】\n" +
                "2. 绘制围栏：连续点击以绘制\n" +
                "2.1. 改变点位：长按点位并拖动\n" +
                "2.2. 选择点位：点击点位以选择\n" +
                "2.3. 移除点位：选择后点击【移除】\n" +
                "3. 完成：点击底部【保存】"
        AlertDialog.Builder(this).setMessage(msg).show()
    }

    // 撤销上一步
    private fun undo() {
        // Works only in drawing mode. If the snapshot cannot be read, mapPoints stays empty and
        // the map is cleared.
        if (drawing && !stack.isEmpty()) {
            mapPoints.clear()
            val list = popStack()
            list?.let {
                mapPoints.addAll(it)
            }
            draw()
        }
    }

    // 剪掉当前点
    private fun cut() {
        // Requires drawing mode and a selected marker. A selected midpoint handle has an empty id,
        // which matches no vertex, so nothing is removed.
        if (!drawing || lastMarker == null) {
            return
        }

        val id = (lastMarker!!.tag as MapPoint).id // 拿取当前选中的点id
        val iterator = mapPoints.iterator()
        while (iterator.hasNext()) { // 查找并删除选中的点
            if (iterator.next().id == id) {
                // The snapshot is taken only once a match is found, so a click that removes
                // nothing adds no undo entry.
                pushStack() // 操作压栈

                iterator.remove()
                draw()
            }
        }
    }

    // 开始画/重新画
    private fun toggleDraw() {
        // Turning drawing on only changes the button. Turning it off without any recorded edits
        // reloads the points from land.fence. With edits, and after confirmation, the undo history
        // and all points are cleared, leaving an empty map. In both cases drawing mode ends.
        drawing = !drawing
        if (drawing) {
            btnDraw.setBackgroundColor(getColor(R.color.colorBgDanger))
            btnDraw.text = "重新圈地"
        } else {
            if (stack.isEmpty()) {
                btnDraw.setBackgroundColor(getColor(R.color.colorBgWarn))
                btnDraw.text = "开始圈地"
                init()
            } else {
                AlertDialog.Builder(this)
                        .setMessage("    地图将恢复到初始状态，您确定重新圈地吗？")
                        .setPositiveButton("确定") { dialogInterface, i ->
                            btnDraw.setBackgroundColor(getColor(R.color.colorBgWarn))
                            btnDraw.text = "开始圈地"
                            stack.clear()
                            mapPoints.clear()
                            draw()
                            dialogInterface.dismiss()
                        }
                        .setNegativeButton("取消", DialogDismissClickListener)
                        .show()
            }
        }
    }

    //**********************************************************************************************
    // 地图事件（绘制点）
    //**********************************************************************************************
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        // Taps are ignored outside drawing mode. Each new point is appended, so it becomes the
        // last vertex, and the closing edge now runs from it back to the first vertex.
        if (!drawing || p == null) {
            return false
        }
        val point = MapPoint(UUID.randomUUID().toString(), p.latitude, p.longitude)
        pushStack()

        mapPoints.add(point)
        draw()

        return true
    }

    override fun longPressHelper(p: GeoPoint?): Boolean {
        // Returning true marks long presses as handled without doing anything.
        return true
    }

    // 点位点击
    override fun onMarkerClick(marker: IconMarker?, map: MapView?): Boolean {
        if (marker == null) {
            return true
        }

        // Gives the previously selected marker back the icon that draw() chose for its type.
        lastMarker?.let {
            val lastPoint = it.tag as MapPoint
            val drawableId = when (lastPoint.type) {
                0 -> R.mipmap.ic_map_circle0
                1 -> R.mipmap.ic_map_quare_green
                2 -> R.mipmap.ic_map_quare_red
                3 -> R.mipmap.ic_map_quare_orange
                else -> 0
            }
            if (drawableId != 0) {
                it.icon = getDrawable(drawableId)
            }
        }

        val point = marker.tag as MapPoint
        // A selected midpoint handle shows a filled circle, and a selected vertex of any role
        // turns blue.
        val drawableId = when (point.type) {
            0 -> R.mipmap.ic_map_circle1
            1 -> R.mipmap.ic_map_quare_blue
            2 -> R.mipmap.ic_map_quare_blue
            3 -> R.mipmap.ic_map_quare_blue
            else -> 0
        }
        if (drawableId != 0) {
            marker.icon = getDrawable(drawableId)
        }
        lastMarker = marker
        mMapView.invalidate()
        return true
    }

    // 点拖拽处理
    private var dragTarget: IconMarker? = null
    private var dragPrev: IconMarker? = null
    private var dragNext: IconMarker? = null
    private var dragPoints = ArrayList<GeoPoint>()
    private var dragPointIndex: Int = -1
    /**
     * Takes a snapshot first so that undo reverts the whole drag. A midpoint handle, type 0, is
     * promoted to a vertex with a new id and inserted right after its pre vertex. For example,
     * dragging the handle between B and C in A,B,C gives A,B,M,C, and the closing handle, whose
     * pre is the last vertex, is appended at the end. Dragging an existing vertex instead looks up
     * the two neighbouring handles so they can follow.
     */
    override fun onMarkerDragStart(marker: IconMarker?) {
        pushStack()

        val lastPoint = marker!!.tag as MapPoint
        dragTarget = marker
        dragPrev = null
        dragNext = null
        if (lastPoint.type == 0) {
            lastPoint.type = 2
            lastPoint.id = UUID.randomUUID().toString()

            val preId = lastPoint.pre!!.id
            for (i in 0 until mapPoints.size) {
                if (mapPoints[i].id == preId) {
                    mapPoints.add(i + 1, lastPoint)
                    break
                }
            }
            marker.icon = getDrawable(R.mipmap.ic_map_quare_red)
            lastPoint.pre = null
            lastPoint.next = null
        } else {
            // A handle whose pre is this vertex lies on the following edge, and one whose next is
            // this vertex lies on the preceding edge; for the closing handle these are the last
            // and the first vertex.
            for (m: IconMarker in markers) {
                val p1 = m.tag as MapPoint
                if (p1.type == 0) {
                    if (p1.pre!!.id == lastPoint.id) {
                        dragNext = m
                    } else if (p1.next!!.id == lastPoint.id) {
                        dragPrev = m
                    }
                }
            }
        }

        // Built after any insertion, so the index found here matches the updated vertex order.
        dragPoints.clear()
        for (i in 0 until mapPoints.size) {
            val p = mapPoints[i]
            dragPoints.add(GeoPoint(p.lat, p.lng))
            if (p.id == lastPoint.id) {
                dragPointIndex = i
            }
        }
    }

    /**
     * Writes the marker position into its MapPoint, which is the same object held in mapPoints, so
     * draw() at drag end sees the new coordinates. During the drag it moves only the two
     * neighbouring handles and rebuilds the outline and fill from dragPoints; the other overlays
     * wait for onMarkerDragEnd.
     */
    override fun onMarkerDrag(marker: IconMarker?) {
        val position = marker!!.position
        val point = marker.tag as MapPoint
        point.lat = position.latitude
        point.lng = position.longitude

        // 绘制插入点
        dragPrev?.let {
            val pre = (it.tag as MapPoint).pre!!
            val preGeoPoint = GeoPoint((position.latitude + pre.lat) / 2,(position.longitude + pre.lng) / 2)
            it.position = preGeoPoint
        }
        dragNext?.let {
            val next = (it.tag as MapPoint).next!!
            val nextGeoPoint = GeoPoint((position.latitude + next.lat) / 2, (position.longitude + next.lng) / 2)
            it.position = nextGeoPoint
        }

        // 绘制线
        if (dragPointIndex != -1) {
            dragPoints.removeAt(dragPointIndex)
            dragPoints.add(dragPointIndex, position)
        }
        overlayManager.remove(polyline)
        polyline = null
        overlayManager.remove(polygon)
        polygon = null
        mMapView.invalidate()
        if (dragPoints.size > 1) {
            polyline = Polyline(mMapView).apply {
                setPoints(dragPoints)
                addPoint(dragPoints[0])
                outlinePaint.strokeWidth = 2f
                outlinePaint.color = Color.RED
                infoWindow = null
                // Adding at index 0 puts the outline at the bottom of the overlay list, beneath
                // the markers.
                overlayManager.add(0, this)
            }
        }

        // 绘制多边形（用于计算面积）
        if (dragPoints.size > 2) {
            polygon = Polygon(mMapView).apply {
                setPoints(dragPoints)
                outlinePaint.strokeWidth = 0f
                fillPaint.color = 0x60ffffaa
                infoWindow = null
                overlayManager.add(0, this)
            }

            // 面积计算
            val fixedArea = GeoUtil.computeArea(dragPoints)
            // This live value is not truncated to whole square metres as draw() does, so the label
            // can shift slightly when the drag ends.
            val area = fixedArea * 15 / 10000
            tvArea.text = String.format("%.2f",(area)) + "亩"
            llArea.visibility = View.VISIBLE
        }
    }

    /**
     * A full redraw rebuilds the handles and roles for the new vertex order and, once the map has
     * changed, updates the fence and area in land.
     */
    override fun onMarkerDragEnd(marker: IconMarker?) {
        // 清空绘图
        draw()
    }

    //**********************************************************************************************
    // 地图保存图片
    //**********************************************************************************************
    internal fun toUploadMap(b: Bitmap) {
        val img = b
        var bitmap: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            baos = ByteArrayOutputStream()
            val image = ImageApi.compress(img, 800, 640)
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            bitmap = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        } catch (e: Exception) {
        } finally {
            try {
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        if (bitmap == null) {
            return
        }

        val json = JSONObject()
        json.put("value", bitmap)

        Root.http(GsonPost(
                "/jpgUpload",
                StringResult::class.java,
                json,
                Response.Listener { result ->
                    if (result.code < 0 || result.data == null) {
                        Toast.makeText(this, result.msg ?: "上传失败", Toast.LENGTH_LONG).show()
                    } else {
                        land.map = result.data!!
                        Api.loadAndCacheImage(ivMapImg, img, land.map!!, Bitmap.CompressFormat.JPEG);
                    }
                },
                Response.ErrorListener {
                    Toast.makeText(this, "上传失败", Toast.LENGTH_LONG).show()
                }))
    }

    //**********************************************************************************************
    // 页面切换
    //**********************************************************************************************
    private fun toFinish() {
        // The fence is empty when nothing was drawn, or when draw() cleared it after edits left
        // fewer than three points.
        land.fence.let {
            if (it.isNullOrEmpty()) {
                Api.alert(this, "请先圈地！")
                return
            }
        }

        // An unchanged map goes straight to the detail page; otherwise the confirmation's positive
        // button hands control to LandFinishClickListener.
        if (!mapChanged) {
            toDetail()
        } else {
            AlertDialog.Builder(this)
                    .setMessage("您确定要完成圈地吗？")
                    .setPositiveButton("确定", LandFinishClickListener(this))
                    .setNegativeButton("取消", DialogDismissClickListener)
                    .show()
        }
    }

    /**
     * Removes the vertex markers but leaves the outline and fill on the map, and clears the undo
     * history, so earlier map edits cannot be undone after returning. When the map changed, the
     * new area fills both fields; for example, 2000 square metres gives "3.00". Resetting
     * mapChanged stops later redraws from rewriting the fence until the next edit.
     */
    internal fun toDetail() {
        // 清理地图
        overlayManager.removeAll(markers);
        stack.clear()

        // 切换页面
        detailPage.visibility = View.VISIBLE
        viewCount = 0;

        // 地图变化：设置翻亩面积
        if (mapChanged) {
            val area = land.area
            tvLandArea.text = area?.toString()
            area?.let {
                etLandRarea.setText(String.format(Locale.ROOT, "%.2f",(area * 15.0 / 10000)))
            }
            mapChanged = false
        }
    }

    /**
     * Redrawing restores the markers that toDetail removed.
     */
    private fun toMap() {
        if (mapImageBuilding) {
            return;
        }
        detailPage.visibility = View.GONE
        viewCount = 1;

        draw();
    }

    private fun toDetailUpload() {
        val PickImageIntent = ImageApi.getPickImageChooserIntent(this, null, "选择照片")
        // The picked image comes back in onActivityResult under REQUEST_PICK_IMAGE.
        startActivityForResult(PickImageIntent, REQUEST_PICK_IMAGE)
    }

    private fun toCancel() {
        val msg = if(land.id == null) "您确定要放弃新增这次地块吗？"
                else "您确定要放弃编辑地块吗？"
        Api.confirmToExit(this, msg)
    }

    /**
     * Requires a non-blank name. The second area field is optional, but when it has text the text
     * must parse as a number. Spinner entries with an empty value are left out of crops. Only a
     * server result with a non-negative code closes the activity; that path sets RESULT_OK and
     * resets viewCount so finish() closes instead of switching pages.
     */
    private fun toSave() {
        land.name = etLandName.text.toString()
        if (land.name.isNullOrBlank()) {
            etLandName.error = "地块名称不能为空"
            return
        }
        if (etLandRarea.text.length > 0) {
            val rarea = etLandRarea.text.toString().toDoubleOrNull()
            if (rarea == null) {
                etLandRarea.error = "翻亩面积请输入数字"
                return
            }
            land.rarea = rarea
        }

        val crops = ArrayList<Vt>()
        var vt = spLandCrop1.selectedItem as Vt
        if (!vt.value.isNullOrEmpty()) {
            crops.add(vt)
        }
        vt = spLandCrop2.selectedItem as Vt
        if (!vt.value.isNullOrEmpty()) {
            crops.add(vt)
        }
        vt = spLandCrop3.selectedItem as Vt
        if (!vt.value.isNullOrEmpty()) {
            crops.add(vt)
        }
        land.crops = crops

        Api.showLoading(this, "正在提交保存中")
        Root.http(PojoPost(
                "/fm/land/save",
                StringResult::class.java,
                land,
                Response.Listener { result ->
                    if (result.code < 0) {
                        Api.error(this, result.msg ?: "保存失败")
                    } else {
                        Api.ok(this, "保存成功")
                        setResult(Activity.RESULT_OK, Intent())
                        viewCount = 0;
                        finish()
                    }
                },
                Response.ErrorListener {
                    Api.error(this, "保存出错，可能网络出现故障")
                }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks are ignored.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_IMAGE ) {
            var bitmap:Bitmap?

            val imageUri = ImageApi.getPickImageResultUri(data)
            // The picked image is decoded at a reduced size of 800 by 640, and a null result is
            // reported to the user instead of being uploaded.
            bitmap = ImageApi.compress(contentResolver, imageUri, 800, 640)
            if (bitmap == null) {
                Api.alert(this, "无法获取刚刚拍照保存的文件")
            } else {
                uploadFile(bitmap)
            }
        }
    }

    /**
     * Uses the same encode-and-upload steps as toUploadMap without scaling again, because
     * onActivityResult has already scaled the bitmap; the returned string is stored in land.pic.
     */
    private fun uploadFile(b: Bitmap) {
        val img = b
        var bitmap: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            baos = ByteArrayOutputStream()
            img.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            bitmap = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        } catch (e: Exception) {
        } finally {
            try {
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        if (bitmap == null) {
            return;
        }

        val json = JSONObject()
        json.put("value", bitmap)

        Root.http(GsonPost(
                "/jpgUpload",
                StringResult::class.java,
                json,
                Response.Listener { result ->
                    if (result.code < 0 || result.data == null) {
                        Toast.makeText(this, result.msg ?: "上传失败", Toast.LENGTH_LONG).show()
                    } else {
                        land.pic = result.data
                        Api.loadAndCacheImage(ivDetailImg, img, land.pic!!, Bitmap.CompressFormat.JPEG);
                    }
                },
                Response.ErrorListener {
                    Toast.makeText(this, "上传失败", Toast.LENGTH_LONG).show()
                }))
    }

    companion object {
        private const val REQUEST_PICK_IMAGE = 1000
    }

}
