/*
 * Bundles a fault disposition with an error code and an optional message.
 */
package com.obvoro.client.tunnel

data class ClassifiedFault(
  val disposition: FaultDisposition,
  val errorCode: String,
  val errorMessage: String?,
)
