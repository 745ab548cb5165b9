/*
 * Runs as a WorkManager coroutine job that turns one stored batch into a single signed POST.
 * doWork takes the batch key, region, project id, access keys and current session from the input
 * data. It reads the batch JSON with Moshi and maps each event through toEvent. It builds the
 * request body once and computes the SigV4 signature over those exact bytes and headers, then
 * waits on the callback-based HttpRequest. The response decides whether the stored batch is
 * deleted or kept for another attempt.
 */
package com.obleno.core.analytics.internal

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.ResultIO
import com.ad.core.utils.SDKError
import com.obleno.core.analytics.internal.model.BatchItem
import com.obleno.core.analytics.internal.model.Endpoint
import com.obleno.core.analytics.internal.model.EndpointDemographic
import com.obleno.core.analytics.internal.model.EndpointLocation
import com.obleno.core.analytics.internal.model.EndpointUser
import com.obleno.core.analytics.internal.model.Event
import com.obleno.core.analytics.internal.model.EventsBatch
import com.obleno.core.analytics.internal.model.Session
import com.obleno.obfuscated.device2.HttpConstants
import com.obleno.obfuscated.device2.HttpRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import uk.co.lucasweb.aws.v4.signer.Signer
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials
import uk.co.lucasweb.aws.v4.signer.hash.Sha256
import uk.co.lucasweb.aws.v4.signer.HttpRequest as SignedRequest

/**
 * Uploads one batch stored by BatchingAnalyticsConnector (prefs "upload_worker", key from the input)
 * to the Pinpoint events endpoint of the project, SigV4-signed with the connector's keys. The batch
 * is removed once the endpoint accepted it, or rejected it; on a network failure the work is retried.
 */
class UploadAnalyticsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * A missing key or a missing batch ends the work with failure rather than retry, because a
     * rerun would read the same absent input.
     */
    override suspend fun doWork(): Result {
        val key = inputData.getString("worker_shared_pref_key") ?: return Result.failure()
        val prefs = applicationContext.getSharedPreferences("upload_worker", Context.MODE_PRIVATE)
        val json = prefs.getString(key, null) ?: return Result.failure()
        // region fills both the endpoint host and the signing scope; it is an empty string when
        // absent.
        val region = inputData.getString("pinpoint_region") ?: ""
        val moshi = Moshi.Builder().build()
        // A JSON null parses to null and becomes an empty list, so an empty batch is still posted.
        val events = moshi.adapter<List<AnalyticsEvent>>(Types.newParameterizedType(List::class.java, AnalyticsEvent::class.java))
            .fromJson(json).orEmpty()
        // userId both keys the batch map and names the endpoint user; it is empty when no id is
        // stored.
        val userId = applicationContext.getSharedPreferences("obleno_core_shared_prefs", Context.MODE_PRIVATE).getString("unique_id", null) ?: ""
        // Each event gets a fresh random UUID key on every run, so a retried upload sends the same
        // events under new ids.
        val body = moshi.adapter(BatchItem::class.java).toJson(BatchItem(mapOf(userId to EventsBatch(
            Endpoint(address = null, user = EndpointUser(userId), demographic = EndpointDemographic(), location = EndpointLocation()),
            events.associate { UUID.randomUUID().toString() to toEvent(it) }))))

        // For example, project id p1 with the base formatted for the region gives base +
        // /v1/apps/p1/events.
        val url = String.format(eventsEndpointBase, region) + "/v1/apps/" + inputData.getString("pinpoint_project_id") + "/events"
        // SigV4 wants this compact UTC form; the one string is both signed and sent, so both must
        // use it.
        val date = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val headers = mapOf("Content-Type" to "application/json", "X-Amz-Date" to date)
        // Host is signed from the URL's authority but left out of headers, since the HTTP client
        // sends it from the same URL; the other signed headers come from the map that is sent, and
        // the payload hash is of body exactly as sent, so changing either side alone breaks the
        // signature.
        val authorization = Signer.builder()
            .awsCredentials(AwsCredentials(inputData.getString("pinpoint_access_key"), inputData.getString("pinpoint_secret_access_key")))
            .region(region)
            .header("Host", URI(url).authority)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build(SignedRequest("POST", URI(url)), "mobiletargeting", Sha256.get(body, Charsets.UTF_8))
            .signature
        // suspendCoroutine turns HttpRequest's callback into a suspending call that resumes with
        // the ResultIO it delivers.
        val result = suspendCoroutine { continuation ->
            HttpRequest(url, HttpConstants.Method.POST, headers + ("Authorization" to authorization), body.toByteArray(), 60000)
                .execute { _, result -> continuation.resume(result) }
        }
        // code is null on success or when the failure is not an SDKError.
        val code = (result.failure as? SDKError)?.sdkErrorCode
        // Success, 403 and an unhandled status code all drop the batch; only success reports
        // success.
        if (result is ResultIO.Success || code == SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN ||
            code == SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED) {
            // The batch is removed even when returning failure, as WorkManager does not rerun
            // failed work and the entry would otherwise stay stored.
            prefs.edit().remove(key).apply()
            return if (result is ResultIO.Success) Result.success() else Result.failure()
        }
        // Any other failure keeps the batch under the same key for the next attempt.
        return Result.retry()
    }

    /** Numbers go to the metrics, everything else to the attributes as text. */
    private fun toEvent(event: AnalyticsEvent): Event {
        // On a key present in both maps the custom value wins, since Map plus keeps the right-hand
        // value.
        val values = event.params + event.customParams.orEmpty()
        // Session stop events carry their own session in params; every other event uses the
        // session passed in the input data.
        val stop = event.id == "_session.stop"
        val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        // Example: params {duration=12, adId=a1} give metrics {duration=12.0} and attributes
        // {adId=a1, category, level}; category and level overwrite any value of the same name.
        return Event(
            eventType = event.id,
            attributes = values.filterValues { it !is Number }.mapValues { it.value.toString() } +
                mapOf("category" to event.category, "level" to event.level.rawValue),
            metrics = values.filterValues { it is Number }.mapValues { (it.value as Number).toDouble() },
            timestamp = event.timestamp,
            appPackageName = applicationContext.packageName,
            appTitle = applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString(),
            appVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toString(),
            session = if (stop) Session(id = event.params["sessionId"].toString(), startTimestamp = event.params["startTimestamp"]?.toString(),
                stopTimestamp = event.params["stopTimestamp"]?.toString())
            else Session(id = inputData.getString("current_session_id") ?: "", startTimestamp = inputData.getString("current_session_start_timestamp"))
        )
    }

    /**
     * eventsEndpointBase is shared by every worker in the process, so setting it redirects later
     * uploads too; it must keep exactly one %s.
     */
    companion object {
        /** The events endpoint's base, %s being the region; a setting so that tests can point it at a local server. */
        var eventsEndpointBase = "https://pinpoint.%s.amazonaws.com"
    }
}
