package controllers

import runners.SerialRunner

/** Hands its [work] to its serial [runner]. */
class WorkController(val runner: SerialRunner, val work: Runnable)
