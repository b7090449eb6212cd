/*
 * Stand-in for Flutter's LifecycleChannel: no Dart runs here to hear the lifecycle state.
 */
package io.flutter.embedding.engine.systemchannels

class LifecycleChannel {
    fun appIsResumed() {}
}
