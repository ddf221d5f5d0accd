// Stand-in for the planner server, which cannot be had here: the four endpoints that WidgetPresenter
// calls, answered from the tasks and inspirations of a JSON data file (task days are offsets from
// today), keeping the done states it is sent, plus the cover images its inspirations name. It
// listens on a free port of 127.0.0.1; requests without a token are refused with 401.
package plannerserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class PlannerServer(dataFile: File = File(DIR, "planner-data.json")) : AutoCloseable {
    class Task(val dayOffset: Int, val id: String, val name: String, val priority: Int, var isDone: Boolean,
               val isClose: Boolean, val isLineThrough: Boolean, val delay: Int)
    class Inspiration(val id: String, val name: String?, val textValue: String?, val color: Int, val note: String?, var cover: String?)
    class Data(val tasks: List<Task>, val inspirations: List<Inspiration>)

    private val gson = Gson()
    private val format = SimpleDateFormat("yyyy.MM.dd")
    val data: Data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, """{"message":"${e.message}"}""")
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun dateOf(task: Task): String = format.format(dayFromToday(task.dayOffset))

    private fun dayFromToday(offset: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/cover/")) {
            val file = File(DIR, "covers/" + path.removePrefix("/cover/"))
            return if (file.isFile) reply(exchange, 200, file.readBytes(), "image/png") else reply(exchange, 404, "{}")
        }
        if (exchange.requestHeaders.getFirst("token").isNullOrBlank()) return reply(exchange, 401, """{"message":"not logged in"}""")
        if (exchange.requestHeaders.getFirst("Cookie") == null) exchange.responseHeaders.add("Set-Cookie", "SESSION=${System.nanoTime()}; Path=/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when (exchange.requestMethod + " " + path) {
            "PUT /task/api/android/v3/todo/todoQuery/filterList" -> {
                val query = gson.fromJson(body, JsonObject::class.java)
                val range = query["startDate"].asString..query["endDate"].asString
                reply(exchange, 200, gson.toJson(data.tasks.filter { dateOf(it) in range }))
            }
            "GET /task/api/android/v3/todo/todoQuery" -> {
                val params = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                val end = params.getValue("endDate")
                val days = generateSequence(format.parse(params.getValue("startDate"))) { Calendar.getInstance().apply { time = it; add(Calendar.DATE, 1) }.time }
                    .map { format.format(it) }.takeWhile { it <= end }
                reply(exchange, 200, gson.toJson(days.map { day -> mapOf("date" to day, "data" to data.tasks.any { dateOf(it) == day }) }.toList()))
            }
            "PUT /task/api/android/v3/task" -> {
                val change = gson.fromJson(body, JsonObject::class.java)
                val task = data.tasks.find { it.id == change["id"]?.asString }
                when {
                    task == null -> reply(exchange, 404, """{"message":"no such task"}""")
                    task.isClose -> reply(exchange, 409, """{"message":"task is closed"}""")
                    else -> {
                        task.isDone = change["isDone"].asBoolean
                        reply(exchange, 200, """{"success":true}""")
                    }
                }
            }
            "GET /task//v1/inspiration/list" ->
                reply(exchange, 200, gson.toJson(data.inspirations.map { i -> i.cover?.let { Inspiration(i.id, i.name, i.textValue, i.color, i.note, "$address/cover/$it") } ?: i }))
            else -> reply(exchange, 404, """{"message":"no such endpoint"}""")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) = reply(exchange, code, body.toByteArray(), "application/json; charset=utf-8")

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        val DIR = File("stubs/server/plannerserver")
    }
}
