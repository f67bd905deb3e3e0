// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received push and its data map.
package com.google.firebase.messaging

/** One push as delivered to a messaging service; [data] is its key/value payload. */
class RemoteMessage(val data: Map<String, String>)
