/*
 * Pairs a value with a Long height and a parent of the same type.
 */
package com.dravivo.webui.state

case class Node[A](value: A, height: Long, parent: A)
