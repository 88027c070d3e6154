package sending

/** Forces an upload of what [transport] holds; only a `transport.TransportImpl` can be uploaded. */
class ForcedSender(val transport: Any?)
