/*
 * Issues per-entity object identifiers from ranges reserved in bulk through MxObjectIdReserver
 * against the JDBC store. Entity UUIDs known to the model are mapped to short ids, and each short
 * id gets an IdentifierData whose Reservations object shares one pending reservation Future among
 * all threads, so concurrent callers wait on the same range instead of each reserving their own.
 * When a range runs out, the next request is sized by how fast the last one was consumed. Except
 * for local non-persistable entities, each sequential id is shifted left and filled with random
 * low bits before being passed to GuidGenerator.
 */
package com.dravivo.connectionbus

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicLong, AtomicReference}

import com.dravivo.connectionbus.IdentifierPoolImpl._
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.datastorage.model.Model
import com.dravivo.logging.ILogNode

import scala.annotation.tailrec
import scala.concurrent.duration._

/**
 * Provides unique object identifiers.
 */
class IdentifierPoolImpl(threadPool: ExecutorService, dataStore: JdbcDataStore, model: Model, logger: ILogNode, maxReservationWaitTime: FiniteDuration, maxReservationAmount: Int, useNetworkTimeout: Boolean = true) extends IdentifierPool {
  private[connectionbus] def initEntityIdsByUUID(): Map[UUID, Short] =
    EntityIdsAdministration.entityIdsByUUID(dataStore)
  private[connectionbus] def initMxObjectIdReserver(): MxObjectIdReserver =
    new MxObjectIdReserver(dataStore, threadPool, useNetworkTimeout)

  override lazy val entityIdsByUUID: Map[UUID, Short] =
    // UUIDs stored in the data store but absent from the model are dropped here, so they never get
    // an IdentifierData.
    initEntityIdsByUUID().view.filterKeys(model.entityTypesById.contains).toMap

  override lazy val entityNamesById: Map[Short, String] =
    for((longId, shortId) <- entityIdsByUUID if model.entityTypesById.contains(longId))
      yield shortId -> model(longId).name

  private val mxObjectIdReserver = initMxObjectIdReserver()
  private val random = new SecureRandom()
  /**
   * Map.apply is used, so an entityId without an entry in identifierData throws
   * NoSuchElementException.
   */
  private[connectionbus] def newObjectId(entityId: Short): Long = identifierData(entityId).newObjectId()
  override def newIdentifier(entityId: Short): Long = GuidGenerator.generateGUID(entityId, newObjectId(entityId))

  private lazy val identifierData = entityIdsByUUID.map{case (guid, entityId) =>
    val entityType = model.entityTypesById(guid)
    // Only local non-persistable entities keep their plain sequential identifiers.
    val randomize = entityType.isPersistable || !entityType.entitySource.isInstanceOf[Model.ModelLocalEntitySource]
    entityId -> new IdentifierData(entityId, randomize)
  }

  private class IdentifierData(val entityId: Short, randomize: Boolean) {
    private val reservations = new Reservations(reserveIds)

    /**
     * Retries itself only after an exhausted range, passing the amount that range computed.
     */
    @tailrec final def newObjectId(reservationAmount: Int = MinReservationAmount): Long = {
      val reservation = reservations.retrieveReservation(reservationAmount)
      reservation.value.reserveNext() match {
        case Right(id) =>
          if(randomize) {
            // Checked before shifting so that id << RandomBitCount stays under the mask behind
            // MaxIdentifier.
            if(id > MaxIdentifier) throw new ConnectionBusRuntimeException(s"Identifier range exhausted for entity '${entityNamesById(entityId)}'.")
            // Past 90% of the range, a warning is logged once per WarnFrequency ids rather than on
            // every call.
            if(id >= WarnThreshold && (id % WarnFrequency) == 0) {
              logger.critical(s"The system is running low on new identifiers for entity '${entityNamesById(entityId)}'; ${"there is (only) %1.1f%% left. Please contact support.".format(100d*(MaxIdentifier-id)/MaxIdentifier)}")
            }
            ((id << RandomBitCount) | random.nextInt(RandomBitRange))
         }
          else id
        case Left(amount) =>
          // Clears the shared task only if no other thread has already replaced it, then reserves
          // afresh.
          reservation.invalidate()
          newObjectId(amount)
      }
    }

