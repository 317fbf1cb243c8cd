/*
 * Empty marker trait that lets clause nodes serve as children.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

trait QueryExpression
