package auth

/** A signed-in user; two users are the same when their uids are. */
data class User(val uid: String?)
