/*
 * Holds one FlutterEngine reference so other code can reach it.
 */
package embedding

import io.flutter.embedding.engine.FlutterEngine

class EngineHolder(val engine: FlutterEngine)
