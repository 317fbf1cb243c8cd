/*
 * Provides a linear state machine. Each state in an ordered list is paired with a deferred effect,
 * the head is the current state, and skip() advances to the next state.
 */
package com.dravivo.connectionbus.modelsynchronization

object SimpleStateMachine {
  type Effect[A] = () => A

  class SimpleStateMachine[A, B](private val initialStates: List[(A, Effect[B])]) {
    private var remaining: List[(A, Effect[B])] = initialStates

    /**
     * The machine counts as finished while one entry remains, and the last entry is never dropped,
     * so head stays defined.
     */
    def isFinished: Boolean =
      remaining.tail.isEmpty

    def state(): A =
      remaining.head._1

    def effect(): B =
      remaining.head._2()

    def skip(): SimpleStateMachine[A, B] = {
      if (isFinished) throw new IllegalStateException("Already in final state")
      remaining = remaining.tail
      this
    }
  }

  def apply[A, B](
      state: (A, Effect[B]),
      states: (A, Effect[B])*
  ): SimpleStateMachine[A, B] = {
    new SimpleStateMachine[A, B](state :: states.toList)
  }
}
