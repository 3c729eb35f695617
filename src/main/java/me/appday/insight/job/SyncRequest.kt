/*
 * Stores HTTP requests in a local database table as JSON text and later replays them. cacheRequest
 * turns a builder's url, method, body, header and params into a RequestCacheEntity and inserts it
 * on a new thread. startSync reads every stored row on a background thread, rebuilds each one into
 * a request, submits it with cacheRequestOnError set, and then deletes the row. A successful
 * replay starts another sync pass. The database comes from InsightDatabase in init and is closed
 * when the observer sees onDestroy.
 */
package me.appday.insight.job

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.insight.Analytics
import me.appday.insight.db.InsightDatabase
import me.appday.insight.integration.Logger
import me.appday.insight.internal.HttpRequest
import me.appday.insight.listener.SuccessListener
import me.appday.insight.model.HttpResponse
import me.appday.insight.model.RequestCacheEntity

/**
 * logger and databaseClient are assigned on construction; the database is the shared InsightDatabase.
 */
class SyncRequest(private val analytics: Analytics) {

    private val gson = Gson()
    /**
     * The only real work in this observer is closing databaseClient on onDestroy; the other
     * callbacks just defer to the defaults.
     */
    private val lifecycleCallbacks = object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)

        }

        override fun onDestroy(owner: LifecycleOwner) {
            databaseClient.close()
            super.onDestroy(owner)
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)

        }

        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
        }

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)

        }

        override fun onPause(owner: LifecycleOwner) {
            super.onPause(owner)

        }
    }
    private lateinit var logger: Logger

    private lateinit var databaseClient: InsightDatabase

    /**
     * init runs after the property initializers above; that is fine because lifecycleCallbacks
     * reads databaseClient only when onDestroy fires.
     */
    init {
        logger = Logger.with(Logger.LogLevel.DEBUG)
        databaseClient = InsightDatabase.getInstance(analytics.context)
    }


    /**
     * The delete runs on its own thread, so it is not ordered against the submit call made just
     * before it.
     */
    private fun deleteRequestCache(entity: RequestCacheEntity) {
        Thread {
            databaseClient.requestCacheDao().delete(entity)
        }.start()
    }

    /**
     * The anonymous TypeToken keeps the generic map type, so Gson can rebuild the String-to-String
     * maps that cacheRequest stored.
     */
    private fun fromJsonToMap(string: String): HashMap<String, String> = gson.fromJson(
        string, object : TypeToken<HashMap<String, String>>() {}.type)



    /**
     * Resubmits every cached request and removes it from the cache
     */
    private fun syncToServer() {

        // Reads all rows synchronously, which is why syncToServer is reached only through the
        // thread that startSync spawns.
        val entities = databaseClient.requestCacheDao().getAll()


        logger.info("SyncToServer Request: $entities")

        for (entity in entities) {
            val httpRequest = HttpRequest.Builder(analytics)
            httpRequest.method(entity.method)
            httpRequest.url(entity.url)
            // A null column is skipped, so that part is never set on the rebuilt builder.
            entity.body?.let { body ->
                httpRequest.body(fromJsonToMap(body))
            }
            entity.header?.let { header ->
                httpRequest.header(fromJsonToMap(header))
            }
            entity.params?.let { params ->
                httpRequest.params(fromJsonToMap(params))
            }

            // Each success starts a full new pass that rereads the table; three cached rows that
            // all succeed trigger three more passes.
            httpRequest.onSuccess(object : SuccessListener {
                override fun onSuccess(response: HttpResponse) {
                    startSync()
                }
            })

            httpRequest.cacheRequestOnError(true).build().submit()

            // The row is removed whether or not the request succeeds; cacheRequestOnError(true)
            // above covers the failure case.
            deleteRequestCache(entity)


        }


    }

    /**
     * Persist the Http request
     */
    fun cacheRequest(request: HttpRequest.Builder) {

        val url = request.url
        // Each part is stored as JSON text, which fromJsonToMap reads back into a map.
        val body = gson.toJson(request.body)
        val header = gson.toJson(request.header)
        val params = gson.toJson(request.params)
        val method = request.method

        val call = RequestCacheEntity(url = url,
                method = method,
                params = params,
                body = body,
                header = header)

        logger.info("Cache Request: $call")

        // The insert happens off the caller's thread, so cacheRequest returns before the row
        // exists.
        Thread {
            databaseClient.requestCacheDao().insert(call)
        }.start()


    }

    fun startSync() {
        Thread {
            syncToServer()
        }.start()
    }


}
