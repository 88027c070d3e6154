// Stand-in for the Firestore instance (served only as an Android archive): its context, database id and persistence key.
package com.google.firebase.firestore

import android.content.Context

class FirebaseFirestore(val context: Context, val databaseId: String, val persistenceKey: String)
