package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.connectionbus.util.Runner
import org.apache.commons.dbcp2.{PoolableConnection, PoolableConnectionFactory}
import org.apache.commons.pool2.impl.GenericObjectPool

object ConnectionPoolInitializer {
  /**
    * Creates the GenericObjectPool while running with the Runner's own class loader
    */
  def createGenericObjectPool(factory: PoolableConnectionFactory): GenericObjectPool[PoolableConnection] = {
    // Construction happens inside the block so anything the pool does while being built sees that
    // class loader, not the caller's.
    Runner.runWithOwnClassLoader {
      new GenericObjectPool[PoolableConnection](factory)
    }
  }
}
