package com.dravivo.datastorage.oqltree.analysis

import com.dravivo.datastorage.oqltree.expressions.LeafExpression

/** `*` or `table.*` in a projection before it is expanded to the attributes it stands for. */
abstract class UnresolvedStar(table: Option[String]) extends LeafExpression
