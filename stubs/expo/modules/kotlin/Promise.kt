// Stand-in for the Expo modules runtime (not the real expo-modules-core): the promise a JS call waits on.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
