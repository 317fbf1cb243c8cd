package com.dravivo.metrics

import io.micrometer.core.instrument.simple.SimpleMeterRegistry
import io.micrometer.core.instrument.{MeterRegistry, Counter => MicrometerCounter}

/**
 * The runtime's own metrics, registered in a Micrometer registry (an in-memory one unless given).
 * Names are checked by a NameCheck before a meter is created.
 */
class InternalMetrics(val registry: MeterRegistry) {

  def this() = this(new SimpleMeterRegistry())

  /** Starts building a counter; throws IllegalArgumentException when nameCheck rejects name. */
  def createCounter(name: String, nameCheck: InternalMetrics.NameCheck): InternalMetrics.CounterBuilder = {
    nameCheck.check(name)
    new InternalMetrics.CounterBuilder(registry, name, Map.empty)
  }
}

object InternalMetrics {
  /** Prefix of the names of the runtime's internal metrics. */
  val InternalPrefix = "mx.runtime."

  trait NameCheck {
    /** Throws IllegalArgumentException for a name that is not allowed. */
    def check(name: String): Unit
  }

  object NameCheck {
    /** Internal metric names must start with InternalPrefix. */
    val internalPrefixCheck: NameCheck = (name: String) =>
      if (name == null || !name.startsWith(InternalPrefix))
        throw new IllegalArgumentException(s"Internal metric name '$name' does not start with '$InternalPrefix'")
  }

  class CounterBuilder private[InternalMetrics](registry: MeterRegistry, name: String, tags: Map[String, String]) {
    /** Adds a tag; a null value is recorded as the empty string. */
    def withTag(key: String, value: String): CounterBuilder =
      new CounterBuilder(registry, name, tags + (key -> Option(value).getOrElse("")))

    /** Registers the counter (or finds the one with the same name and tags). */
    def build(): Counter = {
      val counter = tags.foldLeft(MicrometerCounter.builder(name)) { case (b, (k, v)) => b.tag(k, v) }.register(registry)
      () => counter.increment()
    }
  }
}
