/*
 * Runs widget refresh work as scheduled jobs. onStartJob reads a widget id and a WidgetType from
 * the job's transient extras and, on a new thread, sends schedule jobs to handleSchedule and
 * inspiration jobs to handleInspiration before calling jobFinished. Inspiration covers are loaded
 * through Glide into BitmapCache, and the adapter refresh is queued on a single-thread executor so
 * that a burst of loads ends in one delayed update. Schedule jobs may toggle a task's done state
 * through WidgetPresenter, then reload that day's tasks and indicator into the view held by
 * RemoteViewStore.
 */
package com.dortevex.rishiqing.widget.schedule

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.graphics.drawable.toBitmap
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.dortevex.rishiqing.widget.BitmapCache
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.GlideUtils
import com.dortevex.rishiqing.widget.WidgetType
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.dip
import com.dortevex.rishiqing.widget.manager.RemoteViewStore
import com.dortevex.rishiqing.widget.sync.WidgetPresenter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

/**
 * a JobService to handle widget action  <---> schedule
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class SimpleWidgetJobService : JobService() {
    /**
     * Time the last list or flex cover was cached. Job threads write it and the debounce loop on
     * the executor reads it, so it is volatile.
     */
    @Volatile
    private var time = 0L
    /**
     * Pending list-image refresh. A new one is made only after the previous has finished, so loads
     * in between only move time forward.
     */
    private var doingTask: FutureTask<Unit>? = null
    /**
     * Pending flex-image refresh, cancelled and rebuilt on later flex loads.
     */
    var task: FutureTask<Unit>? = null
    /**
     * A single thread, so queued refreshes run one after another, never at the same time.
     */
    private val singleExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    override fun onStartJob(parameters: JobParameters?): Boolean {
        Log.d("Android", "onStartJob: $parameters")
        val extra = parameters?.transientExtras
        // This is 0 when the id key is missing and null when there are no extras. The handlers
        // only stop on null.
        val widgetId = extra?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        // A job without "widget_type" (schedule() sets no extras) gets null and the else branch.
        val type =  extra?.getSerializable(Constant.KEY_WIDGET_TYPE) as? WidgetType
        // The work blocks on the network and on Glide, so it runs on the job thread; returning
        // true tells the scheduler that it goes on until jobFinished.
        Thread {
        when (type) {
            WidgetType.SCHEDULE -> {
                // handleSchedule is marked for API 33, so on older systems a schedule job only
                // finishes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    handleSchedule(extra, widgetId)
                }
            }
            WidgetType.INSPIRATION -> {
                handleInspiration(extra, widgetId)
            }
            else -> {}
        }
        // False asks for no retry. This runs after every handler path, including early returns.
        jobFinished(parameters, false)
        }.start()
        return true
    }

    /**
     * The job only refreshes what is shown, so a stopped one is not run again.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    /**
     *访问网络拉取数据（耗时），结合BitmapCache控制更新频率
     * 在调度线程处理
     */
    private fun handleInspiration(extra: Bundle?, id: Int?) {
        if (id == null) return
        val inspiration = extra?.getSerializable(Constant.KEY_INSPIRATION)
        val isFlex = extra?.getBoolean(Constant.KEY_IMAGE_FLEX,false)
        // A cover entity means one image to load. Without one, the whole list is fetched again.
        if (inspiration is InspirationEntity) {
            if (isFlex == true) loadFlexImage(inspiration, id) else loadBitmap(inspiration,id)
        } else {
            updateInspirationList(id)
        }
    }

    private fun loadFlexImage(inspiration: InspirationEntity, id: Int) {
        // get() blocks this thread until Glide delivers the rounded image, sized to 134 dp.
        val drawable = Glide.with(applicationContext).load(inspiration.cover)
                .override(dip(134))
                .apply(GlideUtils.getRoundOptions())
                .submit().get()
        // cover must be non-null here; it also serves as the cache key.
        BitmapCache.putFlex(inspiration.cover!!, drawable.toBitmap())
        time = System.currentTimeMillis()
        // a pending update is cancelled and replaced by a fresh delayed one
        if (task == null || task!!.isDone || !task!!.isCancelled) {
            task?.cancel(true)
            task = FutureTask<Unit>{
                updateRemoteViewDelay(id)
            }
        }
        singleExecutor.submit(task)
    }

    private fun updateRemoteViewDelay(id: Int) {
        // The fixed 2.5 s wait lets more covers reach BitmapCache before the adapter redraws. It
        // also holds the only executor thread for that time.
        Thread.sleep(2500)
        RemoteViewStore.getInspirationView(id)?.updateAdapter()
    }

    private fun loadBitmap(inspiration: InspirationEntity,id: Int) {
        val drawable = Glide.with(applicationContext).load(inspiration.cover)
                .apply(GlideUtils.getRoundOptions())
                .override(dip(44))
                .submit()
                .get()
        BitmapCache.putList(inspiration.cover!!, drawable.toBitmap())
        time = System.currentTimeMillis()
        if (doingTask == null || doingTask!!.isDone) {
            doingTask = FutureTask<Unit> {
                // wait until no new image has arrived for 2.5 seconds
                while (System.currentTimeMillis() - time < 2500) {
                    // If the last image arrived 1000 ms ago, this sleeps 1500 ms and checks again.
                    // If the last image arrived 30 ms ago, the elapsed time is raised to 100, so
                    // it sleeps 2400 ms.
                    Thread.sleep(2500 - (System.currentTimeMillis() - time).coerceAtLeast(100))
                }
                RemoteViewStore.getInspirationView(id)?.updateAdapter()
            }
            singleExecutor.submit(doingTask)
        }
    }

    private fun updateInspirationList(id: Int) {
        // refreshAnim(true) and refreshAnim(false) surround the blocking list fetch, so the widget
        // shows loading while it runs.
        val view = RemoteViewStore.getInspirationView(id)
        view?.refreshAnim(true)
        val inspiration = WidgetPresenter.getInspirationList()
        view?.dealFetchedData(inspiration)
        view?.refreshAnim(false)
    }

    /**
     * Job被调度，用于处理需要访问网络✅完成任务的请求
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun handleSchedule(extra: Bundle?, id: Int?) {
        val date = extra?.getString(Constant.APP_WIDGET_DATE)
        val schedule = extra?.getSerializable(Constant.DATA_SCHEDULE)
        
        if (schedule is TaskModel && id != null) {
            
            // A closed task shows a toast and returns, which skips the reload below.
            if (schedule.isClose) {
                ToastUtils.showShort("该任务已关闭，无法完成")
                return  //取消事件
            }
            // Toggles the task, so done becomes undone and undone becomes done. A date must be
            // present.
            WidgetPresenter.changeDoneStatus(schedule.id, !schedule.isDone, date!!)
        }
        
        // Also runs without a TaskModel, so a job that carries only an id and a date just reloads
        // that day.
        if (id != null && date != null) {
            // initialize
            val view = RemoteViewStore.getRemoteViewById(id)
            view?.refreshAnim(true)
            val tasksOnDay = WidgetPresenter.getScheduleByDate(date)
            view?.dealFetchedData(tasksOnDay)
            val taskDate = WidgetPresenter.getTaskDateList(date)
            view?.refreshAnim(false)
            // The indicator is filled after the animation stops, using the day list fetched above.
            view?.dealFetchedIndicator(date, taskDate)
        }
    }

    companion object {

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            val componentName = ComponentName(context, SimpleWidgetJobService::class.java)
            // The fixed id 1 means a new schedule call replaces any pending job with that id. No
            // extras are set, so onStartJob finds no type and only finishes.
            val jobInfo = JobInfo.Builder(1, componentName).apply {
                // The job starts at least one second after scheduling, and only with a network
                // connection.
                setMinimumLatency(1000)
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                setRequiresCharging(false)
            }.build()
            scheduler.schedule(jobInfo)
        }
    }
}
