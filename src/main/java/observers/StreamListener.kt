package observers

import remote.AbstractStream

/** Receives a stream's transport events (open X14, headers D15, close D16). */
class StreamListener(val stream: AbstractStream)
