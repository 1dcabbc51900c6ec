// Stand-in for the Expo modules runtime: the queue an async function runs on.
package expo.modules.kotlin.functions

enum class Queues {
  DEFAULT,
  MAIN
}
