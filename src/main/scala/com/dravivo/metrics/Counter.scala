package com.dravivo.metrics

/** A monotonically increasing metric. */
trait Counter {
  def increment(): Unit
}
