/*
 * FutureTask that reports its own completion to its LimitedExecutor.
 */
package com.dravivo.connectionbus.retrieve

import java.util.concurrent.{Callable, FutureTask}

class FutureTaskImpl[A](executor: LimitedExecutor, callable: Callable[A]) extends FutureTask[A](callable) {

  override protected def done(): Unit = {
    // FutureTask calls done() on success, failure or cancellation alike.
    executor.done()
    super.done()
  }

}
