package com.obvoro.client.tunnel

data class LaunchableAppInfo(
  val packageId: String,
  val label: String,
) {
  // Fields in declaration order; fromList reads them back by position.
  fun toList(): List<Any?> {
    return listOf(
      packageId,
      label,
    )
  }

  companion object {
    /**
     * Throws if the list has fewer than two entries or an entry is not a String.
     */
    fun fromList(list: List<Any?>): LaunchableAppInfo {
      val packageId = list[0] as String
      val label = list[1] as String
      return LaunchableAppInfo(packageId, label)
    }
  }
}
