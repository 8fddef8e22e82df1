package com.miritra.bordlog.desktop.data

/**
 * Ein Fahrer.
 */
data class Driver(
    val uuid: String,
    val name: String,
    val personalNumber: String?,
    val email: String? = null,
    val isAdmin: Boolean = false,
    val webdavLogin: String? = null,
    val seatId: String? = null,
    val archivedAt: Long?,
    val createdAt: Long = 0,
    val updatedAt: Long,
    val raw: String = "",
)
