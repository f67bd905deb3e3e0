// Stand-in for Expo's module host (expo-modules-core): the queue a function body runs on.
package expo.modules.kotlin.functions

enum class Queues {
    MAIN,
    DEFAULT,
}
