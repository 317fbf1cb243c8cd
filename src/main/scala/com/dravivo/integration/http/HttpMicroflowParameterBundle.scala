package com.dravivo.integration.http

import cats.Eval
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * What an authentication step already made of a request for the microflow that answers it: the body
 * (read once, when first asked for), and the System.HttpRequest / System.HttpResponse objects, if
 * made.
 */
final case class HttpMicroflowParameterBundle(content: Eval[Array[Byte]],
                                              httpRequest: Option[IDravivoObject] = None,
                                              httpResponse: Option[IDravivoObject] = None)
