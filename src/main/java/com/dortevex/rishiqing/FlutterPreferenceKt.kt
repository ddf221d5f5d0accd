@file:JvmName("FlutterPreferenceKt")

package com.dortevex.rishiqing

/**
 * Name of the store the Flutter side writes; keys read from it carry the "flutter." prefix.
 */
const val sharePreferenceName = "FlutterSharedPreferences"
const val localSharedPreferences = "HomeWidgetPreferences"
