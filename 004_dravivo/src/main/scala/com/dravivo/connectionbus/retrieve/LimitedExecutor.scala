/*
 * Limits how many data-store retrieval tasks run at once. Each addTask first takes a permit from a
 * fair semaphore sized by maxThreadsPerDataStoreRequest, then hands a FutureTaskImpl to the
 * connection bus. done() returns one permit, so it must be called once per finished task or later
 * submissions stay blocked.
 */
package com.dravivo.connectionbus.retrieve

import java.util.concurrent.{Callable, Future, Semaphore}

import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.connectionbus.connections.DataStoreRetrieveAction
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.datastorage.ExecutionContext

import scala.concurrent.duration.Deadline

class LimitedExecutor(
    connectionBus: ConnectionBusImpl,
    executionContext: ExecutionContext,
    deadline: Option[Deadline]
) {

    /**
     * Fair mode hands out permits in arrival order. A configured limit of zero makes every addTask
     * block.
     */
    private val available = new Semaphore(
        connectionBus.getDataStorageConfiguration.maxThreadsPerDataStoreRequest, true)

    def addTask(selectQuery: SelectQuery): Future[InternalDataTable] =
        addTask(new DataStoreRetrieveAction(executionContext, connectionBus.getDataStore, selectQuery, deadline))

    private def addTask[A](callable: Callable[A]): Future[A] = {
        try {
            // Blocks the caller until a permit is free. On interruption no permit is held, and the
            // exception is rethrown wrapped in ConnectionBusException.
            available.acquire()
        } catch {
            case e: InterruptedException =>
                throw new ConnectionBusException(e)
        }
        val task = new FutureTaskImpl(this, callable)
        connectionBus.execute(task)
    }

    private[retrieve] def done(): Unit = {
        this.available.release()
    }
}
