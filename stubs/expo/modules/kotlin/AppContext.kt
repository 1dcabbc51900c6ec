// Stand-in for the Expo modules runtime (not the real expo-modules-core): the host's context that
// registers modules, calls their functions by name and forwards activity results and destroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(val reactContext: Context?, val activityProvider: ActivityProvider?) {
  private val definitions = linkedMapOf<String, ModuleDefinitionData>()

  fun register(module: Module) {
    module.appContext = this
    val definition = module.definition()
    definitions[definition.name] = definition
  }

  fun callFunction(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    val function = definitions[moduleName]?.functions?.get(functionName)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$moduleName.$functionName is not a function", null)
    function.call(args, promise)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    definitions.values.forEach { definition -> definition.activityResultListeners.forEach { it(activity, payload) } }
  }

  fun onDestroy() {
    definitions.values.forEach { definition -> definition.destroyListeners.forEach { it() } }
  }
}
