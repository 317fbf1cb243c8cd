/*
 * Runs workflow code inside platform database transactions. withTransaction unwraps the
 * WorkflowContext to its platform context and gives the callback a Transaction that creates and
 * commits entities on that context. The transaction is ended when the callback returns, or rolled
 * back when it throws, and the exception is then rethrown.
 */
package com.dravivo.workflows.persistence

import com.dravivo.basis.component.{InternalCore => ICore}
import com.dravivo.systemwideinterfaces.core.IContext

trait TransactionManager {
  def withTransaction[A](workflowContext: WorkflowContext)(fn: Transaction => A): A
}

object TransactionManager {

  import WorkflowContext.runtimeContext

  def fromDravivoDatabaseTransactionManager(mxTransactionManager: DravivoDatabaseTransactionManager): TransactionManager = new TransactionManager {
    override def withTransaction[A](workflowContext: WorkflowContext)(fn: Transaction => A): A = mxTransactionManager.doTransactional(runtimeContext(workflowContext))(fn)
  }
}

class DravivoDatabaseTransactionManager(core: ICore) {
  import scala.collection.JavaConverters._

  def doTransactional[A](context: IContext)(fn: Transaction => A): A = {
    // Runs fn in a (nested) transaction on context; savepoints reuse this for an inner transaction
    def executeTransactional[B](fn: Transaction => B): B = {
      // This is started before the try, so a failing startTransaction triggers no rollback.
      context.startTransaction()
      try {
        val transaction = new Transaction {
          override def transactionContext: WorkflowContext = WorkflowContext.fromRuntimeContext(context)

          override def create(entity: String): EntityInstance = EntityInstance.fromDravivoObject(context, core.instantiate(context, entity))

          // The required first instance is prepended to the rest, so every call commits at least
          // one object in a single platform call.
          override def commit(instance1: EntityInstance, instances: EntityInstance*): Unit = core.commit(context, (instance1 :: instances.toList).map(EntityInstance.getDravivoObject).asJava)

          // A savepoint opens another transaction on the same context. If its body throws, only
          // that inner level is rolled back before the exception reaches the outer callback, which
          // may catch it or let the outer level roll back as well.
          override def withinSavepoint[C](fn: => C): C = executeTransactional((tx:Transaction) => fn)
        }
        val res = fn(transaction)
        context.endTransaction()
        res
      }
      catch {
        case t: Throwable =>
          context.rollbackTransAction()
          throw t
      }
    }

    executeTransactional(fn)
  }
}

trait Transaction {
  def transactionContext: WorkflowContext

  def create(entity: String): EntityInstance

  def commit(instance1: EntityInstance, instances: EntityInstance*): Unit

  def withinSavepoint[A](fn: => A): A
}
