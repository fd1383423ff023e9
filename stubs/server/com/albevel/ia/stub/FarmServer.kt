// 农场服务端替身（stand-in for the farm server, not the real one）：内存数据，由 stubs/server/seed.json 播种
package com.albevel.ia.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID

object FarmServer {
    private class Fail(msg: String) : Exception(msg)
    private class Req(val body: JsonObject, val args: List<String>, val sid: String?, val user: JsonObject?, val farm: String?)

    private val gson = Gson()
    /** 数据：集合名 -> 记录（键即字段名）。集合：user farm land envm ware wareOpt sign task field work
     *  outcome/casual outcome/special income/sale income/other（进货 = wareOpt 中 opt 0 的记录） */
    val db = HashMap<String, MutableList<JsonObject>>()
    var codes = JsonObject()
    /** /version/app 的应答；测试可改 value/force */
    var version = JsonObject()
    /** 图片：id -> 字节（/jpgUpload、签到照片；GET /api/jpg|png|head/{id}） */
    val images = HashMap<String, ByteArray>()
    /** 会话：sid -> {user, org} */
    val sessions = HashMap<String, JsonObject>()
    private var server: HttpServer? = null
    private var seq = 1000
    private val routes = LinkedHashMap<String, (Req) -> JsonElement>()

