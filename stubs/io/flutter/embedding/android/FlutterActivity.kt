// Stand-in for Flutter's engine activity, which can't be had here: a plain Activity that hosts no engine.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
