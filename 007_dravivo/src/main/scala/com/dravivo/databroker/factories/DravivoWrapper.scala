/*
 * Pairs string key-value metadata with optional raw bytes as one immutable value.
 */
package com.dravivo.databroker.factories

case class DravivoWrapper(metadata: Map[String, String], payload: Option[Array[Byte]])
