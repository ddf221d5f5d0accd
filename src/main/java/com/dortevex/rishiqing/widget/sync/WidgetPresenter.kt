/*
 * Fetches and updates the widget's task data over HTTP, blocking the calling thread on each
 * request. Every method builds its URL from FlutterPreference.baseUrl and sends it through the
 * shared HttpClient.client. The three query methods parse a status-200 JSON body with Gson into a
 * list, and return an empty list for any other status. The done-status update returns nothing and
 * shows a toast when the status is not 200. Because execute() is synchronous, callers should not
 * invoke these methods on the Android main thread.
 */
package com.dortevex.rishiqing.widget.sync

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.dortevex.rishiqing.FlutterPreference
import com.dortevex.rishiqing.utils.httpclient.HttpClient
import com.dortevex.rishiqing.widget.data.DateHasTask
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.ymd2Date
import com.dortevex.rishiqing.widget.weekDays
import com.dortevex.rishiqing.widget.toYMDDot
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object WidgetPresenter {
    fun getScheduleByDate(date: String): List<TaskModel> {
        val url: String = FlutterPreference.baseUrl+"/task/api/android/v3/todo/todoQuery/filterList"
        val map = mapOf(
                "startDate" to date,
                "endDate" to date,
                "sort" to "customSort"
        )
        val json =
                GsonUtils.toJson(map)
        val body = json.toRequestBody(
                "application/json; charset=utf-8".toMediaTypeOrNull())
        // The filter query goes as a PUT with a JSON body whose start and end dates are equal, so
        // only tasks for that single day come back, ordered by the server-side "customSort" key.
        val request = Request.Builder().url(url).put(body).build()
        val response = HttpClient.client.newCall(request).execute()
            if (response.code == 200) {
                // string() consumes the body and closes the response, which is why only the
                // non-200 branch closes it explicitly.
                val string = response.body?.string()
                return GsonUtils.fromJson<Array<TaskModel>>(
                        string,
                        Array<TaskModel>::class.java).toList()
            } else {
                response.close()
                return mutableListOf()
            }
    }

    fun getTaskDateList(selectedDate: String): List<DateHasTask> {
        // Query the whole week containing the selected date
        val weekDate = selectedDate.ymd2Date().weekDays()
        // Only the first and last elements of weekDays() bound the range, so the query spans the
        // whole week around the selected date.
        val url: String = FlutterPreference.baseUrl + "/task/api/android/v3/todo/todoQuery?startDate=" + weekDate.first().toYMDDot() + "&endDate=" + weekDate.last().toYMDDot()
        val request = Request.Builder().url(url).get().build()
        val response = HttpClient.client.newCall(request).execute()
            if (response.code == 200) {
                val string =
                        response.body?.string()
                return GsonUtils.fromJson<Array<DateHasTask>>(
                        string,
                        Array<DateHasTask>::class.java).toList()
            } else {
                response.close()
                return mutableListOf()
            }
    }

    /**
     * The update is a PUT of id, isDone and taskDate as JSON, marking the task done or undone for
     * that date.
     */
    fun changeDoneStatus(id: String?, isDone: Boolean, taskDate: String){
        val url: String = FlutterPreference.baseUrl + "/task/api/android/v3/task"
        val map = mapOf(
                "id" to id,
                "isDone" to isDone,
                "taskDate" to taskDate
        )
        val json =
                GsonUtils.toJson(map)
        val body = json.toRequestBody(
                "application/json; charset=utf-8".toMediaTypeOrNull())
        val request = Request.Builder().url(url).put(body).build()
        val response = HttpClient.client.newCall(request).execute()
        // A failure only shows the response message as a short toast; the caller gets no result
        // and cannot tell success from failure.
        if (response.code != 200) {
                ToastUtils.showShort(response.message)
            }
        // The body is never read here, so the response is closed on both outcomes.
        response.close()
    }

    fun getInspirationList(): List<InspirationEntity> {
        val url: String = FlutterPreference.baseUrl + "/task//v1/inspiration/list"
        val request = Request.Builder().url(url).get().build()
        val response = HttpClient.client.newCall(request).execute()
        // Parsing works like the other queries, turning a status-200 JSON array into a list of
        // InspirationEntity objects.
        if (response.code == 200) {
                val string =
                        response.body?.string()
                return GsonUtils.fromJson<Array<InspirationEntity>>(
                        string,
                        Array<InspirationEntity>::class.java
                ).toList()
            } else {
                response.close()
                return mutableListOf()
            }
    }

}
