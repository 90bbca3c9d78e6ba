/*
 * Runs keyed repeating tasks and tracked IO jobs as children of one main-thread coroutine scope.
 * startTimer replaces any job under the same key. stopTimer and stopAllTimers cancel jobs and
 * forget them, and launchInIO records each IO job until it completes. clear cancels the scope
 * itself, so it must be the last call, and anything launched afterwards starts already cancelled.
 */
package cn.rongcloud.rce.kit.ui.me

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Kotlin协程定时器管理类
 * 用于管理定时任务，支持自动清理
 */
class CoroutineTimers {
    private val scope = MainScope() // 主线程协程作用域，确保UI更新安全
    /**
     * Holds at most one job per key. A job that ends on its own, for example because its action
     * threw, stays here until its key is stopped or replaced.
     */
    private val timers = mutableMapOf<String, Job>()
    private val ioJobs = mutableListOf<Job>() // 存储IO任务

    /**
     * 启动定时器
     * @param key 定时器的键值，用于标识和管理定时器
     * @param interval 间隔时间，单位毫秒
     * @param action 定时执行的任务
     */
    fun startTimer(key: String, interval: Long, action: () -> Unit) {
        // 停止之前相同key的定时器
        timers[key]?.cancel()

        // 创建新的定时器
        val job = scope.launch {
            while (isActive) {
                // The wait comes before the action, so with an interval of 1000 the first call
                // runs about one second after start, not immediately. The action runs on the main
                // thread.
                delay(interval)
                action()
            }
        }
        timers[key] = job
    }

    /**
     * 停止指定key的定时器
     * @param key 定时器的键值
     */
    fun stopTimer(key: String) {
        timers[key]?.cancel()
        timers.remove(key)
    }

    /**
     * 停止所有定时器
     */
    fun stopAllTimers() {
        timers.values.forEach { it.cancel() }
        timers.clear()

        // 停止所有IO任务
        ioJobs.forEach { it.cancel() }
        ioJobs.clear()
    }

    /**
     * 在IO线程执行任务
     * @param block IO任务块
     */
    fun launchInIO(block: suspend CoroutineScope.() -> Unit): Job {
        val job = scope.launch(Dispatchers.IO, block = block)
        ioJobs.add(job)
        // Completion can fire on whichever thread finished the job, so the removal is posted back
        // onto the main scope instead of touching the list there.
        job.invokeOnCompletion { scope.launch { ioJobs.remove(job) } }
        return job
    }

    /**
     * 清理所有定时器
     * 在组件销毁时调用
     */
    fun clear() {
        stopAllTimers()
        scope.cancel()
    }

    /**
     * 检查指定key的定时器是否在运行
     * @param key 定时器的键值
     * @return 是否在运行
     */
    fun isTimerRunning(key: String): Boolean {
        // Returns false both for a key that was never started and for a job that was cancelled or
        // finished.
        return timers[key]?.isActive == true
    }

    /**
     * 获取所有正在运行的定时器key列表
     * @return 正在运行的定时器key列表
     */
    fun getRunningTimers(): List<String> {
        return timers.filter { it.value.isActive }.keys.toList()
    }
}
