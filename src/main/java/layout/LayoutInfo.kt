package layout

/** The display features of an activity's window; empty when the activity can't be tracked. */
class LayoutInfo(val displayFeatures: List<*>)
