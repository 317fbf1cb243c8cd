package com.dravivo.basis.connectionbus.requests.types

/**
 * A get request whose query is XPath text.
 */
trait XPathTextGetRequest extends TextGetRequest
