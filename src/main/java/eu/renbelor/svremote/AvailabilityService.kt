/*
 * Runs a foreground service that, on the start action, posts an ongoing low-importance
 * notification, stores the available mark, broadcasts it, and then opens a presence socket. It
 * reads from that socket on a main-thread scope until the read fails. If opening or reading fails,
 * endAvailability runs and the service stops itself. onDestroy cancels the scope and runs the same
 * teardown, so the stored mark goes back to false on both paths. presenceJob stops a repeated
 * start from opening a second socket, and presence lets the teardown close the open one.
 */
package eu.renbelor.svremote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps the device available for support: a foreground notification, the stored mark that
 * MainActivity reads, and the presence socket that makes the control plane count the device online.
 */
class AvailabilityService : Service() {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope. Dispatchers.Main means the
     * catch block and onDestroy both touch presence and presenceJob on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var presenceJob: Job? = null
    private var presence: JsonSocket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other intent, including a null one, is ignored. START_NOT_STICKY on every path means
        // the system does not recreate the service after killing it.
        if (intent?.action != ACTION_START) return START_NOT_STICKY
        // Foreground is entered and the mark is stored before the socket is opened, so the
        // notification and the mark exist while the connection is still being made.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        setAvailable(this, true)
        // A repeated start while the read loop is still running keeps the existing job, so a
        // second start never adds a second presence socket.
        if (presenceJob?.isActive != true) {
            presenceJob = scope.launch {
                try {
                    val socket = SvRemoteApi(DeviceIdentityStore(this@AvailabilityService)).openPresence()
                    presence = socket
                    // The device stays present until the socket closes or fails.
                    while (true) socket.receive()
                } catch (exception: CancellationException) {
                    // Cancellation comes from onDestroy and is rethrown, so it is not handled as a
                    // socket failure and does not call stopSelf.
                    throw exception
                } catch (exception: Throwable) {
                    // Any other error, including a failure to open the socket, clears the socket,
                    // the notification and the mark before the service stops itself.
                    endAvailability()
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The job rethrows the cancellation this causes, so on this path the teardown below runs
        // once, here.
        scope.cancel()
        endAvailability()
        super.onDestroy()
    }

    private fun endAvailability() {
        presence?.close()
        presence = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        setAvailable(this, false)
    }

    private fun notification(): Notification {
        // Calling createNotificationChannel with an id that already exists does not add a second
        // channel, so this runs safely on every start.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Availability for support", NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sv_remote)
            .setContentTitle("Available for support")
            .setContentText("This device is available for remote support")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "eu.renbelor.svremote.action.AVAILABILITY_START"
        const val ACTION_STATE_CHANGED = "eu.renbelor.svremote.action.AVAILABILITY_STATE_CHANGED"
        const val EXTRA_ACTIVE = "availability_active"
        private const val CHANNEL_ID = "availability"
        private const val NOTIFICATION_ID = 1
        private const val PREFERENCES_NAME = "sv_remote_availability"
        private const val KEY_AVAILABLE = "available"

        fun isMarkedAvailable(context: Context): Boolean =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AVAILABLE, false)

        // Stores the mark, then tells this app's receivers.
        private fun setAvailable(context: Context, active: Boolean) {
            // commit writes synchronously, so isMarkedAvailable already returns the new value when
            // receivers handle the broadcast sent next.
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AVAILABLE, active).commit()
            // setPackage keeps the broadcast inside this app, and EXTRA_ACTIVE repeats the value
            // that was just stored.
            context.sendBroadcast(Intent(ACTION_STATE_CHANGED).setPackage(context.packageName).putExtra(EXTRA_ACTIVE, active))
        }
    }
}
