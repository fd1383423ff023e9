/*
 * Builds the farm home screen: an image banner, two scrolling notice lists, weather and forecast
 * panels, and a grid of shortcuts that open other screens. onCreateView inflates the layout, wires
 * every shortcut to this fragment's onClick, sets up the banner and notices through init, and
 * immediately renders any weather or forecast already cached on Root. Each onStart fetches fresh
 * current weather and forecast on two background threads, which post their results to a
 * main-looper Handler that calls showWeather and showForecast. The video shortcut issues an HTTP
 * request and opens a player, switches tabs or shows an alert depending on the reply.
 */
package com.albevel.ia.fm.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.banner.AnimationBannerViewPager
import com.albevel.ia.comp.banner.OnPageClickListener
import com.albevel.ia.comp.banner.ViewPagerAdapter
import com.albevel.ia.comp.notice.NoticeAdapter
import com.albevel.ia.comp.notice.NoticeEntity
import com.albevel.ia.comp.notice.NoticeView
import com.albevel.ia.comp.notice.OnNoticeClickListener
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.data.vo.Envm
import com.albevel.ia.fm.FmMainActivity
import com.albevel.ia.fm.ui.account.FmAccountActivity
import com.albevel.ia.fm.ui.account.FmAccountIncomingActivity
import com.albevel.ia.fm.ui.account.FmAccountPayingActivity
import com.albevel.ia.fm.ui.manage.FmFieldDetailActivity
import com.albevel.ia.fm.ui.manage.FmSignActivity
import com.albevel.ia.fm.ui.manage.FmWorkActivity
import com.albevel.ia.fm.ui.record.FmIncomeOtherActivity
import com.albevel.ia.fm.ui.record.FmIncomeSaleActivity
import com.albevel.ia.fm.ui.record.FmOutcomeCasualActivity
import com.albevel.ia.fm.ui.record.FmOutcomeSpecialActivity
import com.albevel.ia.fm.ui.record.FmOutcomeWareInActivity
import com.albevel.ia.http.GsonListPost
import com.albevel.ia.ui.RealPlayerActivity
import com.albevel.ia.util.WeatherUtil
import com.albevel.ia.vo.Forecast
import com.albevel.ia.vo.ForecastItem
import com.albevel.ia.vo.Weather

/**
 * 首页页面
 */
