package com.dravivo.basis.connectionbus.requests.types

/**
 * A get request whose query is OQL text.
 */
trait OQLTextGetRequest extends TextGetRequest
