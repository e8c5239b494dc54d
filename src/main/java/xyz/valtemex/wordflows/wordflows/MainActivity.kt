/*
 * An Android activity whose whole behaviour is inherited from FlutterActivity.
 */
package xyz.valtemex.wordflows.wordflows

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
