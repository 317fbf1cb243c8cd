/*
 * Wraps a database field's input stream so that the given cleanup function runs on close, or at
 * finalization if the stream was never closed.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.io.InputStream

import org.apache.commons.io.input.ProxyInputStream

class JDBCDatabaseFieldInputStream(proxy: InputStream, closeFunction: () => Unit)
  extends ProxyInputStream(proxy) {
  var isClosed = false

  override def close(): Unit ={
    super.close()
    closeFunction()
    isClosed = true
  }

  override protected def finalize(): Unit ={
    if(!isClosed)
      closeFunction()
    super.finalize()
  }
}
