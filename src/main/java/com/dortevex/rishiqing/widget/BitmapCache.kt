/*
 * Keeps two LRU caches of up to 20 bitmaps each, keyed by string, for list images and flex images.
 */
package com.dortevex.rishiqing.widget

import android.graphics.Bitmap
import androidx.collection.LruCache
import java.lang.ref.WeakReference

object BitmapCache {

    /**
     * Values are weak references, so a bitmap can be collected while its entry stays; the getters
     * then return null.
     */
    private val listBitmapPool by lazy { LruCache<String, WeakReference<Bitmap>>(20) }
    private val flexBitmapPool by lazy { LruCache<String, WeakReference<Bitmap>>(20) }

    fun putList(key: String, value: Bitmap) {
        listBitmapPool.put(key, WeakReference(value))
    }

    fun getList(key: String): Bitmap? {
        return listBitmapPool.get(key)?.get()
    }


    fun putFlex(key: String, value: Bitmap) {
        flexBitmapPool.put(key, WeakReference(value))
    }

    fun getFlex(key: String): Bitmap? {
        return flexBitmapPool.get(key)?.get()
    }

    /**
     * Keeps only the four most recently used entries in each cache.
     */
    fun onLowMemory() {
        flexBitmapPool.trimToSize(4)
        listBitmapPool.trimToSize(4)
    }

}
