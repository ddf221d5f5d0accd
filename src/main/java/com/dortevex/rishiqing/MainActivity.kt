/*
 * Hosts the Flutter UI and initialises the utility library with the application once the activity
 * is created.
 */
package com.dortevex.rishiqing

import android.os.Bundle
import com.blankj.utilcode.util.Utils
import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.init(this.application);
    }
}
