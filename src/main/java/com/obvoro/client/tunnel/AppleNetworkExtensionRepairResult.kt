/*
 * Carries the outcome of a network-extension repair as a flat record. toList turns it into a
 * positional list and fromList rebuilds it from one, so both must keep the same ten-slot order.
 */
package com.obvoro.client.tunnel

data class AppleNetworkExtensionRepairResult(
  val platform: String,
  val supported: Boolean,
  val action: String,
  val profileResetCount: Long,
  val profileReloadCount: Long,
  val thirdPartyProfilesUntouched: Boolean,
  val onDemandRestored: Boolean,
  val reason: String? = null,
  val errorCode: String? = null,
  val errorMessage: String? = null,
) {
  // Fields in declaration order; fromList reads them back by position.
  fun toList(): List<Any?> {
    return listOf(
      platform,
      supported,
      action,
      profileResetCount,
      profileReloadCount,
      thirdPartyProfilesUntouched,
      onDemandRestored,
      reason,
      errorCode,
      errorMessage,
    )
  }

  companion object {
    fun fromList(list: List<Any?>): AppleNetworkExtensionRepairResult {
      // Each slot is cast unchecked to its field type. A list shorter than ten entries throws
      // IndexOutOfBoundsException, and a value of the wrong type throws ClassCastException.
      val platform = list[0] as String
      val supported = list[1] as Boolean
      val action = list[2] as String
      // Counts must arrive as Long: an Int in slot 3 or 4 fails the cast rather than widening.
      val profileResetCount = list[3] as Long
      val profileReloadCount = list[4] as Long
      val thirdPartyProfilesUntouched = list[5] as Boolean
      val onDemandRestored = list[6] as Boolean
      val reason = list[7] as String?
      val errorCode = list[8] as String?
      val errorMessage = list[9] as String?
      return AppleNetworkExtensionRepairResult(
        platform,
        supported,
        action,
        profileResetCount,
        profileReloadCount,
        thirdPartyProfilesUntouched,
        onDemandRestored,
        reason,
        errorCode,
        errorMessage,
      )
    }
  }
}
