package observers

import remote.AbstractStream

/** Receives a stream's transport events: open, headers and close. */
class StreamListener(val stream: AbstractStream)
