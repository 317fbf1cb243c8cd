/*
 * Aliases that let singleton objects and Expand types be named as types.
 */
package com.dravivo.integration.model

package object odata {
  type EmptyExp = EmptyExp.type
  type NullLiteral = NullLiteral.type
  type TrueExpr = TrueExpr.type
  type FalseExpr = FalseExpr.type
  type ExpandList = Expand
  type ExpandItem = Expand.Item
}
