/*
 * Exposes the activity's onScreenDeleted as a bound no-argument function value.
 */
package com.bellarex.abidetv

internal val MainActivity.onCreateScreenDeleted: () -> Unit
    get() = this::onScreenDeleted
