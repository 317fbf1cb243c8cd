package com.dravivo.modules.debugger

import java.util.UUID

/** A breakpoint of a flow: the id of the model object (an action of the flow) it stops at. */
abstract class BreakpointInfo(val objectId: UUID)
