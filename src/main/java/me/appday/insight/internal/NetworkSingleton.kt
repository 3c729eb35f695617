/*
 * Holds one process-wide Volley RequestQueue, built lazily from the application context. It also
 * holds an ImageLoader that shares the queue and keeps a small in-memory bitmap cache. getInstance
 * uses double-checked locking on a volatile field, so concurrent first calls create only one
 * instance.
 */
package me.appday.insight.internal

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley

class NetworkSingleton constructor(context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: NetworkSingleton? = null
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: NetworkSingleton(context).also {
                    INSTANCE = it
                }
            }
    }

    val imageLoader: ImageLoader by lazy {
        ImageLoader(requestQueue,
            object : ImageLoader.ImageCache {
                // With the default sizeOf, the limit counts entries, so up to 20 bitmaps are kept
                // and the least recently used is evicted first.
                private val cache = LruCache<String, Bitmap>(20)
                override fun getBitmap(url: String): Bitmap? = cache.get(url)
                override fun putBitmap(url: String, bitmap: Bitmap) {
                    cache.put(url, bitmap)
                }
            })
    }

    val requestQueue: RequestQueue by lazy {
        // applicationContext is key, it keeps you from leaking the
        // Activity or BroadcastReceiver if someone passes one in.
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }
}
