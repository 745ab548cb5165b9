/*
 * Sends messages to connected Wear OS nodes through the Play services Wearable API. Each Task is
 * awaited with a blocking call, so both methods run on the IO dispatcher. sendMessage marshals an
 * optional payload into bytes, looks up the connected nodes, and targets either the requested node
 * or all of them. getConnectedNodes returns the node list as reported. Exceptions from the lookups
 * and sends are caught inside each method.
 */
package com.obleno.obfuscated.messaging

import android.content.Context
import android.os.Parcel
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WearableSender(private val context: Context) {

    suspend fun sendMessage(path: String, nodeId: String?, parcelable: ParcelablePayload?) = withContext(Dispatchers.IO) {
        // Node ids are collected into a set, so a node reported twice gets one message.
        val deduped = mutableSetOf<String>()

            val nodeClient = Wearable.getNodeClient(context)
            val connectedNodes = nodeClient.connectedNodes

            // The payload is the parcel's marshalled bytes. A null parcelable, or a null marshall
            // result, yields an empty array, so the message is still sent with no body.
            val payload = if (parcelable != null) {
                val parcel = Parcel.obtain()
                parcelable.writeToParcel(parcel, 0)
                val bytes = parcel.marshall()
                // The bytes have already been taken out before the parcel goes back to the pool.
                parcel.recycle()
                bytes ?: ByteArray(0)
            } else {
                ByteArray(0)
            }

            try {
                // Blocks this IO thread until the node query finishes. If the query throws, every
                // send is skipped.
                val nodes = Tasks.await(connectedNodes)
                for (n in nodes) {
                    deduped.add(n.id)
                }

                // With no connected node, nothing is sent.
                if (deduped.isNotEmpty()) {
                    // Send only to the requested node when it is connected, otherwise to every connected node
                    if (nodeId != null && deduped.contains(nodeId)) {
                        val result = Tasks.await(
                            Wearable.getMessageClient(context).sendMessage(
                                nodeId,
                                path,
                                payload
                            )
                        )
                    } else {
                        // Sends run one at a time, each awaited before the next. An exception on
                        // one node stops the sends to the nodes after it.
                        deduped.forEach { node ->
                            val result =
                                Tasks.await(
                                    Wearable.getMessageClient(context)
                                        .sendMessage(node, path, payload)
                                )
                        }
                    }
                }
            } catch (e: Exception) {
            }
    }

    suspend fun getConnectedNodes(): List<Node>? = withContext(Dispatchers.IO) {
            // Stays null when the query throws. Null therefore means failure, while an empty list
            // means no nodes are connected.
            var resultList: List<Node>? = null

            try {
                val nodeClient = Wearable.getNodeClient(context)
                val connectedNodes = nodeClient.connectedNodes
                val nodes = Tasks.await(connectedNodes)
                resultList = nodes
            } catch (e: Exception) {
            }

            resultList
    }
}
