/*
 * Holds one PlanCosts value in a field whose name contains a space, so it needs backticks.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

case class SubPlan(`Sub Plan`:PlanCosts){}
