// Stand-in for the Expo modules runtime (not the real expo-modules-core): the ModuleDefinition { }
// builder and the functions it collects. A call settles its promise with the function's value; a
// thrown exception rejects it.
package expo.modules.kotlin.modules

import android.app.Activity
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.Queues

class AsyncFunctionComponent(private val body: (List<Any?>, Promise) -> Unit) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues): AsyncFunctionComponent = apply { this.queue = queue }

  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        body(args, promise)
      } catch (error: Throwable) {
        promise.reject("ERR_FUNCTION_CALL", error.message, error)
      }
    }
    val mainLooper = Looper.getMainLooper()
    // Queues.DEFAULT runs the body on the calling thread, whereas Expo runs async functions off
    // the main thread.
    if (queue == Queues.MAIN && Looper.myLooper() != mainLooper) Handler(mainLooper).post(run) else run.run()
  }
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val activityResultListeners: List<(Activity, OnActivityResultPayload) -> Unit>,
  val destroyListeners: List<() -> Unit>
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = linkedMapOf<String, AsyncFunctionComponent>()
  private val activityResultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  private val destroyListeners = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?): AsyncFunctionComponent =
    register(name) { _, promise -> promise.resolve(body()) }

  @Suppress("UNCHECKED_CAST")
  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R): AsyncFunctionComponent =
    register(name) { args, promise -> promise.resolve(body(args.getOrNull(0) as P0)) }

  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit): AsyncFunctionComponent =
    register(name) { args, promise -> body(args.getOrNull(0) as P0, promise) }

  fun OnActivityResult(listener: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultListeners += listener
  }

  fun OnDestroy(listener: () -> Unit) {
    destroyListeners += listener
  }

  private fun register(name: String, body: (List<Any?>, Promise) -> Unit): AsyncFunctionComponent =
    AsyncFunctionComponent(body).also { functions[name] = it }

  fun build() = ModuleDefinitionData(name, functions, activityResultListeners, destroyListeners)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
