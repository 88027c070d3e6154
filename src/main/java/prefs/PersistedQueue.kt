package prefs

import android.content.SharedPreferences
import java.util.ArrayDeque

/** A queue of [items] stored in [preferences] under [key], each followed by [separator]. */
class PersistedQueue(
    val items: ArrayDeque<String?>,
    val preferences: SharedPreferences,
    val key: String,
    val separator: String
)
