// Stand-in for the Flutter engine's FlutterActivity, which is not served by any registry. The real
// one hosts the Flutter app; this one is a plain Activity, so that MainActivity and the deep links
// the widgets send to it can start here.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
