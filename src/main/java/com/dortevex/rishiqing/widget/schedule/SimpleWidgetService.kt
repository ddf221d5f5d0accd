/*
 * Runs as a foreground service that refreshes home-screen widgets from intents, routing each one
 * by widget type to schedule handling or inspiration handling. Network fetches and blocking Glide
 * loads run on their own threads, then push results into view holders looked up in
 * RemoteViewStore. Decoded covers go into BitmapCache, and adapter redraws go through a
 * single-thread executor and wait about 2.5 s after the latest load, so a burst of images ends in
 * one redraw. The notification raised in onCreate is dropped three seconds after each fetch
 * finishes.
 */
package com.dortevex.rishiqing.widget.schedule

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.BitmapCache
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.GlideUtils
import com.dortevex.rishiqing.widget.WidgetType
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.dip
import com.dortevex.rishiqing.widget.manager.RemoteViewStore
import com.dortevex.rishiqing.widget.sync.WidgetPresenter
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

class SimpleWidgetService : JobIntentService() {

    /**
     * Pending list-cover redraw. A new one is made only after the previous one has finished, so
     * loads that arrive meanwhile just lengthen its wait by moving time.
     */
    private var doingTask: FutureTask<Unit>? = null
    /**
     * Pending flex-cover redraw. Each new flex load cancels it, which interrupts its sleep, and
     * replaces it.
     */
    var task: FutureTask<Unit>? = null

