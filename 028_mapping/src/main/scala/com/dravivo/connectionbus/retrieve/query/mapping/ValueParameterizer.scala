/*
 * Swaps literal value nodes for ValueUnknown placeholders that keep the same value, alias and
 * operator type. WhereTerm nodes are walked recursively and changed in place on both sides. Any
 * other column is returned unchanged.
 */
package com.dravivo.connectionbus.retrieve.query.mapping

import com.dravivo.connectionbus.retrieve.query.oql._

object ValueParameterizer {
  def parameterize(selectColumn: SelectColumn): SelectColumn = {
    selectColumn match {
      // ValueDecimal is the only literal read through its value field rather than getValue.
      case i: ValueInt             => generateValueUnknown(i, i.getValue)
      case i: ValueDecimal         => generateValueUnknown(i, i.value)
      case i: ValueBoolean         => generateValueUnknown(i, i.getValue)
      case i: ValueFloat           => generateValueUnknown(i, i.getValue)
      case i: ValueString          => generateValueUnknown(i, i.getValue)
      case i: ValueDate            => generateValueUnknown(i, i.getValue)
      case i: ValueIdentifier      => generateValueUnknown(i, i.getValue)
      case term: WhereTerm => {
        // parameterize both sides of the term in place
        term.setLeftElementField(parameterize(term.getLeftElementField))
        term.setRightElementField(parameterize(term.getRightElementField))
        term
      }
      // Other column kinds come back as the same object, so they keep their literals.
      case _                       => selectColumn
    }
  }

  /**
   * The alias and operator type are copied from the original node, so only the node's class
   * changes.
   */
  private def generateValueUnknown[V <: Value](v: V, value: Any): ValueUnknown = {
    val vu = ValueUnknown.getInstanceWithValue(value)
    vu.setAlias(v.getAlias)
    vu.setOperatorType(v.getOperatorType)
    vu
  }

}
