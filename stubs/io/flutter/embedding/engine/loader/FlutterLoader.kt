/*
 * Stand-in for Flutter's FlutterLoader: a Flutter build keeps the Dart bundle and the app's assets
 * under flutter_assets/ among the APK's assets.
 */
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun findAppBundlePath(): String = FLUTTER_ASSETS

    fun getLookupKeyForAsset(asset: String): String = "$FLUTTER_ASSETS/$asset"

    private companion object {
        const val FLUTTER_ASSETS = "flutter_assets"
    }
}
