/*
 * Runs the download queue inside a foreground service and shows its state in notifications.
 * ACTION_START puts the service in the foreground, starts a collector on repository.active that
 * redraws one progress notification, and launches repository.drain(). When drain returns, finish()
 * removes the foreground notification, posts a separate completion notice built from lastOutcome,
 * and stops the service. ACTION_CANCEL only forwards to repository.cancelAll(). All coroutines run
 * on the main thread in one scope, which onDestroy cancels.
 */
package com.renravo.easyviddownloader.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import com.renravo.easyviddownloader.EasyVidApplication
import com.renravo.easyviddownloader.MainActivity
import com.renravo.easyviddownloader.R
import com.renravo.easyviddownloader.data.download.ActiveDownload
import com.renravo.easyviddownloader.data.download.DownloadPhase
import com.renravo.easyviddownloader.data.download.DownloadRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that hosts downloading and shows download progress. Drains the queue and
 * stops itself when nothing is left.
 */
class DownloadService : Service() {

    /**
     * Main.immediate keeps drainJob, notifierJob and the notification calls on the main thread,
     * the same thread that runs onStartCommand.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var drainJob: Job? = null
    private var notifierJob: Job? = null

    /**
     * Set once the queue has drained and the service is stopping/stopped. Guards [notify] so a
     * progress update that lands after the completion notice is posted can't re-create a stale
     * progress notification that never dismisses.
     */
    @Volatile
    private var finished = false

    /**
     * Looked up on each access. The container's lazy delegate returns the same instance every
     * time.
     */
    private val repository: DownloadRepository
        get() = (application as EasyVidApplication).container.downloadRepository

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The service is not stopped here. The only stopSelf calls are in finish() and the
            // unknown-action branch.
            ACTION_CANCEL -> {
                Log.i(TAG, "cancel action received")
                repository.cancelAll()
            }

            ACTION_START -> {
                // A restarted command in the same process would otherwise inherit a stale `true`
                // and silently suppress every progress update of this run.
                finished = false
                // Clear any lingering "done" notice from a previous run.
                NotificationManagerCompat.from(this).cancel(DONE_NOTIFICATION_ID)
                // startForeground must be called even though we may already be running,
                // because start() uses startForegroundService().
                startInForeground()
                // isActive != true covers both a null job (first run) and a finished one. A second
                // ACTION_START during a run only refreshes the foreground state; it starts no
                // second drain or collector.
                if (drainJob?.isActive != true) {
                    startNotifier()
                    // finish() runs only when drain returns normally. If the scope is cancelled in
                    // onDestroy, or drain throws, finish() is skipped.
                    drainJob = scope.launch {
                        repository.drain()
                        finish()
                    }
                }
            }

