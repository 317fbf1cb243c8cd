/*
 * Drives the started program's core and bus directly. Helpers commit new Shop.Customer objects
 * through core and read their names back, either by XPath query or by a locking GetRequest built
 * on the bus. Each test opens system contexts and starts transactions on them. It then checks what
 * each context sees before and after a transaction ends, rolls back or rolls back to a savepoint.
 */
package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.m2ee.appcontainer.ThroughStart
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * Transactions through the started program: objects committed in a context's database transaction are seen only
 * there until the transaction commits; a rolled-back transaction leaves nothing, a rolled-back savepoint only what
 * came before it; a retrieve that locks for update holds its rows against another transaction's lock.
 */
class TransactionThroughStartTest extends ThroughStart {

  def database: Map[String, Any] = Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "transactions")

  /**
   * Instantiates one customer per name and sets its Name. All of them are then committed in a
   * single commit call on the given context.
   */
  private def create(context: Context, names: String*): Unit =
    core.commit(context, names.map { name =>
      val customer = core.instantiate(context, "Shop.Customer")
      customer.setValue(context, "Name", name)
      customer
    }.asJava)

  /**
   * Sorts the names so the assertions do not depend on the order in which rows come back.
   */
  private def names(context: Context, xpath: String): Seq[String] =
    core.retrieveXPathQuery(context, xpath).asScala.map(_.getValue[String](context, "Name")).toSeq.sorted

  @Test
  def commitShowsAndRollbackLeavesNothing(): Unit = {
    val query = "//Shop.Customer[Name = 'Tom' or Name = 'Tim']"
    val committing = core.createSystemContext()
    committing.startTransaction()
    val committed = committing.getTransactionId
    create(committing, "Tom")
    assertEquals(Seq("Tom"), names(committing, query))
    committing.endTransaction()
    // Once endTransaction has run, the bus no longer reports the transaction as alive.
    assertFalse(bus.isTransactionAlive(committed))

    val rollingBack = core.createSystemContext()
    rollingBack.startTransaction()
    val transactionId = rollingBack.getTransactionId
    create(rollingBack, "Tim")
    // The rolling-back context sees its own uncommitted Tim alongside Tom, who was committed
    // earlier.
    assertEquals(Seq("Tim", "Tom"), names(rollingBack, query))
    rollingBack.rollbackTransAction()
    assertFalse(bus.isTransactionAlive(transactionId))

    // A fresh context sees only Tom, because the rolled-back Tim left nothing behind.
    assertEquals(Seq("Tom"), names(core.createSystemContext(), query))
  }

  @Test
  def rollbackToSavepointKeepsWhatCameBefore(): Unit = {
    val query = "//Shop.Customer[Name = 'Sam' or Name = 'Sid' or Name = 'Sue']"
    val context = core.createSystemContext()
    context.startTransaction()
    create(context, "Sam")
    val savepoint = bus.addSavepoint(context.getTransactionId)
    create(context, "Sid")
    // Undoes only Sid. Sam was created before the savepoint and stays.
    bus.rollbackSavepoint(context.getTransactionId, savepoint)
    val kept = bus.addSavepoint(context.getTransactionId)
    create(context, "Sue")
    // Removing the savepoint keeps Sue; it only discards the point that could be rolled back to.
    bus.removeSavepoint(context.getTransactionId, kept)
    assertEquals(Seq("Sam", "Sue"), names(context, query))
    context.endTransaction()
    assertEquals(Seq("Sam", "Sue"), names(core.createSystemContext(), query))
  }

  private def lockedNames(context: Context, xpath: String, lockType: GetRequest.LockType): Seq[String] = {
    val request = bus.createXPathTextGetRequest()
    request.setQuery(xpath)
    request.setResultType(ResultType.ENTITY)
    request.setLockType(lockType)
    // The two-second query timeout bounds how long a blocked lock request waits.
    request.setQueryTimeout(2)
    // Each returned row is turned back into an object through the scheme manager to read its Name.
    // A request that yields no result gives an empty list.
    bus.doRequest(context, request).map(_.getRows().asScala.map(row =>
      component.schemeManager.getInstance(context, row).getValue[String](context, "Name")).toSeq.sorted).getOrElse(Nil)
  }

  @Test
  def lockForUpdateHoldsRowsAgainstAnotherTransaction(): Unit = {
    // Both customers are committed beforehand by a context without a transaction, so both
    // transactions see them.
    create(core.createSystemContext(), "Lea", "Lou")
    val holder = core.createSystemContext()
    holder.startTransaction()
    val other = core.createSystemContext()
    other.startTransaction()
    try {
      assertEquals(Seq("Lea"), lockedNames(holder, "//Shop.Customer[Name = 'Lea']", GetRequest.LockForUpdate(false)))
      assertEquals(Seq("Lou"), lockedNames(other, "//Shop.Customer[Name = 'Lou']", GetRequest.LockForUpdate(false)),
        "a row another transaction did not lock is locked at once")

      // The second lock on Lea runs on its own thread, because it may block until the holder's
      // transaction ends.
      val waiting = new java.util.concurrent.FutureTask[Seq[String]](() =>
        lockedNames(other, "//Shop.Customer[Name = 'Lea']", GetRequest.LockForUpdate(false)))
      new Thread(waiting).start()
      // Waits longer than the two-second query timeout. By then the request has either given up or
      // is still blocked.
      Thread.sleep(3000)
      // The assertion passes if the request is still waiting, was cancelled or failed, for example
      // by timing out. It fails only if the request returned successfully while the holder kept
      // the lock.
      assertFalse(waiting.isDone && !waiting.isCancelled && scala.util.Try(waiting.get()).isSuccess,
        "the row locked by the holder is not handed to another transaction's lock")
      holder.endTransaction()
      // Checked only when the request was still blocked. A request that already gave up is not
      // retried.
      if (!waiting.isDone) assertEquals(Seq("Lea"), waiting.get(30, java.util.concurrent.TimeUnit.SECONDS),
        "the lock is granted once the holder's transaction ends")
    } finally {
      // Rolls back both transactions whatever happened, so neither transaction is left open after
      // the test.
      holder.rollbackTransAction()
      other.rollbackTransAction()
    }
  }
}
