/*
 * Serializable row holding device_uid and pairing_code; both are required, having no defaults.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class NewScreenRow(
    val device_uid: String,
    val pairing_code: String
)
