package com.dravivo.workflows

/** The workflow engine's view of the runtime it runs in: ids, objects, contexts, transactions and the backend. */
package object external {
  /** The log node the engine writes to. */
  type Logger = com.dravivo.logging.ILogNode
}
