package com.bellarex.abidetv

/**
 * Each access yields a new reference bound to this activity's onScreenDeleted.
 */
private val MainActivity.onCreateScreenDeleted: () -> Unit
    get() = this::onScreenDeleted
