/*
 * Holds two strings, handler and source, as one immutable value with structural equality.
 */
package com.dravivo.datastorage.handler

case class RemoteSource(handler: String, source: String)
