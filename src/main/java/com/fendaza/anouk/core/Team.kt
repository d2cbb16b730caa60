/*
 * Serializable team model holding the edit flag, selfId, members and invitations, plus an
 * email-only invitation input.
 */
package com.fendaza.anouk.core

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Team(
    val canEdit: Boolean,
    val selfId: String,
    val members: List<Member>,
    val invitations: List<Invitation>,
) {
    /**
     * isOwner is true only when role equals exactly "owner", so any other casing or value reads as
     * not owner.
     */
    @Serializable
    data class Member(
        val id: String,
        val name: String,
        val email: String,
        val role: String,
        val hasAccount: Boolean,
    ) { val isOwner: Boolean get() = role == "owner" }

    /**
     * expiresAt needs InstantSerializer because kotlinx.serialization has no built-in serializer
     * for java.time.Instant.
     */
    @Serializable
    data class Invitation(
        val id: String,
        val email: String,
        @Serializable(with = InstantSerializer::class)
        val expiresAt: Instant,
        val url: String,
    )

    @Serializable
    data class InvitationInput(val email: String)
}
