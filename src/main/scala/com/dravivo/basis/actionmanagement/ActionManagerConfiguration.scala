package com.dravivo.basis.actionmanagement

/**
 * Sizes of the action manager's pool of asynchronous actions (at least 10 threads; a queue of
 * at least one place) and how long a shutdown waits for running actions (ms).
 */
case class ActionManagerConfiguration(
  asyncActionMaxPoolSize: Int = 100,
  asyncActionMaxQueueSize: Int = 1000,
  runtimeShutdownGracePeriod: Int = 30000
)