            else -> {
                // Unknown or missing action — don't idle.
                stopSelf(startId)
            }
        }
        // START_NOT_STICKY: if the process is killed, the system doesn't recreate the service
        // without a new intent.
        return START_NOT_STICKY
    }

    private fun startInForeground() {
        val notification = buildNotification("Starting...", progress = null, ongoing = true)
        // On Q and later the data-sync foreground type is passed. Older versions get 0.
        ServiceCompat.startForeground(
            this,
            PROGRESS_NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            },
        )
    }

    private fun startNotifier() {
        // The previous collector is cancelled so that only one collector posts progress.
        notifierJob?.cancel()
        notifierJob = scope.launch {
            repository.active.collect { running ->
                if (running.isNotEmpty()) notify(running)
            }
        }
    }

    private fun notify(running: List<ActiveDownload>) {
        // Never re-create the (non-dismissable while ongoing) progress notification after the
        // queue has drained — a late progress update racing the completion notice would
        // otherwise leave a stale progress entry stuck in the shade.
        if (finished) return
        // The download with the highest percent is shown. For example, with two runs at 40% and
        // 75%, top is 75% and extra is 1, giving "75%  title   (+1 more)".
        val top = running.maxByOrNull { it.percent } ?: return
        val extra = running.size - 1
        val more = if (extra > 0) "   (+$extra more)" else ""
        val text = when (top.phase) {
            // Falls back to a generated label when the repository's status line is blank.
            DownloadPhase.PREPARING -> top.line.ifBlank { "Preparing - ${top.title}" }
            DownloadPhase.DOWNLOADING -> buildString {
                append("${top.percent.toInt()}%  ${top.title}")
                // The ETA is left out when it is zero or negative.
                if (top.etaSeconds > 0) append("  -  ETA ${top.etaSeconds}s")
            }

            DownloadPhase.PUBLISHING -> "Saving to Downloads - ${top.title}"
        }
        // toInt truncates, so 62.9% shows as 62. Other phases pass null, which buildNotification
        // turns into an indeterminate bar.
        val progress = if (top.phase == DownloadPhase.DOWNLOADING) top.percent.toInt() else null
        post(PROGRESS_NOTIFICATION_ID, buildNotification(text + more, progress, ongoing = true))
    }

    private fun finish() {
        Log.i(TAG, "queue drained")
        // Set before the collector is cancelled and the done notice is posted, so an update
        // already in flight returns early in notify().
        finished = true
        notifierJob?.cancel()
        // STOP_FOREGROUND_REMOVE removes the progress notification, ID 1001. The done notice uses
        // its own ID, so it stays.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        val outcome = repository.lastOutcome.value ?: "Downloads finished"
        post(DONE_NOTIFICATION_ID, buildNotification(outcome, progress = null, ongoing = false))
        // stopSelf() without a startId stops the service even if later start commands have
        // arrived.
        stopSelf()
    }

    private fun post(id: Int, notification: android.app.Notification) {
        // If the user has turned off notifications, progress and done notices are skipped
        // silently. The startForeground notification does not pass through this check.
        if (!canPostNotifications()) return
        NotificationManagerCompat.from(this).notify(id, notification)
    }

    private fun buildNotification(text: String, progress: Int?, ongoing: Boolean): android.app.Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent())
        // Three cases: a determinate 0–100 bar, an indeterminate bar while ongoing with no
        // percent, and no bar for the finished notice.
        if (progress != null) {
            builder.setProgress(100, progress, false)
        } else if (ongoing) {
            builder.setProgress(0, 0, true)
        } else {
            builder.setProgress(0, 0, false)
        }
        // Only ongoing notifications offer Cancel. The done notice just opens the app.
        if (ongoing) {
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelIntent())
        }
        return builder.build()
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
     */
    private fun contentIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(this, 0, intent, flags)
    }

    private fun cancelIntent(): PendingIntent {
        val intent = Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 1 keeps this PendingIntent separate from the activity intent's code 0.
        return PendingIntent.getService(this, 1, intent, flags)
    }

    private fun canPostNotifications(): Boolean =
        NotificationManagerCompat.from(this).areNotificationsEnabled()

    private fun createChannel() {
        // Creating a channel again with the same ID doesn't duplicate it, so this runs on every
        // onCreate. IMPORTANCE_LOW shows the notification without sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Downloads",
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = "Progress for videos being downloaded" }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // Cancels both drainJob and notifierJob along with the scope.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.renravo.easyviddownloader.action.START"
        const val ACTION_CANCEL = "com.renravo.easyviddownloader.action.CANCEL"
        private const val CHANNEL_ID = "downloads"
        private const val PROGRESS_NOTIFICATION_ID = 1001
        private const val DONE_NOTIFICATION_ID = 1002
        private const val TAG = "EasyVidDownload"

        /** Starts (or ensures) a foreground download run. */
        fun start(context: Context) {
            val intent = Intent(context, DownloadService::class.java).setAction(ACTION_START)
            // startForegroundService requires startForeground to follow soon, which is why
            // ACTION_START always calls startInForeground.
            context.startForegroundService(intent)
        }

        /** Requests cancellation of every download. */
        fun cancel(context: Context) {
            val intent = Intent(context, DownloadService::class.java).setAction(ACTION_CANCEL)
            // A plain startService, because the cancel path never calls startForeground.
            context.startService(intent)
        }
    }
}
