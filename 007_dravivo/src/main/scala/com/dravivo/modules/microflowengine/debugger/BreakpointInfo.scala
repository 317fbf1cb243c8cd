/*
 * Plain holder pairing a microflow name and object id with condition text.
 */
package com.dravivo.modules.microflowengine.debugger

import java.util.UUID

class BreakpointInfo(val microflowName: String,
                     val objectId: UUID,
                     val conditionText: String)
