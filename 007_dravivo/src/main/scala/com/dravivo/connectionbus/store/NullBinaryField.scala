/*
 * Declares NullBinaryField, a singleton case object with no fields or methods.
 */
package com.dravivo.connectionbus.store

case object NullBinaryField
