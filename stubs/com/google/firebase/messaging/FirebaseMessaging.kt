// Stand-in for Firebase Messaging (served only as an Android archive): it counts topic syncs.
package com.google.firebase.messaging

class FirebaseMessaging {
    var syncs = 0

    /** Syncs the subscribed topics. */
    fun k() {
        syncs++
    }
}