    private def reserveIds(reservationAmount: Int) = {
      val threshold = mxObjectIdReserver.reserveIds(entityId, reservationAmount, maxReservationWaitTime)

      // The reserver returns an exclusive upper bound; amount 100 with threshold 500 yields ids
      // 400 to 499.
      new IdRange(threshold - reservationAmount, threshold)
    }

    private class IdRange(initialValue: Long, threshold: Long) {
      private val currentId = new AtomicLong(initialValue)
      private val creationTime = System.currentTimeMillis()

      def reserveNext(): Either[Int, Long] = {
        // getAndIncrement hands concurrent callers distinct ids without a lock; once past
        // threshold, every further call returns Left.
        val id = currentId.getAndIncrement()

        if(id >= threshold) Left(calculateNextAmount())
        else Right(id)
      }

      private def calculateNextAmount(): Int = {
        // At least 1 ms, so the division below cannot be by zero.
        val interval = Math.max(System.currentTimeMillis() - creationTime, 1)
        // Aims for a range lasting about TargetIntervalMillis: 100 ids used in 250 ms gives
        // 100*1000/250 = 400.
        val target = (threshold - initialValue) * TargetIntervalMillis / interval

        // Clamped to maxReservationAmount, then raised to MinReservationAmount, so the minimum
        // wins if the two conflict.
        Math.max(Math.min(target, maxReservationAmount).toInt, MinReservationAmount)
      }
    }

    /**
      * Class thread-safely managing the reservation.
      */
    class Reservations[A](doReserve: Int => A) {
      private val reservationTaskReference: AtomicReference[Option[Future[A]]] = new AtomicReference(None)

      def retrieveReservation(reservationAmount: Int): Reservation = {
        val task = getOrRunReservationTask(reservationAmount)

        try {
          // The outer get is Option.get, always Some here; the inner get blocks until the winning
          // thread has run the task.
          val taskResult = task.get.get()

          Reservation(taskResult, task)
        } catch {
          case ee: ExecutionException =>
            // compareAndSet compares references, which works because the exact Some instance
            // stored in the reference is the one held here.
            reservationTaskReference.compareAndSet(task, None) // Make sure to clear the failed task.
            throw new ConnectionBusRuntimeException(s"Failed to retrieve new set of identifiers", ee.getCause)
        }
      }

      @tailrec
      private def getOrRunReservationTask(reservationAmount: Int): Option[Future[A]] =
        // Loops until there is a stored task or this thread wins the race to store its own.
        reservationTaskReference.get.orElse(tryGenerateNewTask(reservationAmount)) match {
          case None => getOrRunReservationTask(reservationAmount)
          case s: Some[Future[A]] => s
        }

      private def tryGenerateNewTask(reservationAmount: Int): Option[Future[A]] = {
        val reserveNewTask = new FutureTask[A](new Callable[A] { // Prepare a task reserving a new range.
          override def call(): A = doReserve(reservationAmount) // On run, reserves new range.
        })

        // Atomically set reserveNewTask, to make sure just one thread wins.
        val newTask: Option[Future[A]] = Some(reserveNewTask)
        if(reservationTaskReference.compareAndSet(None, newTask)) {
          // The winner runs the reservation on its own thread, not on threadPool; losers block in
          // Future.get meanwhile.
          reserveNewTask.run()
          newTask
        } else {
          None
        }
      }

      case class Reservation(value: A, private val task: Option[Future[A]]) {
        def invalidate(): Unit =
          reservationTaskReference.compareAndSet(task, None) //clear current task, if it wasn't yet updated.
      }

    }
  }
}

object IdentifierPoolImpl {
  val MinReservationAmount = 100
  val TargetIntervalMillis = 1000L

  // The least significant bits of each randomized identifier are filled with random bits.
  private[connectionbus] val RandomBitCount = 7
  private[connectionbus] val RandomBitRange = 1 << RandomBitCount
  /**
   * Leaves room for RandomBitCount low bits, so a shifted id plus its random bits fits the mask.
   */
  private[connectionbus] val MaxIdentifier  = 0x00FFFFFFFFFFFFL >>> RandomBitCount
  private[connectionbus] val WarnThreshold  = (MaxIdentifier * 0.9).toLong
  private[connectionbus] val WarnFrequency  = 1000000L
}
