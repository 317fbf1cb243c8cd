package com.dravivo.connectionbus.connections.jdbc

import java.io.InputStream
import java.lang.ref.Cleaner

import org.apache.commons.io.input.ProxyInputStream

/**
 * The closer captures proxy, not the wrapper, so the wrapper can still become unreachable and let
 * the cleaner run it.
 */
object JdbcDatabaseFieldInputStream {
  private val cleaner: Cleaner = Cleaner.create()

  // The close function runs once: on close, at end of stream, or when the stream is garbage collected
  def closeOnGC(proxy: InputStream, closeFunction: () => Unit): InputStream = {
    val closer = new Runnable {
      private var isClosed = false

      override def run(): Unit = {
        if (!isClosed) {
          proxy.close()
          closeFunction()

          // Set only after both calls return, so if either throws, a later close or the cleaner
          // tries again.
          isClosed = true
        }
      }
    }

    val is = new ProxyInputStream(proxy) {
      override def close(): Unit = runCloser()
      override def afterRead(n: Int): Unit = if (n == -1) runCloser()
      private def runCloser(): Unit = closer.run()
    }
    cleaner.register(is, closer)
    is
  }
}
