package connectivity

import android.content.Context
import android.net.ConnectivityManager

/** The network monitor: where its NetworkCallback / NetworkReceiver are registered (D17, D18). */
class EmojiMetadataRepo(val connectivityManager: ConnectivityManager, val context: Context)
