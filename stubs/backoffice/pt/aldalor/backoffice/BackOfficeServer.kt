/*
 * Stands in for the events back office: the HTTP + JSON server that
 * pt.aldalor.backend.services.BackOffice talks to, which is not served here. A small working
 * replacement on this machine: it keeps its data in memory, seeded from seed.json in this folder,
 * stores what the app sends (tokens, likes, ratings, comments, posts, uploads, users, addresses,
 * notification reports) and answers every call from that state. Tweets for the Twitter kit
 * stand-in come from the same seed (GET twitter/tweets).
 *
 * Start: BackOfficeServer.start(port) (0 = any free port), or main with the port (default 8089).
 * In seed.json, "{base}" stands for the server's own address.
 */
package pt.aldalor.backoffice

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class BackOfficeServer private constructor(private val http: HttpServer, val url: String, val state: State) {

    fun stop() = http.stop(0)

    /** An HTTP answer: a JSON body, or raw bytes of a file. */
    private class Answer(val status: Int, val json: JsonElement? = null, val bytes: ByteArray? = null, val type: String = "application/json")

    private class Failure(val status: Int, message: String) : Exception(message)

    private class Request(val method: String, val path: List<String>, val query: Map<String, String>, val body: JsonObject, val exchange: HttpExchange) {
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun int(name: String): Int = (query[name] ?: body[name]?.asString)?.toIntOrNull() ?: throw Failure(400, "Missing $name")
    }

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val raw = exchange.requestURI.rawQuery.orEmpty()
            val query = raw.split("&").filter { it.contains("=") }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val path = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
            synchronized(state) { route(Request(exchange.requestMethod, path, query, body, exchange)) }
        } catch (e: Failure) {
            Answer(e.status, message(e.message))
        } catch (e: Exception) {
            Answer(400, message(e.toString()))
        }
        val bytes = answer.bytes ?: (answer.json ?: JsonNull.INSTANCE).toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Request): Answer {
        val p = r.path
        val at = p.joinToString("/")
        when {
            r.method == "GET" && p.size == 2 && p[0] == "files" -> {
                val file = state.files[p[1]] ?: throw Failure(404, "No file ${p[1]}")
                return Answer(200, bytes = file.second, type = file.first)
            }
            r.method == "POST" && at == "auth/token" -> return ok(state.issueToken(r.body))
            r.method == "GET" && at == "app/store-link" -> return ok(JsonObject().apply { addProperty("url", state.storeLink) })
            r.method == "GET" && at == "twitter/tweets" -> return ok(state.tweets(r.query["screen_name"], r.query["q"]))
            r.method == "GET" && at == "youtube/videos" -> return ok(state.videos(r.query["channel"], r.query["pageToken"]))
        }
        val token = r.header("Authorization")?.removePrefix("Bearer ") ?: throw Failure(401, "No token")
        val issuer = state.issuerOf(token) ?: throw Failure(401, "Token unknown or expired")
        val session = state.session(r.header("X-User-Id"), r.header("X-User-Guid"))
        return with(Scope(issuer, session, r)) { dataRoute(at) }
    }

    /** What one data request sees: the issuer of its token and the signed-in user, if any. */
    private inner class Scope(val issuer: JsonObject, val session: JsonObject?, val r: Request) {
        fun user(): JsonObject = session ?: throw Failure(403, "No session")

        /** The signed-in user, who must be the user the call names. */
        fun sameUser(id: Int): JsonObject = user().takeIf { it.int("user_id") == id } ?: throw Failure(403, "Not this user")

        fun page(list: List<JsonElement>): JsonArray {
            val records = r.query["records"]?.toInt() ?: 100
            val from = (r.query["page"]?.toInt() ?: 0) * records
            return JsonArray().apply { list.drop(from).take(records).forEach { add(it) } }
        }

        fun dataRoute(at: String): Answer {
            val p = r.path
            val m = r.method
            val iss = issuer.str("iss")
            return when {
                m == "GET" && at == "publicity" -> ok(page(issuer.list("publicity")))
                m == "GET" && at == "subcategories" -> ok(page(issuer.list("subcategories").filter { it.obj().str("category") == r.query["theme"] }))
                m == "GET" && at == "infos" -> ok(page(issuer.list("infos").filter { it.obj().str("category") == r.query["theme"] }))
                m == "GET" && at == "highlights" -> ok(JsonObject().apply {
                    val theme = r.query["theme"]
                    add("infos", page(issuer.list("infos").filter { it.obj().bool("highlight") && (theme == null || it.obj().str("category") == theme) }))
                    add("calendar", page(issuer.list("calendar").filter { it.obj().bool("highlight") && theme == null }))
                })
                m == "GET" && at == "calendar" -> ok(page(issuer.list("calendar")))
                m == "GET" && at == "interest-points" -> ok(issuer["interestPoints"] ?: JsonArray())
                m == "GET" && at == "images360" -> ok(issuer["images360"] ?: JsonArray())
                m == "GET" && at == "params" -> ok(issuer["params"])
                m == "GET" && at == "child-events" -> ok(state.childEvents(iss))
                m == "GET" && at == "backgrounds" -> ok(state.backgrounds(issuer, r.int("width"), r.int("height")))
                m == "GET" && at == "likes" -> ok(state.likedIds(iss, r.query["kind"]!!, r.int("userId")))
                m == "POST" && at == "likes" -> {
                    val kind = r.body.str("kind")
                    state.item(issuer, kind, r.int("itemId"))
                    state.like(iss, kind, r.int("itemId"), sameUser(r.int("userId")))
                    ok(null)
                }
                p.size == 3 && (p[0] == "infos" || p[0] == "calendar") -> {
                    val item = state.item(issuer, p[0], p[1].toInt())
                    when {
                        m == "GET" && p[2] == "report" -> ok(state.report(iss, p[0], item.int("id")))
                        m == "GET" && p[2] == "comments" -> ok(state.comments(iss, p[0], item.int("id"), session))
                        m == "POST" && p[2] == "comments" -> ok(state.addComment(iss, p[0], item.int("id"), sameUser(r.int("userId")), r.body.str("text")))
                        m == "GET" && p[2] == "ratings" -> ok(state.ratings(iss, p[0], item.int("id")))
                        m == "POST" && p[2] == "ratings" -> ok(state.rate(iss, p[0], item.int("id"), sameUser(r.int("userId")), r.int("rating")))
                        else -> throw Failure(404, "No $at")
                    }
                }
                m == "DELETE" && p.size == 2 && p[0] == "comments" -> ok(state.deleteComment(iss, p[1].toInt(), sameUser(r.int("userId"))))
                m == "POST" && at == "forms" -> ok(state.addForm(iss, r.body, session))
                m == "POST" && at == "devices" -> ok(state.addDevice(iss, r.body.str("token"), session))
                m == "GET" && at == "notifications" -> ok(state.notifications(issuer, r.query["device"].orEmpty()))
                m == "POST" && (at == "notifications/read" || at == "notifications/delivered") ->
                    ok(state.notificationReport(p[1], iss, r.body.str("device"), r.body.getAsJsonArray("ids")))
                m == "POST" && at == "users/login" -> ok(state.login(r.body))
                m == "POST" && at == "users/social" -> ok(state.socialLogin(r.body))
                m == "GET" && at == "users/me" -> ok(state.byHash(r.query["hash"].orEmpty()))
                m == "PUT" && at == "users/me" -> ok(state.updateUser(user(), r.body))
                m == "POST" && at == "users/logout" -> ok(state.logout(user()))
                m == "POST" && at == "users/register" -> ok(state.register(r.body))
                m == "POST" && at == "users/recover-password" -> ok(state.recoverPassword(r.body.str("email")))
                m == "DELETE" && at == "users/me" -> ok(state.deleteUser(sameUser(r.int("userId"))))
                m == "GET" && at == "users" -> ok(state.publicUsers())
                m == "GET" && at == "products" -> ok(page(state.products(r.query)))
                m == "GET" && at == "product-categories" -> ok(page(state.productCategories))
                m == "GET" && at == "orders" -> ok(state.orders(user()))
                m == "GET" && at == "addresses" -> ok(state.addresses(sameUser(r.int("userId"))))
                m == "POST" && at == "addresses" -> ok(state.saveAddress(null, r.body, sameUser(r.body.int("appUserId"))))
                m == "PUT" && p.size == 2 && p[0] == "addresses" -> ok(state.saveAddress(p[1].toInt(), r.body, user()))
                m == "GET" && at == "working-hours" -> ok(JsonArray().apply { state.workingHours.forEach { add(it) } })
                m == "GET" && at == "payments/client-token" -> ok(JsonObject().apply { addProperty("clientToken", UUID.randomUUID().toString()) })
                m == "POST" && at == "files" -> ok(state.upload(r.body.str("filename"), r.body.str("file"), url))
                m == "GET" && at == "feed" -> ok(page(state.feed(iss, null, session)))
                m == "GET" && at == "feed/mine" -> ok(page(state.feed(iss, user(), session)))
                m == "POST" && at == "feed" -> ok(state.addPost(iss, sameUser(r.int("userId")), r.body))
                p.size >= 2 && p[0] == "feed" -> {
                    val post = state.post(iss, p[1].toInt())
                    when {
                        m == "PUT" && p.size == 2 -> ok(state.editPost(post, sameUser(r.int("userId")), r.body))
                        m == "DELETE" && p.size == 2 -> ok(state.deletePost(post, sameUser(r.int("userId"))))
                        m == "POST" && p.getOrNull(2) == "likes" -> ok(state.likePost(post, sameUser(r.int("userId")), true))
                        m == "DELETE" && p.getOrNull(2) == "likes" -> ok(state.likePost(post, sameUser(r.int("userId")), false))
                        m == "GET" && p.getOrNull(2) == "comments" -> ok(page(state.postComments(post)))
                        m == "POST" && p.getOrNull(2) == "comments" -> ok(state.commentPost(post, sameUser(r.int("userId")), r.body.str("message")))
                        else -> throw Failure(404, "No $at")
                    }
                }
                else -> throw Failure(404, "No $at")
            }
        }
    }

    /**
     * The whole state of the back office. Seeded entities are kept as the JSON the app reads; what
     * the app sends is added to the same lists, so tests can read it here.
     */
    class State(seed: JsonObject) {
        val storeLink: String = seed.str("storeLink")
        /** App releases {version, priority}: a token request gets the highest priority of the newer ones. */
        val releases: MutableList<JsonObject> = seed.list("releases").map { it.obj() }.toMutableList()
        val issuers: List<JsonObject> = seed.list("issuers").map { it.obj() }
        val users: MutableList<JsonObject> = seed.list("users").map { it.obj() }.toMutableList()
        val productCategories: List<JsonElement> = seed.list("productCategories")
        val products: List<JsonObject> = seed.list("products").map { it.obj() }
        val orders: List<JsonObject> = seed.list("orders").map { it.obj() }
        val addresses: MutableList<JsonObject> = seed.list("addresses").map { it.obj() }.toMutableList()
        /** The shop's opening hours, seven days from Sunday (WorkingHours) */
        val workingHours: List<JsonElement> = seed.list("workingHours")
        /** {iss, kind: infos|calendar, itemId, user_id} */
        val likes: MutableList<JsonObject> = seed.list("likes").map { it.obj() }.toMutableList()
        /** {commentId, iss, kind, itemId, user_id, text, createdOn, approved} */
        val comments: MutableList<JsonObject> = seed.list("comments").map { it.obj() }.toMutableList()
        /** {iss, kind, itemId, user_id, ratingValue, lastUpdt} */
        val ratings: MutableList<JsonObject> = seed.list("ratings").map { it.obj() }.toMutableList()
        /** {post_id, iss, user_id, text, date, state, photo: [url]} */
        val posts: MutableList<JsonObject> = seed.list("posts").map { it.obj() }.toMutableList()
        /** {post_id, user_id} */
        val postLikes: MutableList<JsonObject> = seed.list("postLikes").map { it.obj() }.toMutableList()
        /** {id, post_id, user_id, text, created} */
        val postComments: MutableList<JsonObject> = seed.list("postComments").map { it.obj() }.toMutableList()
        private val tweetList: List<JsonObject> = seed.list("tweets").map { it.obj() }
        /** channel -> its videos {id, title, thumbnail, date}, newest first */
        private val videoLists: JsonObject = seed.getAsJsonObject("videos")
        /** name -> (content type, bytes): the seeded images and pages, and the uploads. */
        val files: MutableMap<String, Pair<String, ByteArray>> = HashMap()
        /** token -> {iss, expires} */
        val tokens: MutableMap<String, JsonObject> = HashMap()
        /** Questionnaire answers and other forms: {iss, type, content, user_id} */
        val forms: MutableList<JsonObject> = ArrayList()
        /** Notification tokens of devices: {iss, token, user_id} */
        val devices: MutableList<JsonObject> = ArrayList()
        /** {kind: read|delivered, iss, device, notificationId} */
        val notificationReports: MutableList<JsonObject> = ArrayList()
        private val tokenSeconds = seed.int("tokenSeconds")

        init {
            // Sessions are seeded with their local "begin" and "end"; the app reads day, hour and instants.
            val zone = TimeZone.getTimeZone(seed.str("timeZone"))
            val local = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { timeZone = zone }
            issuers.flatMap { it.list("calendar") }.map { it.obj() }.forEach { s ->
                val begin = local.parse(s.str("begin"))
                s.addProperty("startDate", SimpleDateFormat("dd/MM/yyyy").apply { timeZone = zone }.format(begin))
                s.addProperty("startHour", SimpleDateFormat("HH:mm").apply { timeZone = zone }.format(begin))
                s.addProperty("beginTimeInMillis", begin.time)
                s.addProperty("endTimeInMillis", local.parse(s.str("end")).time)
            }
            seed.getAsJsonObject("images").entrySet().forEach { files[it.key] = "image/png" to Base64.getDecoder().decode(it.value.asString) }
            seed.getAsJsonObject("pages").entrySet().forEach { files[it.key] = "text/html" to it.value.asString.toByteArray() }
        }

        fun issueToken(body: JsonObject): JsonObject {
            val issuer = issuers.find { it.str("iss") == body.str("iss") && it.str("kid") == body.str("kid") }
                ?: throw Failure(401, "Unknown issuer or key")
            val token = UUID.randomUUID().toString()
            tokens[token] = JsonObject().apply {
                addProperty("iss", issuer.str("iss"))
                addProperty("expires", System.currentTimeMillis() + tokenSeconds * 1000L)
            }
            val version = body.int("version")
            return JsonObject().apply {
                addProperty("token", token)
                addProperty("expiresIn", tokenSeconds)
                addProperty("updatePriority", releases.filter { it.int("version") > version }.maxOfOrNull { it.int("priority") } ?: 0)
            }
        }

        fun issuerOf(token: String): JsonObject? {
            val t = tokens[token]?.takeIf { it["expires"].asLong > System.currentTimeMillis() } ?: return null
            return issuers.find { it.str("iss") == t.str("iss") }
        }

        fun session(id: String?, guid: String?): JsonObject? =
            users.find { it.int("user_id").toString() == id && guid != null && it.str("guid") == guid }

        fun childEvents(iss: String) = JsonArray().apply {
            issuers.filter { it["parent"]?.asString == iss }.forEach { e ->
                add(JsonObject().apply {
                    addProperty("name", e.str("name"))
                    addProperty("imageUrl", e.str("imageUrl"))
                    addProperty("thumbnailUrl", e.str("thumbnailUrl"))
                    add("auth", JsonObject().apply { addProperty("iss", e.str("iss")); addProperty("kid", e.str("kid")) })
                })
            }
        }

        /** The issuer's backgrounds, the one nearest the screen's size first. */
        fun backgrounds(issuer: JsonObject, width: Int, height: Int) = JsonArray().apply {
            issuer.list("backgrounds").map { it.obj() }
                .sortedBy { Math.abs(it.int("width") - width) + Math.abs(it.int("height") - height) }
                .forEach { b -> add(JsonObject().apply { add("backgroundImage", JsonObject().apply { addProperty("imageUrl", b.str("imageUrl")) }) }) }
        }

        fun item(issuer: JsonObject, kind: String, id: Int): JsonObject =
            issuer.list(if (kind == "infos") "infos" else "calendar").map { it.obj() }.find { it.int("id") == id }
                ?: throw Failure(404, "No $kind item $id")

        private fun on(iss: String, kind: String, itemId: Int) = { o: JsonObject -> o.str("iss") == iss && o.str("kind") == kind && o.int("itemId") == itemId }

        fun likedIds(iss: String, kind: String, userId: Int) = JsonArray().apply {
            likes.filter { it.str("iss") == iss && it.str("kind") == kind && it.int("user_id") == userId }.forEach { add(it.int("itemId")) }
        }

        fun like(iss: String, kind: String, itemId: Int, user: JsonObject) {
            if (likes.none { on(iss, kind, itemId)(it) && it.int("user_id") == user.int("user_id") })
                likes.add(JsonObject().apply {
                    addProperty("iss", iss); addProperty("kind", kind); addProperty("itemId", itemId); addProperty("user_id", user.int("user_id"))
                })
        }

        fun report(iss: String, kind: String, itemId: Int) = JsonObject().apply {
            val marks = ratings.filter(on(iss, kind, itemId)).map { it.int("ratingValue") }
            addProperty("totalComments", comments.filter(on(iss, kind, itemId)).count { it.bool("approved") })
            addProperty("averageRating", if (marks.isEmpty()) 0.0 else marks.average())
            addProperty("totalLikes", likes.count(on(iss, kind, itemId)))
        }

        /** Approved comments, and the signed-in user's own ones still waiting for approval; newest first. */
        fun comments(iss: String, kind: String, itemId: Int, session: JsonObject?) = JsonArray().apply {
            comments.filter(on(iss, kind, itemId))
                .filter { it.bool("approved") || it.int("user_id") == session?.int("user_id") }
                .sortedByDescending { it.int("commentId") }
                .forEach { c ->
                    val author = userById(c.int("user_id"))
                    add(JsonObject().apply {
                        listOf("commentId", "user_id", "text", "createdOn", "approved").forEach { add(it, c[it]) }
                        add("name", author["name"]); add("picture", author["picture"])
                    })
                }
        }

        /** New comments wait for the organisers' approval. */
        fun addComment(iss: String, kind: String, itemId: Int, user: JsonObject, text: String): JsonElement? {
            if (text.isBlank()) throw Failure(400, "Empty comment")
            comments.add(JsonObject().apply {
                addProperty("commentId", (comments.maxOfOrNull { it.int("commentId") } ?: 0) + 1)
                addProperty("iss", iss); addProperty("kind", kind); addProperty("itemId", itemId)
                addProperty("user_id", user.int("user_id")); addProperty("text", text)
                addProperty("createdOn", now()); addProperty("approved", false)
            })
            return null
        }

        fun deleteComment(iss: String, commentId: Int, user: JsonObject): JsonElement? {
            val c = comments.find { it.int("commentId") == commentId && it.str("iss") == iss } ?: throw Failure(404, "No comment $commentId")
            if (c.int("user_id") != user.int("user_id")) throw Failure(403, "Not the author")
            comments.remove(c)
            return null
        }

        fun ratings(iss: String, kind: String, itemId: Int) = JsonArray().apply {
            ratings.filter(on(iss, kind, itemId)).forEach { r ->
                val author = userById(r.int("user_id"))
                add(JsonObject().apply {
                    listOf("user_id", "ratingValue", "lastUpdt").forEach { add(it, r[it]) }
                    add("name", author["name"]); add("picture", author["picture"])
                })
            }
        }

        /** One rating per user and item; 0 clears it. */
        fun rate(iss: String, kind: String, itemId: Int, user: JsonObject, value: Int): JsonElement? {
            if (value !in 0..5) throw Failure(400, "Rating out of range")
            ratings.removeIf { on(iss, kind, itemId)(it) && it.int("user_id") == user.int("user_id") }
            if (value > 0) ratings.add(JsonObject().apply {
                addProperty("iss", iss); addProperty("kind", kind); addProperty("itemId", itemId)
                addProperty("user_id", user.int("user_id")); addProperty("ratingValue", value); addProperty("lastUpdt", now())
            })
            return null
        }

        fun addForm(iss: String, body: JsonObject, session: JsonObject?): JsonElement? {
            forms.add(JsonObject().apply {
                addProperty("iss", iss); add("type", body["type"]); add("content", body["content"]); add("user_id", session?.get("user_id"))
            })
            return null
        }

        fun addDevice(iss: String, token: String, session: JsonObject?): JsonElement? {
            devices.removeIf { it.str("iss") == iss && it.str("token") == token }
            devices.add(JsonObject().apply { addProperty("iss", iss); addProperty("token", token); add("user_id", session?.get("user_id")) })
            return null
        }

        /** The issuer's notifications that this device has not dismissed, newest first. */
        fun notifications(issuer: JsonObject, device: String) = JsonArray().apply {
            val read = notificationReports.filter { it.str("kind") == "read" && it.str("device") == device && it.str("iss") == issuer.str("iss") }
                .map { it.int("notificationId") }
            issuer.list("notifications").map { it.obj() }.filter { it.int("notificationId") !in read }
                .sortedByDescending { it.str("date") }.forEach { add(it) }
        }

        fun notificationReport(kind: String, iss: String, device: String, ids: JsonArray): JsonElement? {
            ids.forEach { id ->
                notificationReports.add(JsonObject().apply {
                    addProperty("kind", kind); addProperty("iss", iss); addProperty("device", device); add("notificationId", id)
                })
            }
            return null
        }

        fun userById(id: Int): JsonObject = users.find { it.int("user_id") == id } ?: throw Failure(404, "No user $id")

        /** The user as the app sees it; own = with the session's guid. */
        private fun shown(u: JsonObject, own: Boolean) = JsonObject().apply {
            listOf("user_id", "name", "email", "phone", "picture").forEach { add(it, u[it]) }
            if (own) add("guid", u["guid"])
        }

        private fun signIn(u: JsonObject, body: JsonObject): JsonObject {
            if (!u.has("guid")) u.addProperty("guid", UUID.randomUUID().toString())
            listOf("deviceToken", "deviceType", "appVersion", "latitude", "longitude").forEach { if (body.has(it)) u.add(it, body[it]) }
            return shown(u, true)
        }

        fun login(body: JsonObject): JsonObject {
            val u = users.find { it.str("email").equals(body.str("email"), true) }
            if (u == null || !u.has("password") || u.str("password") != body.str("password")) throw Failure(401, "Invalid email or password")
            return signIn(u, body)
        }

        /** Google or Facebook: the sign-in service already checked the person; its token must come along. */
        fun socialLogin(body: JsonObject): JsonObject {
            if (body["token"]?.takeIf { !it.isJsonNull }?.asString.isNullOrEmpty()) throw Failure(401, "No sign-in token")
            val email = body.str("email")
            val u = users.find { it.str("email").equals(email, true) } ?: JsonObject().apply {
                addProperty("user_id", users.maxOf { it.int("user_id") } + 1)
                addProperty("email", email); add("name", body["name"]); add("picture", body["picture"])
                addProperty("phone", ""); addProperty("isPublic", false); add("loginType", body["loginType"])
                users.add(this)
            }
            return signIn(u, body)
        }

        /** hash = "1000:<salt>:<PBKDF2-SHA1(userId + guid)>", made by the app from the session it keeps. */
        fun byHash(hash: String): JsonObject {
            val parts = hash.split(":")
            if (parts.size != 3) throw Failure(403, "Bad hash")
            val salt = Base64.getDecoder().decode(parts[1])
            val key = Base64.getDecoder().decode(parts[2])
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val u = users.filter { it.has("guid") }.find {
                val spec = PBEKeySpec((it.int("user_id").toString() + it.str("guid")).toCharArray(), salt, parts[0].toInt(), key.size * 8)
                factory.generateSecret(spec).encoded.contentEquals(key)
            } ?: throw Failure(403, "No session for this hash")
            return shown(u, true)
        }

        fun updateUser(u: JsonObject, body: JsonObject): JsonObject {
            mapOf("Name" to "name", "Email" to "email", "phoneNumber" to "phone", "picture" to "picture", "IS_PUBLIC" to "isPublic", "Employee_ID" to "employeeId")
                .forEach { (from, to) -> if (body.has(from)) u.add(to, body[from]) }
            return shown(u, true)
        }

        fun register(body: JsonObject): JsonObject {
            val email = body.str("email")
            if (users.any { it.str("email").equals(email, true) }) throw Failure(409, "Email already registered")
            return shown(JsonObject().apply {
                addProperty("user_id", users.maxOf { it.int("user_id") } + 1)
                addProperty("email", email); add("name", body["name"]); add("password", body["password"])
                add("picture", body["picture"]); addProperty("phone", ""); addProperty("isPublic", false)
                users.add(this)
            }, false)
        }

        /** {email, date} of each reset asked for a known account */
        val passwordResets: MutableList<JsonObject> = ArrayList()

        fun recoverPassword(email: String): JsonElement? {
            if (users.none { it.str("email").equals(email, true) }) throw Failure(404, "Unknown email")
            passwordResets.add(JsonObject().apply { addProperty("email", email); addProperty("date", now()) })
            return null
        }

        fun deleteUser(u: JsonObject): JsonElement? {
            users.remove(u)
            return null
        }

        /** Ends every session of the user: a new guid is made at the next sign-in. */
        fun logout(u: JsonObject): JsonElement? {
            u.remove("guid")
            return null
        }

        fun publicUsers() = JsonArray().apply { users.filter { it.bool("isPublic") }.forEach { add(shown(it, false)) } }

        fun products(q: Map<String, String>): List<JsonElement> = products.filter { p ->
            (q["categoryId"] == null || p.getAsJsonObject("productCategory").int("id") == q["categoryId"]!!.toInt()) &&
                (q["tag"] == null || p.list("productTags").any { it.obj().str("key") == q["tag"] }) &&
                (q["q"] == null || (p.str("name") + " " + p.str("description")).contains(q["q"]!!, true)) &&
                (q["todays"] == null || p.bool("isTodaysHighlight"))
        }.sortedBy { it.int("orderValue") }

        fun orders(u: JsonObject) = JsonArray().apply { orders.filter { it.int("userId") == u.int("user_id") }.forEach { add(it) } }

        fun addresses(u: JsonObject) = JsonObject().apply {
            add("addresses", JsonArray().apply { addresses.filter { it.int("appUserId") == u.int("user_id") }.forEach { add(it) } })
        }

        /** Adds (id null) or changes an address of the user; a new primary one ends the others' primacy. */
        fun saveAddress(id: Int?, body: JsonObject, u: JsonObject): JsonObject {
            val a = if (id == null) JsonObject().also {
                it.addProperty("id", (addresses.maxOfOrNull { a -> a.int("id") } ?: 0) + 1)
                addresses.add(it)
            } else addresses.find { it.int("id") == id && it.int("appUserId") == u.int("user_id") } ?: throw Failure(404, "No address $id")
            listOf("friendlyName", "streetAddress", "postalCode", "city", "isPrimary").forEach { if (body.has(it)) a.add(it, body[it]) }
            a.addProperty("appUserId", u.int("user_id"))
            a.addProperty("deliveryOutOfRange", !a.str("postalCode").startsWith(deliveryArea))
            if (a.bool("isPrimary")) addresses.filter { it !== a && it.int("appUserId") == u.int("user_id") }.forEach { it.addProperty("isPrimary", false) }
            return a
        }

        /** Postal codes the shop delivers to start with this. */
        private val deliveryArea = seed.str("deliveryArea")

        fun upload(filename: String, base64: String, base: String): JsonObject {
            val bytes = Base64.getMimeDecoder().decode(base64)
            val png = bytes.size > 4 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()
            val name = "upload-${files.size + 1}-${filename.replace(Regex("[^A-Za-z0-9_.-]"), "")}" + if (png) ".png" else ".jpg"
            files[name] = (if (png) "image/png" else "image/jpeg") to bytes
            return JsonObject().apply { addProperty("fileUrl", base + "files/" + name) }
        }

        fun post(iss: String, id: Int): JsonObject = posts.find { it.int("post_id") == id && it.str("iss") == iss } ?: throw Failure(404, "No post $id")

        /** The wall (approved posts of everyone) or one user's own posts in every state; newest first. */
        fun feed(iss: String, owner: JsonObject?, session: JsonObject?): List<JsonElement> =
            posts.filter { it.str("iss") == iss && if (owner == null) it.int("state") == 1 else it.int("user_id") == owner.int("user_id") }
                .sortedByDescending { it.int("post_id") }
                .map { post ->
                    val author = userById(post.int("user_id"))
                    val id = post.int("post_id")
                    JsonObject().apply {
                        listOf("post_id", "user_id", "text", "date", "state").forEach { add(it, post[it]) }
                        add("user_name", author["name"]); add("user_photo", author["picture"])
                        addProperty("likes", postLikes.count { it.int("post_id") == id })
                        addProperty("liked", postLikes.any { it.int("post_id") == id && it.int("user_id") == session?.int("user_id") })
                        add("photo", JsonArray().apply { post.list("photo").forEach { u -> add(JsonObject().apply { add("imageUrl", u) }) } })
                        add("comments", JsonArray().apply { postComments(post).forEach { add(it) } })
                    }
                }

        fun addPost(iss: String, u: JsonObject, body: JsonObject): JsonElement? {
            if (body.str("text").isBlank()) throw Failure(400, "Empty post")
            posts.add(JsonObject().apply {
                addProperty("post_id", (posts.maxOfOrNull { it.int("post_id") } ?: 0) + 1)
                addProperty("iss", iss); addProperty("user_id", u.int("user_id")); add("text", body["text"])
                addProperty("date", now()); addProperty("state", 0)
                add("photo", JsonArray().apply { if (body.has("photo")) add(body["photo"]) })
            })
            return null
        }

        /** An edited post goes back to waiting for approval. */
        fun editPost(post: JsonObject, u: JsonObject, body: JsonObject): JsonElement? {
            if (post.int("user_id") != u.int("user_id")) throw Failure(403, "Not the author")
            if (body.has("text")) post.add("text", body["text"])
            if (body.has("photo")) post.add("photo", JsonArray().apply { add(body["photo"]) })
            post.addProperty("state", 0)
            return null
        }

        fun deletePost(post: JsonObject, u: JsonObject): JsonElement? {
            if (post.int("user_id") != u.int("user_id")) throw Failure(403, "Not the author")
            posts.remove(post)
            postLikes.removeIf { it.int("post_id") == post.int("post_id") }
            postComments.removeIf { it.int("post_id") == post.int("post_id") }
            return null
        }

        fun likePost(post: JsonObject, u: JsonObject, like: Boolean): JsonElement? {
            val id = post.int("post_id")
            postLikes.removeIf { it.int("post_id") == id && it.int("user_id") == u.int("user_id") }
            if (like) postLikes.add(JsonObject().apply { addProperty("post_id", id); addProperty("user_id", u.int("user_id")) })
            return null
        }

        fun postComments(post: JsonObject): List<JsonElement> =
            postComments.filter { it.int("post_id") == post.int("post_id") }.sortedByDescending { it.int("id") }.map { c ->
                val author = userById(c.int("user_id"))
                JsonObject().apply {
                    add("id", c["id"]); add("text", c["text"]); add("created", c["created"])
                    add("user_name", author["name"]); add("user_photo", author["picture"])
                }
            }

        fun commentPost(post: JsonObject, u: JsonObject, text: String): JsonElement? {
            if (text.isBlank()) throw Failure(400, "Empty comment")
            postComments.add(JsonObject().apply {
                addProperty("id", (postComments.maxOfOrNull { it.int("id") } ?: 0) + 1)
                addProperty("post_id", post.int("post_id")); addProperty("user_id", u.int("user_id"))
                addProperty("text", text); addProperty("created", now())
            })
            return null
        }

        fun tweets(screenName: String?, q: String?) = JsonArray().apply {
            tweetList.filter { t ->
                (screenName == null || t.getAsJsonObject("user").str("screen_name").equals(screenName.removePrefix("@"), true)) &&
                    (q == null || t.str("text").contains(q, true))
            }.forEach { add(it) }
        }

        /** One page of a channel's videos; the page token is the index of the page's first video. */
        fun videos(channel: String?, pageToken: String?) = JsonObject().apply {
            val all = videoLists.getAsJsonArray(channel ?: "")?.toList() ?: emptyList()
            val from = pageToken?.toInt() ?: 0
            add("items", JsonArray().apply { all.drop(from).take(VIDEO_PAGE).forEach { add(it) } })
            addProperty("nextPageToken", if (from + VIDEO_PAGE < all.size) (from + VIDEO_PAGE).toString() else null)
        }

        private fun now() = SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date())
    }

    companion object {
        private const val VIDEO_PAGE = 2

        /** The seed: stubs/backoffice/seed.json under the working folder, else seed.json on the class path. */
        private fun readSeed(): String {
            val file = File("stubs/backoffice/seed.json")
            if (file.isFile) return file.readText()
            return BackOfficeServer::class.java.getResourceAsStream("/seed.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: throw IllegalStateException("seed.json not found")
        }

        fun start(port: Int): BackOfficeServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            // An address, not a host name: the app opens only links that Patterns.WEB_URL takes.
            val url = "http://127.0.0.1:${http.address.port}/"
            val server = BackOfficeServer(http, url, State(JsonParser.parseString(readSeed().replace("{base}", url)).asJsonObject))
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: 8089)
            println("Back office replacement at ${server.url}")
        }

        private fun message(text: String?) = JsonObject().apply { addProperty("message", text) }

        private fun ok(body: JsonElement?) = Answer(200, body ?: JsonNull.INSTANCE)
    }
}

private fun JsonElement.obj(): JsonObject = asJsonObject
private fun JsonObject.str(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""
private fun JsonObject.int(name: String): Int = get(name)?.takeIf { !it.isJsonNull }?.asInt ?: 0
private fun JsonObject.bool(name: String): Boolean = get(name)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
private fun JsonObject.list(name: String): List<JsonElement> = getAsJsonArray(name)?.toList() ?: emptyList()
