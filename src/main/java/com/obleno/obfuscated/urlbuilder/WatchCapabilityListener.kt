package com.obleno.obfuscated.urlbuilder

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obleno.obfuscated.messaging.WearableSender
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Completion handler for a wearable capability lookup. Every branch ends in a sendUrl call, so the
 * request goes out whether or not a watch answers the lookup.
 */
class WatchCapabilityListener(
  val context: Context,
  val callbackHolder: AdUrlBuilder.WearableCapabilityCallback,
  val isLimitAdTrackingEnabled: Boolean,
  val advertisingId: String?
) : OnCompleteListener<CapabilityInfo> {

  override fun onComplete(task: Task<CapabilityInfo>) {
    // A failed lookup is treated the same as finding no nodes: the watch opportunity is reported
    // as "0".
    if (!task.isSuccessful) { // The capability lookup failed
      // Send the native request with the watch opportunity false
      callbackHolder.builder.appendQueryParameter(AdUrlBuilder.QueryParam.WATCH_OPPORTUNITY.value, "0")
      callbackHolder.adUrlBuilder.sendUrl(
        callbackHolder.builder,
        isLimitAdTrackingEnabled,
        advertisingId,
        callbackHolder.callback
      )
      return
    }

    val result = task.result
    val nodes: Set<Node>? = result?.nodes
    // A null result or null node set counts as zero nodes.
    val nodesSize = nodes?.size ?: 0
    if (nodesSize > 0) { // There is at least one node connected with the wearable capability
      // Send the native request with the watch opportunity
      callbackHolder.builder.appendQueryParameter(AdUrlBuilder.QueryParam.WATCH_OPPORTUNITY.value, "1")
      // Get the message client using the supplied context.
      val messageClient = Wearable.getMessageClient(context)
      // Registered before the question is sent, so a reply cannot arrive before anyone is
      // listening.
      val listener = object : MessageClient.OnMessageReceivedListener {
        override fun onMessageReceived(messageEvent: MessageEvent) {
          // Listener received a message, remove the listener and add the query parameter related to watch tap-tap capability
          messageClient.removeListener(this)
          // Any other path adds no tap-tap parameter, but the URL is still sent.
          when (messageEvent.path) {
            "/watch-tap-tap_capability_true" -> {
              callbackHolder.builder.appendQueryParameter(
                AdUrlBuilder.QueryParam.TAP_TAP_CAPABILITY_WATCH.value,
                "true"
              )
            }

            "/watch-tap-tap_capability_false" -> {
              callbackHolder.builder.appendQueryParameter(
                AdUrlBuilder.QueryParam.TAP_TAP_CAPABILITY_WATCH.value,
                "false"
              )
            }
          }
          // Send the native request with the watch tap-tap capability
          callbackHolder.adUrlBuilder.sendUrl(
            callbackHolder.builder,
            isLimitAdTrackingEnabled,
            advertisingId,
            callbackHolder.callback
          )
        }
      }
      messageClient
        .addListener(listener)
        .addOnCanceledListener {
          // On cancellation, remove the message listener and send the url with native request
          messageClient.removeListener(listener)
          // WATCH_OPPORTUNITY is already "1" here; only the tap-tap parameter is missing.
          callbackHolder.adUrlBuilder.sendUrl(
            callbackHolder.builder,
            isLimitAdTrackingEnabled,
            advertisingId,
            callbackHolder.callback
          )
        }
        .addOnFailureListener {
          // On failure, remove the message listener and send the url with native request
          messageClient.removeListener(listener)
          callbackHolder.adUrlBuilder.sendUrl(
            callbackHolder.builder,
            isLimitAdTrackingEnabled,
            advertisingId,
            callbackHolder.callback
          )
        }
        .addOnSuccessListener {
          // The message is sent only after the listener is registered. It goes out on the IO
          // dispatcher, and only the first node in the set is asked.
          CoroutineScope(Dispatchers.IO).launch {
            // Ask the first available node for its tap-tap capability
            nodes?.first()?.let { node ->
              WearableSender(context).sendMessage("/get_watch-tap-tap_capability", node.id, null)
            }
          }
          // A watch that never replies, or a question that is never sent, leaves the URL to the
          // builder's timeout; the listener goes with it.
          Handler(Looper.getMainLooper()).postDelayed({ messageClient.removeListener(listener) }, AdUrlBuilder.WATCH_TIMEOUT_MS)
        }
    } else { // There is no nodes connected with the wearable capability
      // Send the native request with the watch opportunity false
      callbackHolder.builder.appendQueryParameter(AdUrlBuilder.QueryParam.WATCH_OPPORTUNITY.value, "0")
      callbackHolder.adUrlBuilder.sendUrl(
        callbackHolder.builder,
        isLimitAdTrackingEnabled,
        advertisingId,
        callbackHolder.callback
      )
    }
  }
}