    /**
     * Runs the redraw tasks one at a time, in submission order.
     */
    private val singleExecutor by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Time of the latest cover load. Loader threads write it and the executor thread reads it,
     * hence volatile.
     */
    @Volatile
    private var time = 0L

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel("channelId", "插件服务", NotificationManager.IMPORTANCE_HIGH)
            (getSystemService(NotificationManager::class.java))
                .createNotificationChannel(channel)
        }
        val notification: Notification = NotificationCompat.Builder(this, "channelId")
            .setContentTitle("插件服务")
            .setContentText("正在更新插件")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
        // This runs on every create, so the service is in the foreground before any work starts.
        // The notification stays until closeNotification removes it.
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent throws here. The work is handled here alone: before O, super would queue
        // it to be handled a second time.
        onHandleWork(intent!!)
        return START_NOT_STICKY
    }

    override fun onHandleWork(intent: Intent) {
        Log.d("SimpleWidgetService", "onHandleWork: " + intent.extras)
        // A missing id becomes 0, so the handlers never receive null.
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        val type = intent.getSerializableExtra(Constant.KEY_WIDGET_TYPE)
        // Any other type, or a missing one, does nothing.
        if (type == WidgetType.SCHEDULE) {
            handleSchedule(intent, id)
        } else if (type == WidgetType.INSPIRATION) {
            handleInspiration(intent, id)
        }
    }

    private fun closeNotification() {
        Thread {
            // Keeps the notification up briefly after a fetch. It is skipped once isStopped
            // reports true.
            Thread.sleep(3000)
            if (!isStopped) {
                stopForeground(true)
            }
        }.start()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        BitmapCache.onLowMemory()
    }

    private fun handleInspiration(intent: Intent?, id: Int?) {
        if (id == null) return

        // Without an entity, the whole inspiration list is refetched instead of one cover.
        val inspirationEntity = intent?.getSerializableExtra(Constant.KEY_INSPIRATION) as? InspirationEntity
        val isFlex = intent?.getBooleanExtra(Constant.KEY_IMAGE_FLEX, false)

        if (inspirationEntity != null) {
            // Glide's blocking get() refuses the main thread, where onStartCommand runs.
            Thread {
            if (isFlex == true) {
                loadFlexImage(inspirationEntity, id)
            } else {
                loadBitmap(inspirationEntity, id)
            }
            }.start()
        } else {
            updateInspirationList(id)
        }
    }

    private fun loadFlexImage(inspiration: InspirationEntity, id: Int) {
        val bitmap = Glide.with(applicationContext)
            .load(inspiration.cover)
            .override(this@SimpleWidgetService.dip(130 + 4))
            .apply(GlideUtils.getRoundOptions())
            .submit()
            .get().toBitmap()
        // Keyed by cover. A null cover throws here, after Glide has returned.
        BitmapCache.putFlex(inspiration.cover!!, bitmap)

        time = System.currentTimeMillis()
        // Debounce. An unfinished task is cancelled, which interrupts its 2.5 s sleep so its
        // update never runs, and a new task replaces it. Only the last load in a burst redraws,
        // 2.5 s after that load.
        if (task != null && task?.isDone != true) {
            if (task?.isCancelled != true) {
                task?.cancel(true)
                task = FutureTask { updateRemoteViewDelay(id) }
            }
            singleExecutor.submit(task)
        } else {
            task = FutureTask { updateRemoteViewDelay(id) }
            singleExecutor.submit(task)
        }
    }

    private fun updateRemoteViewDelay(id: Int) {
        // A cancel interrupts this sleep, ending the task with InterruptedException before the
        // update.
        Thread.sleep(2500)
        RemoteViewStore.getInspirationView(id)?.updateAdapter()
    }

    private fun loadBitmap(inspiration: InspirationEntity, id: Int) {
        val bitmap = Glide.with(applicationContext)
            .load(inspiration.cover)
            .apply(GlideUtils.getRoundOptions())
            .override(this@SimpleWidgetService.dip(42 + 2))
            .submit()
            .get().toBitmap()
        BitmapCache.putList(inspiration.cover!!, bitmap)

        time = System.currentTimeMillis()

        // Only one waiting task exists at a time. Later loads only move time forward.
        if (doingTask == null || doingTask?.isDone == true) {
            doingTask = FutureTask {
                //必须绘制上个图片，直至sleep完毕以加载更多的图片缓存，随后绘制最后一张图片
                val duration = 2500
                // Trace: the task starts 0 ms after a load, the elapsed 0 is raised to 100 and it
                // sleeps 2400. Waking at 2400, it sleeps 100 more and redraws at 2500. A second
                // load at 1000 moves the redraw to 3500.
                while (System.currentTimeMillis() - time < duration) {
                    Thread.sleep(
                        duration - (System.currentTimeMillis() - time).coerceAtLeast(100)
                    )
                }
                RemoteViewStore.getInspirationView(id)?.updateAdapter()
            }
            singleExecutor.submit(doingTask)
        }
    }

    private fun updateInspirationList(id: Int) {
        val remoteViewById = RemoteViewStore.getInspirationView(id)
        // The worker thread turns the spinner off again once the fetched list is applied.
        remoteViewById?.refreshAnim(true)
        Thread {
            println("This is a new thread")
            val fetchedData = WidgetPresenter.getInspirationList()
            remoteViewById?.dealFetchedData(fetchedData)
            remoteViewById?.refreshAnim(false)
            closeNotification()
        }.start()
    }

    private fun handleSchedule(intent: Intent?, id: Int?) {
        val appWidgetDate = intent?.getStringExtra(Constant.APP_WIDGET_DATE)
        val model = intent?.getSerializableExtra(Constant.DATA_SCHEDULE) as? TaskModel
        var toggle: Thread? = null

        // A toggle needs both the id and the task model. A closed task stops here, with no refresh
        // either.
        if (id != null && model != null) {
            if (model.isClose) {
                ToastUtils.showShort("该任务已关闭，无法完成")
                return
            }
            // Off the main thread; the refetch below waits for it, so it shows the new state.
            toggle = Thread {
                // appWidgetDate!! throws in this thread if the date extra is missing. The refresh
                // below is then skipped as well.
                WidgetPresenter.changeDoneStatus(model.id, !model.isDone, appWidgetDate!!)
                closeNotification()
            }.apply { start() }
        }

        // This also runs without a model, so an intent carrying only an id and a date just reloads
        // that day.
        if (id != null && appWidgetDate != null) {
            val remoteViewById = RemoteViewStore.getRemoteViewById(id)
            remoteViewById?.refreshAnim(true)
            Thread {
                println("This is a new thread")
                toggle?.join()
                val fetchedData = WidgetPresenter.getScheduleByDate(appWidgetDate)
                remoteViewById?.dealFetchedData(fetchedData)
                // Also reloads the per-date indicator list for the same date.
                val fetchedIndicator = WidgetPresenter.getTaskDateList(appWidgetDate)
                remoteViewById?.dealFetchedIndicator(appWidgetDate, fetchedIndicator)
                remoteViewById?.refreshAnim(false)
                closeNotification()
            }.start()
        }
    }
}
