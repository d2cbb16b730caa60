/*
 * Models the signed-in account payload as serializable data, nesting user, membership, cabinet and
 * an optional plan and analytics blob that default to null when absent.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Signed-in account: user, cabinet membership, cabinet and plan.
 * Owner-only UI gates on member.role == "owner".
 */
@Serializable
data class Me(
  val apiVersion: Int,
  val user: User,
  val member: Member,
  val cabinet: Cabinet,
  val canSell: Boolean,
  val plan: Plan? = null,
  val analytics: JsonElement? = null,
) {
  /**
   * Exact, case-sensitive match, so a role such as "Owner" yields false.
   */
  val isOwner: Boolean get() = member.role == "owner"

  @Serializable data class User(val name: String, val email: String)

  @Serializable data class Member(val id: String, val name: String, val role: String)

  @Serializable data class Cabinet(val id: String, val name: String, val logoUrl: String? = null)

  /**
   * Only limit may be omitted; activeCards must always be present.
   */
  @Serializable data class Plan(val name: String, val limit: Int? = null, val activeCards: Int)
}
