// Stand-in for the Expo modules runtime (not the real expo-modules-core): the base of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
