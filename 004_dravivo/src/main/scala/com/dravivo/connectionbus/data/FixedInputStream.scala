/*
 * Wraps a stream, passing reads through and carrying a declared length.
 */
package com.dravivo.connectionbus.data

import java.io.{FilterInputStream, InputStream}

case class FixedInputStream(proxy: InputStream, length: Long) extends FilterInputStream(proxy)