class FmHomeFragment : Fragment(), OnPageClickListener,
    OnNoticeClickListener, View.OnClickListener {
    /**
     * Set in onCreateView and init; the lateinit views and adapters are usable only after
     * onCreateView has run.
     */
    lateinit var banner:AnimationBannerViewPager
    lateinit var bannerAdapter: ViewPagerAdapter
    private lateinit var noticeDyn: NoticeView
    private lateinit var noticeDynAdapter: NoticeAdapter
    private lateinit var noticeNews: NoticeView
    private lateinit var noticeNewsAdapter: NoticeAdapter
    private lateinit var forecastView: RecyclerView
    private lateinit var forecastAdapter: ForecastAdapter

    /**
     * Backing lists owned by this fragment and handed to the banner and notice adapters in init.
     */
    private val bannerViews = ArrayList<View>()
    private val noticeDynData = ArrayList<NoticeEntity>()
    private val noticeNewsData = ArrayList<NoticeEntity>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false so the fragment manager attaches the returned view
        // itself.
        val root = inflater.inflate(R.layout.fragment_fm_home, container, false)
        banner = root.findViewById(R.id.banner)
        noticeDyn = root.findViewById(R.id.notice_dyn)
        noticeNews = root.findViewById(R.id.notice_news)

        // Every shortcut shares this fragment as listener; onClick dispatches on the view id.
        root.findViewById<ImageView>(R.id.iv_video).setOnClickListener(this)
        root.findViewById<ImageView>(R.id.iv_log).setOnClickListener(this)
        root.findViewById<ImageView>(R.id.iv_account).setOnClickListener(this)
        root.findViewById<ImageView>(R.id.iv_memo).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_work).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_field).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_attend).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_temp_worker).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_outcome_purchase).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_payment).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_sale).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_income).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_incoming).setOnClickListener(this)
        root.findViewById<View>(R.id.ll_paying).setOnClickListener(this)

        // The forecast adapter starts with an empty list and is refilled later through resetItems
        // in showForecast.
        forecastView = root.findViewById(R.id.weather_forecast)
        // Requires the fragment to be attached; the !! throws otherwise.
        val context = context!!
        forecastView.layoutManager = LinearLayoutManager(context)
        val forecastItems = ArrayList<ForecastItem>()
        forecastAdapter = ForecastAdapter(context, forecastItems)
        forecastView.adapter = forecastAdapter

        // Runs after banner and notices are looked up, because init sizes and fills them.
        init()

        // 天气显示
        if (Root.weather != null) this.showWeather(Root.weather!!)
        // Cached values from an earlier fetch give immediate content before the new requests
        // started in onStart return.
        if (Root.forecast != null) this.showForecast(Root.forecast!!)
        return root
    }

    override fun onStart() {
        super.onStart()
        val context = this.context!!
        // Uses the device location if one is available, otherwise the fallback string below is
        // sent to the weather lookup.
        val location = Api.getLocation(context, Root.MAP_CENTER)
        var strLocation = "haikou"
        // The location is formatted as "latitude,longitude", for example "20.0,110.3".
        if (location != null) strLocation = "${location.latitude},${location.longitude}"
        // A val copy so the thread lambdas capture a value that cannot change.
        val strLoc = strLocation
        // 实况天气
        Thread {
            // Runs off the main thread; the result, possibly null, is carried as msg.obj to the
            // handler.
            val weather = WeatherUtil.getNow(strLoc)
            // Each onStart starts two independent threads, so the weather and forecast messages
            // can arrive in either order.
            val msg = Message.obtain(handler, WEATHER, weather)
            msg.sendToTarget()
        }.start()
        // 天气预报
        Thread {
            val forecast = WeatherUtil.getForecast(strLoc)
            val msg = Message.obtain(handler, FORECAST, forecast)
            msg.sendToTarget()
        }.start()
    }

    fun init() {
        // Reads the current display metrics to get the screen width in pixels.
        val dm = DisplayMetrics()
        val windowManager = activity!!.windowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        // Keeps the banner at a 2:1 ratio, for example 1080 px wide gives a 540 px tall banner.
        banner.layoutParams.height = width / 2

        // 轮播图
        val v1 = ImageView(this.context)
        v1.scaleType = ImageView.ScaleType.FIT_XY
        v1.setImageDrawable(resources.getDrawable(R.drawable.banner_pic1, null))
        bannerViews.add(v1)

        val v2 = ImageView(this.context)
        v2.scaleType = ImageView.ScaleType.FIT_XY
        v2.setImageDrawable(resources.getDrawable(R.drawable.banner_pic2, null))
        bannerViews.add(v2)

        // The adapter receives the view list and this fragment as the page click listener.
        bannerAdapter = ViewPagerAdapter(bannerViews, this)
        banner.setAdapter(bannerAdapter)
        bannerAdapter.notifyDataSetChanged()

        // 动态公告
        noticeDynData.add(
            NoticeEntity(
            "市场化改革和对内对外开放再加码 民生重点一个不能少", "1"
        )
        )
        noticeDynData.add(
            NoticeEntity(
                "农垦改革取得新进展新成效 预计全年农垦生产总值超过8653亿元", "2"
            )
        )
        noticeDynData.add(
            NoticeEntity(
                "打造农产食品深加工，助力农业现代化转型", "aa"
            )
        )
        // Both notice views get this fragment as click listener and begin scrolling once start is
        // called.
        noticeDynAdapter = NoticeAdapter(noticeDynData, this)
        noticeDyn.adapter = noticeDynAdapter
        noticeDyn.start()

        // 国家级新闻
        noticeNewsData.add(
            NoticeEntity(
                "中央1号文件对农村土地、经济发展有何影响？", "1"
            )
        )
        noticeNewsData.add(
            NoticeEntity(
                "乡村振兴取得重要进展，制度框架和政策体系基本形成", "2"
            )
        )
        noticeNewsData.add(
            NoticeEntity(
                "乡村振兴取得决定性进展，农业农村现代化基本实现", "3"
            )
        )
        noticeNewsAdapter = NoticeAdapter(noticeNewsData, this)
        noticeNews.adapter = noticeNewsAdapter
        noticeNews.start()
    }

    override fun onPageClick(view: View, position: Int) {
    }

    override fun onNoticeClick(view: View, item: NoticeEntity) {
    }

    override fun onClick(v: View?) {
        // A null view is ignored, and ids not listed below do nothing.
        if (v == null) return
        when(v.id) {
            R.id.iv_video -> toVideo()
            R.id.iv_log -> toLog()
            R.id.iv_account -> toAccount()
            R.id.iv_memo -> toMemo()
            // 内部快捷方式
            R.id.ll_work -> startActivity(Intent(this.context, FmWorkActivity::class.java))
            R.id.ll_field -> startActivity(Intent(this.context, FmFieldDetailActivity::class.java))
            R.id.ll_temp_worker -> startActivity(Intent(this.context, FmOutcomeCasualActivity::class.java))
            R.id.ll_payment -> startActivity(Intent(this.context, FmOutcomeSpecialActivity::class.java))
            R.id.ll_sale -> startActivity(Intent(this.context, FmIncomeSaleActivity::class.java))
            R.id.ll_income -> startActivity(Intent(this.context, FmIncomeOtherActivity::class.java))
            R.id.ll_incoming -> startActivity(Intent(this.context, FmAccountIncomingActivity::class.java))
            R.id.ll_paying -> startActivity(Intent(this.context, FmAccountPayingActivity::class.java))
            R.id.ll_attend -> startActivity(Intent(this.context, FmSignActivity::class.java))
            R.id.ll_outcome_purchase -> startActivity(Intent(this.context, FmOutcomeWareInActivity::class.java))
        }
    }

    private fun showWeather(weather: Weather) {
        // Only a reading with a condition code replaces the cache, but the panel below is still
        // filled from whatever arrived.
        if (weather.cond_code != null) Root.weather = weather
        // If the view has been destroyed, only the cache update happens.
        val root = this.view ?: return

        root.findViewById<TextView>(R.id.weather_city).text = weather.parent_city
        root.findViewById<TextView>(R.id.weather_tmp).text = "${weather.tmp}°"
        root.findViewById<TextView>(R.id.weather_wind).text = "${weather.wind_dir} ${weather.wind_sc}级 "
        // The condition icon is loaded by condition code from the asset folder weather/img; a
        // missing file yields null and the previous image stays.
        val assets = this.context!!.assets
        val condBmp =
            Root.getImageFromAssetsFile(assets,
                "weather/img/" + weather.cond_code + ".png"
            )
        if (condBmp != null) root.findViewById<ImageView>(R.id.weather_cond).setImageBitmap(condBmp)
        root.findViewById<TextView>(R.id.weather_info).text = "湿度：${weather.hum}%    降水量：${weather.pcpn}"
        root.findViewById<TextView>(R.id.weather_date).text = "最新更新：${weather.date}"
    }

    private fun showForecast(forecast: Forecast) {
        // An empty forecast does not overwrite a cached one.
        if (forecast.items.isNotEmpty()) {
            Root.forecast = forecast
        }
        // Skips the adapter refresh when the fragment has no context or view; the cache update
        // above has still happened.
        if (this.context == null || this.view == null) return
        forecastAdapter.resetItems(forecast.items)
    }

    private fun toVideo() {
        // Posts to the video endpoint and expects a list of Envm devices.
        Root.http(
            GsonListPost("/fm/envm/video", Envm::class.java,
                Response.Listener { result ->
                    if (!isAdded) return@Listener // 应答到达前已离开本页
                    // A non-negative code with a non-empty list means devices were found; every
                    // other reply falls through to the "no devices" alert.
                    if (result.code >= 0) {
                        val data = result.data!!
                        if (data.isNotEmpty()) {
                            val count = data.size
                            // With exactly one device the player opens directly; with two or more
                            // the host activity switches to tab 4 instead.
                            if (count == 1) {
                                val video = data[0]
                                val rtsp = video.rtsp
                                if (rtsp.isNotEmpty()) {
                                    // The player receives the stream address, the device number, a
                                    // minute value of 5, and "ptz" only when the device reports
                                    // "1".
                                    val intent = Intent(this.context, RealPlayerActivity::class.java)
                                    intent.putExtra("url", rtsp)
                                    intent.putExtra("no", video.no)
                                    intent.putExtra("minute", 5)
                                    if (video.ptz != null && "1" == video.ptz) {
                                        intent.putExtra("ptz", "1")
                                    }
                                    startActivity(intent)
                                } else {
                                    Api.alert(activity!!, "未能解析您的监控设备品牌")
                                }
                            } else {
                                (activity as FmMainActivity).changeTab(4)
                            }
                            // Leaves the listener so the "no devices" alert below is not also
                            // shown.
                            return@Listener
                        }
                    }
                    Api.alert(activity!!, "您还没有安装监控设备")
                },
                Response.ErrorListener {
                    // A failed request shows a retry message, but only while the fragment is
                    // attached.
                    if (!isAdded) return@ErrorListener
                    Api.alert(activity!!, "网络不稳定，请重试")
                })
        )
    }

    private fun toLog() {
        startActivity(Intent(this.context, FmLogActivity::class.java))
    }

    private fun toAccount() {
        startActivity(Intent(this.context, FmAccountActivity::class.java))
    }

    private fun toMemo() {
        startActivity(Intent(this.context, FmMemoActivity::class.java))
    }

    // 天气信息Handler
    private val handler = object : Handler(Looper.getMainLooper()) {
        // Bound to the main looper, so view updates from the worker threads run on the UI thread;
        // msg.obj is cast by the what code.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                WEATHER -> {
                    // 初始基础信息
                    val weather = msg.obj as Weather
                    showWeather(weather)
                }
                FORECAST -> {
                    // 初始基础信息
                    val forecast = msg.obj as Forecast
                    showForecast(forecast)
                }            }
        }
    }

    companion object {
        /**
         * Distinct what codes used to tell the two background results apart in the handler.
         */
        private const val WEATHER = 100
        private const val FORECAST = 101
    }
}
