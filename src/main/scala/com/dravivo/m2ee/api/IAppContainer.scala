package com.dravivo.m2ee.api

/**
 * The container the runtime runs in. It serves the runtime's request handlers and runs the admin and monitoring
 * actions the runtime registers on request from outside the process.
 */
trait IAppContainer {
  /** An action that changes the runtime (DDL, configuration, admin user, licence, ...). */
  def registerAdminAction(action: AdminAction): Unit

  /** An action that only reports (status, about, statistics, health, ...). */
  def registerMonitoringAction(action: AdminAction): Unit
}
