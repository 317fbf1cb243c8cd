/*
 * Runs a caller's function inside a database transaction on the runtime context taken from the
 * execution context, ending the transaction on success and rolling it back and rethrowing on any
 * Throwable. Savepoints reuse the same recursive helper, so each one opens its own start and end
 * pair on the same context. After-commit actions are buffered and run only once endTransaction has
 * returned. The transaction object creates entities through core and commits them after refreshing
 * their system attributes.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.basis.component.{InternalCore => ICore}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.external.{EntityInstance, ExecutionContext, Transaction, TransactionManager}

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

class DravivoDatabaseTransactionManager(core: ICore) extends TransactionManager {

  override def withTransaction[A](executionContext: ExecutionContext)(fn: Transaction => A): A = {
    val context = DravivoWorkflowContext.runtimeContext(executionContext)

    // Recursive helper: each call starts a transaction on the same context, so a savepoint is a
    // nested start and end pair.
    def executeTransactional[B](fn: Transaction => B): B = {
      context.startTransaction()
      try {
        // A fresh buffer is made per call; if fn or endTransaction throws, the buffered actions
        // are dropped and never run.
        val actionsAfterCommit = mutable.ListBuffer.empty[() => Unit]
        val transaction = new DravivoTransaction(executionContext, context) {
          override def withinSavepoint[C](fn: () => C): C = {
            // The inner transaction is ignored because fn takes no argument, so work inside a
            // savepoint goes through whichever transaction the caller already holds.
            executeTransactional(_ => fn())
          }

          override def registerAfterCommit(action: () => Unit): Unit = {
            actionsAfterCommit += action
          }
        }
        val res = fn(transaction)
        context.endTransaction()
        // Each action is wrapped in Try, so a failing action neither stops the later ones nor
        // reaches the catch block and rolls back the finished transaction.
        actionsAfterCommit.foreach(action => Try(action()))
        res
      } catch {
        case t: Throwable =>
          // Rolls back and then rethrows the original Throwable unchanged.
          context.rollbackTransAction()
          throw t
      }
    }

    executeTransactional(fn)
  }

  private abstract class DravivoTransaction(override val transactionContext: ExecutionContext, context: IContext) extends Transaction {

    override def create(entity: String) = DravivoEntityInstance.fromDravivoObject(context, core.instantiate(context, entity))

    override def commit(instances: EntityInstance*): Unit = {
      val dravivoObjects = instances.toList.map(DravivoEntityInstance.getDravivoObject)
      // Update the system attributes of each object before committing
      dravivoObjects foreach {
        // Only DravivoObject instances get their system attributes refreshed; any other
        // implementation is committed as is.
        case mxObject: DravivoObject => mxObject.updateSystemAttributes(context)
        case _ =>
      }
      core.commit(context, dravivoObjects.asJava)
    }
  }

}