    fun start(port: Int = 8090) {
        if (server != null) return
        if (db.isEmpty()) reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex -> synchronized(this@FarmServer) { handle(ex) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun reset() {
        val file = listOfNotNull(System.getProperty("ia.seed"), "stubs/server/seed.json", "../stubs/server/seed.json")
            .map(::File).first { it.isFile }
        val seed = JsonParser.parseString(file.readText()).asJsonObject
        db.clear(); images.clear(); sessions.clear(); seq = 1000
        for ((k, v) in seed.entrySet()) if (v.isJsonArray) db[k] = v.asJsonArray.map { it.asJsonObject }.toMutableList()
        codes = seed.getAsJsonObject("codes")
        version = seed.getAsJsonObject("version")
    }

    fun list(name: String) = db.getOrPut(name) { ArrayList() }
    fun find(name: String, id: String?) = list(name).find { it.s("id") == id && id != null }
    fun nameOf(userId: String?) = find("user", userId)?.s("name")

    // ---------------------------------------------------------------- 传输
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        try {
            val img = Regex("/api/(jpg|png|head)/([^/]+)").matchEntire(path)
            val pkg = Regex("/api/version/([^/]+)").matchEntire(path)
            when {
                img != null -> send(ex, images[img.groupValues[2]], "image/" + if (img.groupValues[1] == "png") "png" else "jpeg")
                pkg != null && version.s("url")?.endsWith("/" + pkg.groupValues[1]) == true ->
                    send(ex, "IA stand-in package ${version.s("no")}".toByteArray(), "application/vnd.android.package-archive")
                path.startsWith("/weather") -> send(ex, weather(path, query["location"]))
                path == "/userAgreement.html" -> page(ex, "用户协议", "欢迎使用农场管理应用（IA）。使用本应用即表示您同意遵守本协议。")
                path == "/privacy.html" -> page(ex, "隐私政策", "我们仅为提供服务收集帐号、定位与照片，不会向第三方提供您的个人信息。")
                path == "/report.html" -> page(ex, "报表", report(query["farm"]))
                path.startsWith("/api/") -> send(ex, api(path.removePrefix("/api"), ex.requestHeaders.getFirst("sid"), ex.requestBody.readBytes()))
                else -> send(ex, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, json: JsonElement) = send(ex, gson.toJson(json).toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, bytes: ByteArray?, type: String? = null) {
        if (type != null) ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        ex.responseBody.use { if (bytes != null) it.write(bytes) }
    }

    private fun page(ex: HttpExchange, title: String, body: String) =
        send(ex, "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h3>$title</h3>$body</body></html>".toByteArray(), "text/html; charset=utf-8")

    private fun api(path: String, sid: String?, raw: ByteArray): JsonElement {
        val text = String(raw, Charsets.UTF_8)
        var el = try { JsonParser.parseString(text) } catch (e: Exception) { JsonNull.INSTANCE }
        if (el.isJsonPrimitive) el = try { JsonParser.parseString(el.asString) } catch (e: Exception) { JsonNull.INSTANCE }
        val body = if (el.isJsonObject) el.asJsonObject else JsonObject()
        val segs = path.trim('/').split('/')
        for ((pattern, handler) in routes) {
            val ps = pattern.trim('/').split('/')
            if (ps.size != segs.size || ps.indices.any { ps[it] != "*" && ps[it] != segs[it] }) continue
            val session = sid?.let { sessions[it] }
            if (session == null && path != "/login" && path != "/version/app") return fail("登录已失效，请重新登录")
            val user = session?.let { find("user", it.s("user")) }
            return try {
                handler(Req(body, ps.indices.filter { ps[it] == "*" }.map { segs[it] }, sid, user, body.s("farm") ?: session?.s("org")))
            } catch (e: Fail) {
                fail(e.message!!)
            } catch (e: Exception) {
                e.printStackTrace()
                fail("服务出错：$e")
            }
        }
        return fail("接口不存在：$path")
    }

    // ---------------------------------------------------------------- 工具
    private fun JsonObject.s(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.d(k: String): Double? = s(k)?.toDoubleOrNull()
    private fun JsonObject.put(k: String, v: Any?) = apply { if (v == null) remove(k) else add(k, gson.toJsonTree(v)) }
    private fun JsonObject.merge(o: JsonObject) = apply { for ((k, v) in o.entrySet()) if (!v.isJsonNull) add(k, v) }
    private fun num(d: Double): Number = if (d == Math.floor(d)) d.toLong() else d
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun nextId() = "${++seq}"
    private fun fail(msg: String): JsonObject = JsonObject().put("code", -1).put("msg", msg)
    private fun err(msg: String): Nothing = throw Fail(msg)
    private fun ok(data: Any? = null) = JsonObject().put("code", 1).put("msg", "ok").put("data", data)
    private fun rows(list: List<JsonObject>) = ok(JsonArray().apply { list.forEach { add(it) } })
    private fun page(q: Req, list: List<JsonObject>): JsonObject {
        val offset = q.body.d("offset")?.toInt() ?: 0
        val limit = q.body.d("limit")?.toInt() ?: 100
        return JsonObject().put("code", 1).put("msg", "ok").put("total", list.size)
            .put("rows", JsonArray().apply { list.drop(offset).take(limit).forEach { add(it) } })
    }
    private fun newest(list: List<JsonObject>, key: (JsonObject) -> String?) = list.reversed().sortedByDescending { key(it) ?: "" }
    /** begin/end（yyyy-MM-dd，空串不限）对日期字段 */
    private fun inRange(q: Req, date: String?): Boolean {
        val day = date?.take(10) ?: return q.body.s("begin").isNullOrEmpty() && q.body.s("end").isNullOrEmpty()
        return (q.body.s("begin").isNullOrEmpty() || day >= q.body.s("begin")!!) && (q.body.s("end").isNullOrEmpty() || day <= q.body.s("end")!!)
    }
    /** 进货：采购表单的入库记录（带付款方式），不含仓库里的入库 */
    private fun purchase(o: JsonObject) = o.d("opt") == 0.0 && o.has("payType")
    /** 记录的经办人 */
    private fun who(o: JsonObject) = o.s("user") ?: o.s("puser") ?: o.s("pUser") ?: o.s("eu") ?: o.s("euser") ?: o.s("cuser")
    private fun codeText(type: String, value: String?) =
        codes.getAsJsonArray(type)?.map { it.asJsonObject }?.find { it.s("value") == value }?.s("text")
    private fun farmName(id: String?) = find("farm", id)?.s("name")
        ?: list("user").flatMap { it.getAsJsonArray("orgs").map { o -> o.asJsonObject } }.find { it.s("value") == id }?.s("text")
    private fun wareType(type: String?) = when (type) { "01" -> "农药"; "02" -> "化肥"; "03" -> "农机农具"; "04" -> "种苗"; "99" -> "其他"; else -> null }

    /** 显示用的名称字段（id -> 名称） */
    private fun view(o: JsonObject): JsonObject {
        val v = o.deepCopy()
        fun name(k: String, id: String?, text: (String?) -> String?) { if (!v.has(k) && id != null) v.put(k, text(id)) }
        name("userName", who(o), ::nameOf)
        name("euserName", o.s("euser"), ::nameOf)
        name("euName", o.s("eu"), ::nameOf)
        name("ouserName", o.s("cuser"), ::nameOf)
        name("puserName", o.s("puser") ?: o.s("pUser"), ::nameOf)
        name("landName", o.s("land")) { find("land", it)?.s("name") }
        name("farmName", o.s("farm"), ::farmName)
        if (!v.has("tagText") && o.has("tags")) v.put("tagText", o.getAsJsonArray("tags").mapNotNull { codeText("1007", it.asString) }.joinToString(","))
        return v
    }
    private fun userView(u: JsonObject) = u.deepCopy().apply { remove("password") }

    /** 新增或按 id 更新 */
    private fun save(name: String, q: Req, extra: JsonObject.() -> Unit = {}): JsonObject {
        val old = find(name, q.body.s("id"))
        if (old != null) return old.merge(q.body).put("mtime", now()).put("muser", q.user?.s("id"))
        val rec = q.body.deepCopy().put("id", nextId()).put("ctime", now()).put("cuser", q.user?.s("id"))
        if (rec.s("farm") == null) rec.put("farm", q.farm)
        rec.extra()
        list(name).add(rec)
        return rec
    }

    private fun picture(base64: String?): String? {
        if (base64.isNullOrEmpty()) return null
        val bytes = try { Base64.getMimeDecoder().decode(base64.substringAfter(",")) } catch (e: Exception) { err("图片格式错误") }
        return nextId().also { images[it] = bytes }
    }

    private fun r(pattern: String, handler: (Req) -> JsonElement) { routes[pattern] = handler }

    // ---------------------------------------------------------------- 接口
    init {
        // 登录、会话、组织
        r("/version/app") { version }
        r("/login") { q ->
            val u = list("user").find { it.s("account") == q.body.s("account") && it.s("password") == q.body.s("password") }
                ?: err("帐号或密码错误")
            sessions.values.removeIf { it.s("user") == u.s("id") } // 同一帐号再次登录，之前的会话下线
            val sid = UUID.randomUUID().toString()
            val orgs = u.getAsJsonArray("orgs").map { it.asJsonObject }
            val org = orgs.singleOrNull()
            sessions[sid] = JsonObject().put("user", u.s("id")).put("org", org?.s("value"))
            ok(userView(u).put("session", sid).put("org", org?.s("value")).put("orgName", org?.s("text")))
        }
        r("/heartbeat") { ok() }
        r("/updateOrg/*") { q ->
            val org = q.user!!.getAsJsonArray("orgs").map { it.asJsonObject }.find { it.s("value") == q.args[0] } ?: err("无权选择该组织")
            sessions[q.sid]!!.put("org", org.s("value"))
            ok(org.s("value"))
        }
        r("/pswd") { q ->
            if (q.user!!.s("password") != q.body.s("value")) err("原密码错误")
            val pswd = q.body.s("test_outcome")
            if (pswd.isNullOrEmpty()) err("新密码不能为空")
            q.user.put("password", pswd)
            ok()
        }
        r("/jpgUpload") { q -> ok(picture(q.body.s("value")) ?: err("没有图片")) }

        // 代码表
        r("/ia/code/*") { q -> rows((codes.getAsJsonArray(q.args[0]) ?: JsonArray()).map { JsonObject().put("value", it.asJsonObject.s("value")).put("text", it.asJsonObject.s("text")) }) }
        r("/ia/codeInMemo/*/*") { q ->
            val memo = codes.getAsJsonArray(q.args[0])?.map { it.asJsonObject }?.find { it.s("value") == q.args[1] }?.s("memo") ?: err("代码不存在")
            ok(memo.split(","))
        }

        // 人员
        r("/ia/user/query") { q ->
            val kw = q.body.s("keyword") ?: ""
            rows(list("user").filter { u -> u.getAsJsonArray("orgs").any { it.asJsonObject.s("value") == q.farm } }
                .filter { u -> kw.isEmpty() || listOf("name", "mobile", "account", "title").any { u.s(it)?.contains(kw) == true } }
                .map(::userView))
        }
        r("/ia/user/save") { q ->
            val b = q.body.deepCopy()
            val pswd = b.s("pswd")
            listOf("pswd", "session", "checked", "orgs", "admin", "type").forEach { b.remove(it) }
            b.put("roleName", (codes.getAsJsonArray("1000") ?: JsonArray()).map { it.asJsonObject }
                .filter { ((b.d("role") ?: 0.0).toInt() and (it.d("value") ?: 0.0).toInt()) != 0 }.joinToString("、") { it.s("text")!! })
            val old = find("user", b.s("id"))
            if (old != null) {
                b.remove("account") // 帐号不随资料修改
                old.merge(b)
                ok(old.s("id"))
            } else {
                val account = b.s("account") ?: b.s("mobile")
                if (account.isNullOrEmpty() || list("user").any { it.s("account") == account }) err("帐号已存在")
                val org = JsonObject().put("value", q.farm).put("text", farmName(q.farm))
                b.put("id", nextId()).put("account", account).put("password", pswd).put("type", q.user!!.s("type")).put("admin", "0")
                    .add("orgs", JsonArray().apply { add(org) })
                list("user").add(b)
                ok(b.s("id"))
            }
        }
        r("/ia/user/delete/*") { q ->
            val u = find("user", q.args[0]) ?: err("人员不存在")
            if (u.s("admin") == "1") err("不能删除管理员")
            list("user").remove(u)
            ok()
        }

        // 考勤
        r("/fm/sign/page") { q ->
            rows(newest(list("sign").filter { it.s("farm") == q.farm && (q.body.s("user") == null || it.s("user") == q.body.s("user")) && inRange(q, it.s("time")) }) { it.s("time") }
                .map { view(it).put("name", nameOf(it.s("user"))) })
        }
        r("/fm/sign/save") { q ->
            val pic = picture(q.body.s("pic"))
            val rec = save("sign", Req(q.body.deepCopy().put("pic", pic), q.args, q.sid, q.user, q.farm)) { put("user", q.user!!.s("id")).put("time", now()) }
            ok(rec.s("pic"))
        }

        // 巡检任务与巡检记录
        fun doing(q: Req) = list("task").filter { it.s("farm") == q.farm && it.s("status") != "3" && it.s("status") != "8" }
        r("/fm/field/task/countDoing") { q -> ok(doing(q).size) }
        r("/fm/field/task/query") { q ->
            rows(newest(if (q.body.d("type") == 0.0) doing(q) else list("task").filter { it.s("farm") == q.farm && it.s("status") == "3" }) { it.s("ptime") }.map(::view))
        }
        r("/fm/field/task/get/*") { q -> find("task", q.args[0])?.let(::view) ?: JsonNull.INSTANCE }
        r("/fm/field/task/save") { q -> ok(save("task", q) { put("status", "1") }.s("id")) }
        r("/fm/field/page") { q ->
            val type = q.body.d("taskType")
            page(q, newest(list("field").filter { it.s("farm") == q.farm && (type == null || (type == 1.0) == (it.s("task") != null)) }) { it.s("time") }.map(::view))
        }
        r("/fm/field/get/*") { q -> find("field", q.args[0])?.let(::view) ?: JsonNull.INSTANCE }
        r("/fm/field/save") { q ->
            val task = find("task", q.body.s("task"))
            val rec = save("field", q) {
                if (s("user") == null) put("user", q.user!!.s("id"))
                task?.let { t -> listOf("farm", "land", "cropCode", "cropName").forEach { if (s(it) == null || it == "farm") put(it, t.s(it)) } }
            }
            task?.put("status", "3")?.put("etime", rec.s("time"))
            ok(rec.s("id"))
        }

        // 地块、监控
        r("/fm/land/list/*") { q -> rows(list("land").filter { it.s("farm") == q.args[0] }.map(::view)) }
        r("/fm/land/save") { q -> ok(save("land", q).s("id")) }
        r("/fm/envm/video") { q -> rows(list("envm").filter { it.s("farm") == q.farm }.sortedBy { it.d("seq") ?: 0.0 }) }

        // 农资仓库
        fun wareView(w: JsonObject) = view(w).put("typeName", wareType(w.s("type")))
        fun wares(q: Req) = list("ware").filter { w ->
            w.s("farm") == q.farm && (q.body.s("type").isNullOrEmpty() || w.s("type") == q.body.s("type")) &&
                (q.body.s("q").isNullOrEmpty() || listOf("name", "categoryName").any { w.s(it)?.contains(q.body.s("q")!!) == true })
        }.map(::wareView)
        r("/fm/ware/page") { q -> page(q, wares(q)) }
        r("/fm/ware/list") { q -> rows(wares(q)) }
        r("/fm/ware/get/*") { q -> ok(find("ware", q.args[0])?.let(::wareView) ?: err("物品不存在")) }
        r("/fm/ware/save") { q -> ok(save("ware", q) { if (s("inventory") == null) put("inventory", 0) }.s("id")) }
        r("/fm/ware/delete/*") { q -> ok(q.args[0].also { list("ware").remove(find("ware", it) ?: err("物品不存在")) }) }
        r("/fm/ware/in/save") { q -> if (find("wareOpt", q.body.s("id")) != null) ok(save("wareOpt", q).s("id")) else stock(q, 0) }
        r("/fm/ware/out/save") { q -> stock(q, 1) }
        r("/fm/ware/check/save") { q -> stock(q, 2) }
        r("/fm/ware/opt/save") { q -> stock(q, q.body.d("opt")?.toInt() ?: err("无效操作")) }
        r("/fm/ware/pageOpt") { q ->
            val kw = q.body.s("q") ?: ""
            page(q, newest(list("wareOpt").filter {
                it.d("opt") == (q.body.d("opt") ?: 0.0) && it.s("farm") == q.farm && (q.body.s("ware") == null || it.s("ware") == q.body.s("ware")) &&
                    (kw.isEmpty() || listOf("name", "categoryName").any { k -> it.s(k)?.contains(kw) == true }) && inRange(q, it.s("time"))
            }) { it.s("time") }.map(::view))
        }

        // 台账：进货（wareOpt opt 0）、零工、专项、销售、其他收入
        val ledgers = mapOf("ware/in" to "wareOpt", "outcome/casual" to "outcome/casual", "outcome/special" to "outcome/special",
            "income/sale" to "income/sale", "income/other" to "income/other")
        fun ledger(kind: String, q: Req) = list(ledgers[kind]!!).filter {
            it.s("farm") == q.farm && (kind != "ware/in" || purchase(it)) &&
                (q.body.s("user") == null || q.body.s("user") in listOf("user", "pUser").map { k -> it.s(k) })
        }
        fun ledgerView(o: JsonObject) = view(o).apply {
            put("oUser", nameOf(o.s("pUser") ?: o.s("cuser")))
            if (s("payName") == null) put("payName", o.s("name"))
            if (s("product") == null) put("product", o.s("name"))
            if (s("mu") == null) put("mu", "")
            if (s("amount") == null) put("amount", 0)
        }
        for (kind in ledgers.keys) {
            r("/fm/$kind/page") { q -> page(q, newest(ledger(kind, q).filter { it.s("payType") != "0" && inRange(q, it.s("payTime")) }) { it.s("payTime") }.map(::ledgerView)) }
            r("/fm/$kind/undone/page") { q -> page(q, newest(ledger(kind, q).filter { it.s("payType") == "0" && inRange(q, it.s("ctime")) }) { it.s("ctime") }.map(::ledgerView)) }
            r("/fm/$kind/get/*") { q ->
                val o = find(ledgers[kind]!!, q.args[0]) ?: err("记录不存在")
                ok(view(o).put("user", nameOf(who(o))).put("cuser", nameOf(o.s("pUser") ?: o.s("cuser"))))
            }
            if (kind != "ware/in") r("/fm/$kind/save") { q -> ok(save(kind, q).s("id")) }
        }
        r("/fm/ware/in/update") { q ->
            val o = find("wareOpt", q.body.s("id")) ?: err("记录不存在")
            o.put("payTime", q.body.s("payTime")).put("payType", q.body.s("payMethod") ?: q.body.s("payType")).put("mtime", now())
            ok(o.s("id"))
        }

        // 作业
        r("/fm/work/resource/item/*") { q ->
            rows(list("ware").filter { it.s("farm") == q.farm && (q.args[0] == "0" || it.s("type") == q.args[0]) && (it.d("inventory") ?: 0.0) > 0 }.map { w ->
                val price = list("wareOpt").lastOrNull { it.s("ware") == w.s("id") && it.d("opt") == 0.0 && it.has("price") }?.s("price")
                JsonObject().put("id", w.s("id")).put("name", w.s("name")).put("type", w.s("type")).put("wu", w.s("mu")).put("priceText", price)
            })
        }
        r("/fm/work/save") { q ->
            val isNew = find("work", q.body.s("id")) == null
            val used = (q.body.getAsJsonArray("resources") ?: JsonArray()).map { it.asJsonObject }
                .filter { it.s("consumable") != "0" && find("ware", it.s("rid")) != null && (it.d("wn") ?: 0.0) > 0 }
            if (isNew) used.forEach { res -> if (res.d("wn")!! > (find("ware", res.s("rid"))!!.d("inventory") ?: 0.0)) err("库存不足：${res.s("name")}") }
            val rec = save("work", q) { if (s("status") == null) put("status", "1") }
            if (isNew) used.forEach { res ->
                stock(Req(JsonObject().put("ware", res.s("rid")).put("num", res.d("wn")).put("work", rec.s("id")).put("memo", "作业领用"), q.args, q.sid, q.user, q.farm), 1)
            }
            ok(rec.s("id"))
        }
        r("/fm/work/get/*") { q ->
            val w = view(find("work", q.args[0]) ?: err("作业不存在"))
            w.getAsJsonArray("resources")?.forEach { e ->
                val res = e.asJsonObject
                if (res.s("price") == null) res.put("price", 0)
                if (res.s("typeName") == null) res.put("typeName", wareType(res.s("type")) ?: wareType(find("ware", res.s("rid"))?.s("type")))
            }
            ok(w)
        }
        r("/fm/work/log/query") { q -> ok(workLog(q)) }
    }

    /** 出入库、盘库：opt 0 入库（库存加），1 出库（库存减），2 盘库（库存为盘点数） */
    private fun stock(q: Req, opt: Int): JsonObject {
        val b = q.body
        val ware = find("ware", b.s("ware")) ?: (if (opt == 0 && b.s("name") != null) {
            list("ware").find { it.s("farm") == q.farm && it.s("type") == b.s("type") && it.s("name") == b.s("name") && it.s("mu") == b.s("mu") }
                ?: save("ware", Req(JsonObject().apply { listOf("type", "categoryCode", "categoryName", "name", "mu").forEach { put(it, b.s(it)) } }
                    .put("inventory", 0), q.args, q.sid, q.user, q.farm))
        } else null) ?: err("请选择物品")
        val n = b.d("num") ?: err("请输入数量")
        val inv = ware.d("inventory") ?: 0.0
        if (opt == 1 && n > inv) err("库存不足")
        ware.put("inventory", num(when (opt) { 0 -> inv + n; 1 -> inv - n; else -> n })).put("mtime", now())
        val rec = save("wareOpt", Req(b.deepCopy().put("farm", ware.s("farm")), q.args, q.sid, q.user, q.farm)) {
            put("opt", opt).put("ware", ware.s("id")).put("num", num(n))
            listOf("type", "categoryCode", "categoryName", "name", "mu").forEach { put(it, ware.s(it)) }
            if (s("time") == null) put("time", now())
            if (opt == 0 && s("amount") == null && d("price") != null && s("payType") != null) put("amount", num(d("price")!! * n))
        }
        return ok(rec.s("id"))
    }

    /** 工作日志：由作业、巡检、进货、零工、专项、销售、其他收入记录汇成，按人分组 */
    private fun workLog(q: Req): JsonArray {
        fun log(o: JsonObject, type: String, sub: String?, item: String?, content: String?, time: String?, status: String) =
            JsonObject().put("rid", o.s("id")).put("type", type).put("subType", sub).put("user", who(o)).put("land", o.s("land"))
                .put("landName", view(o).s("landName")).put("item", item).put("content", content).put("timeText", time).put("statusName", status)
        fun paid(o: JsonObject, yes: String, no: String) = if (o.s("payType") == "0") no else yes
        fun of(name: String) = list(name).filter { it.s("farm") == q.farm }
        val logs = of("work").map { log(it, "1", null, it.s("itemName"), it.s("memo") ?: it.s("itemName"), it.s("stime"), if (it.s("status") == "1") "进行中" else "已完成") } +
            of("field").map { log(it, "2", null, "巡检", view(it).s("tagText") ?: it.s("result"), it.s("time"), "已巡检") } +
            of("wareOpt").filter(::purchase).map { log(it, "3", "1", "采购", "${it.s("name")} ${it.s("num")}${it.s("mu") ?: ""}", it.s("time") ?: it.s("ctime"), paid(it, "已支付", "待支付")) } +
            of("outcome/casual").map { log(it, "3", "2", "零工", it.s("content"), it.s("payTime") ?: it.s("ctime"), paid(it, "已支付", "待支付")) } +
            of("outcome/special").map { log(it, "3", "3", "专项支出", it.s("content"), it.s("payTime") ?: it.s("ctime"), paid(it, "已支付", "待支付")) } +
            of("income/sale").map { log(it, "4", "1", "销售", it.s("product"), it.s("payTime") ?: it.s("ctime"), paid(it, "已收款", "待收款")) } +
            of("income/other").map { log(it, "4", "2", "其他收入", it.s("content"), it.s("payTime") ?: it.s("ctime"), paid(it, "已收款", "待收款")) }
        val kw = q.body.s("keyword") ?: ""
        val hits = newest(logs.filter {
            (q.body.s("user") == null || it.s("user") == q.body.s("user")) && (q.body.s("land") == null || it.s("land") == q.body.s("land")) &&
                (kw.isEmpty() || listOf("item", "content", "landName").any { k -> it.s(k)?.contains(kw) == true }) && inRange(q, it.s("timeText"))
        }) { it.s("timeText") }
        return JsonArray().apply {
            hits.groupBy { it.s("user") }.forEach { (user, list) ->
                add(JsonObject().put("user", user).put("userName", nameOf(user)).apply { add("logs", JsonArray().apply { list.forEach { add(it) } }) })
            }
        }
    }

    /** 和风天气 s6 形式：location 为“纬度,经度”，答 seed 中最近的地点；/now 给 update 与 now，/forecast 给自今日起的 daily_forecast */
    private fun weather(path: String, location: String?): JsonObject {
        val ll = location?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
        val place = ll?.let { (lat, lng) -> list("weather").minByOrNull { Math.hypot(it.d("lat")!! - lat, it.d("lng")!! - lng) } }
        val w = JsonObject().put("status", if (place == null) "unknown location" else "ok")
        if (place != null) {
            w.add("basic", JsonObject().put("location", location).put("parent_city", place.s("city")).put("admin_area", place.s("admin_area")).put("cnty", "中国"))
            if (path.endsWith("/forecast")) w.add("daily_forecast", JsonArray().apply {
                place.getAsJsonArray("daily").forEachIndexed { i, e ->
                    add(e.asJsonObject.deepCopy().put("date", SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + i * 86400000L))))
                }
            }) else w.put("update", JsonObject().put("loc", SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()))).put("now", place.getAsJsonObject("now"))
        }
        return JsonObject().apply { add("HeWeather6", JsonArray().apply { add(w) }) }
    }

    /** 报表页：各台账合计 */
    private fun report(farm: String?): String {
        fun sum(name: String, f: (JsonObject) -> Boolean = { true }) =
            list(name).filter { (farm == null || it.s("farm") == farm) && f(it) }.sumOf { it.d("amount") ?: 0.0 }
        return "<table border=\"1\"><tr><th>项目</th><th>金额（元）</th></tr>" +
            listOf("进货" to sum("wareOpt", ::purchase), "零工" to sum("outcome/casual"), "专项支出" to sum("outcome/special"),
                "销售" to sum("income/sale"), "其他收入" to sum("income/other"))
                .joinToString("") { "<tr><td>${it.first}</td><td>${"%.2f".format(it.second)}</td></tr>" } + "</table>"
    }
}
