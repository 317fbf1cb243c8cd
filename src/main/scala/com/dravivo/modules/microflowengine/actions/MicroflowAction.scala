package com.dravivo.modules.microflowengine.actions

/**
 * The runtime form of one action of a microflow, as a MicroflowActionFactory builds it from the
 * model's action.
 */
trait MicroflowAction
