package activity

/** Holds an [action] that runs once and is then dropped. */
class OneShotAction(var action: Runnable?)
