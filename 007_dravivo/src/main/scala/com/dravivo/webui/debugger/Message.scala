/*
 * Wraps a single org.json object as a debugger message.
 */
package com.dravivo.webui.debugger

import org.json.JSONObject

case class Message(msg: JSONObject)
