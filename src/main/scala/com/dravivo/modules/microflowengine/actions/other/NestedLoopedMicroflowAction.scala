package com.dravivo.modules.microflowengine.actions.other

import com.dravivo.modules.microflowengine.actions.MicroflowAction

/**
 * The action running the body of a loop, a microflow structure of its own named by the input constant
 * "microflowStructure". The plain engine of this runtime runs no loops, so no action of this kind is built; the
 * debugger looks for breakpoints in loop bodies through it.
 */
abstract class NestedLoopedMicroflowAction extends MicroflowAction
