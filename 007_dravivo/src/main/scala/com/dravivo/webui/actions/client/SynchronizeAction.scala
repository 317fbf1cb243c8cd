package com.dravivo.webui.actions.client

/**
 * Sealed, so every subtype must be declared in this file and matches on it can be checked for
 * exhaustiveness.
 */
sealed trait SyncFailure
