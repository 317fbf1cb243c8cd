/*
 * Named actions take a client context and JSON parameters, returning either an Int or a JSON
 * object.
 */
package com.dravivo.webui.requesthandling;

import spray.json._

trait ExternalClientAction {

  def name: String

  def execute(context: ClientContext, params: JsObject): Either[Int, JsObject]

}
