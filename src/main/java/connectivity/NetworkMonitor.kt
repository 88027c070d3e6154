package connectivity

import android.content.Context
import android.net.ConnectivityManager

/** The network monitor: where its NetworkCallback / NetworkReceiver are registered. */
class NetworkMonitor(val connectivityManager: ConnectivityManager, val context: Context)
