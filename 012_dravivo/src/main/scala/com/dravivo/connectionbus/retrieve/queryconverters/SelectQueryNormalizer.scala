/*
 * Normalizes an OQL select query tree by walking its select columns, joins, nested queries, where
 * and having clauses, order-by terms and group columns. normalizeSelectQuery is the entry point,
 * and normalizeSelectColumn sends each column to a handler by its type. Subqueries loop back into
 * normalizeSelectQuery. Some nodes are changed in place and others are rebuilt. The overridable
 * normalizeValue, normalize and normalizeWhereTerm leave things unchanged in the base class. The
 * final subclass turns Value columns into ValueUnknown and compares an EQUAL term that has no
 * right operand against true.
 */
package com.dravivo.connectionbus.retrieve.queryconverters

import com.dravivo.connectionbus.retrieve.query.oql._

import scala.collection.JavaConverters._

sealed abstract class SelectQueryNormalizerBase {

  /**
   * Changes selectQuery in place and returns the same instance; each part that is null is skipped
   * through Option. Group columns reuse normalizeSelectColumns, so their distinct flag is carried
   * over.
   */
  final def normalizeSelectQuery(selectQuery: SelectQuery): SelectQuery = {
    Option(selectQuery.getSelectColumns) foreach { sc =>
      selectQuery.setSelectColumns(normalizeSelectColumns(sc))
    }

    Option(selectQuery.getJoin) foreach { join =>
      selectQuery.setJoin(normalizeJoin(join))
    }

    Option(selectQuery.getSelectQueries) foreach { selectQueries =>
      // Each nested query is normalized recursively, and the rebuilt list replaces the original.
      val normalizedQueries = selectQueries.asScala.map(normalizeSelectQuery(_)).toList
      selectQuery.setSelectQueries(normalizedQueries.asJava)
    }

    Option(selectQuery.getWhere) foreach { where =>
      selectQuery.setWhere(normalizeWhereClause(where))
    }

    Option(selectQuery.getDependentWhereTerm) foreach { dependentWhereTerm =>
      selectQuery.setDependentWhereTerm(normalizeWhereTerm(dependentWhereTerm))
    }

    Option(selectQuery.getOrderByTerms) foreach { orderBy =>
      selectQuery.setOrderByTerms(normalizeOrderByTerms(orderBy))
    }

    Option(selectQuery.getGroupColumns) foreach { groupBy =>
      selectQuery.setGroupColumns(normalizeSelectColumns(groupBy))
    }

    Option(selectQuery.getHaving) foreach { having =>
      selectQuery.setHaving(normalizeWhereClause(having))
    }

    selectQuery
  }

  private def normalizeOrderByTerms(orderBy: OrderByTerms): OrderByTerms = {
    // Builds a new OrderByTerms, but each existing term is changed in place through setField
    // before it is added.
    orderBy.asScala.foldLeft(new OrderByTerms){ (nob, i) => nob.addTerm(i.setField(normalizeSelectColumn(i.getField))) }
  }

  private def normalizeSelectColumns(sc: SelectColumns): SelectColumns = {
    val normalizedGroupBy: Iterable[SelectColumn] = sc.asScala map normalizeSelectColumn
    // A new SelectColumns is built, so the distinct flag must be copied, or it would be lost.
    new SelectColumns(normalizedGroupBy.toArray: _*).setDistinct(sc.isDistinct)
  }

  /**
   * A null column matches no type pattern, so it reaches the default case and comes back as null;
   * for example, a missing else expression stays null.
   */
  private def normalizeSelectColumn(sc: SelectColumn): SelectColumn = sc match {
    case c: ExtendedFunction => normalizeExtendedFunction(c)
    case c: AggregateExpr    => normalizeAggregateExpr(c)
    case c: CaseExpr         => normalizeCaseExpr(c)
    case c: SelectColumnGroup=> normalizeSelectColumnGroup(c)
    case c: SelectorLocation => normalizeSelectorLocation(c)
    case c: SubQuery         => normalizeSubQuery(c)
    case c: Value            => normalizeValue(c)
    case _                   => sc
  }

  private def normalizeExtendedFunction(ef: ExtendedFunction): ExtendedFunction = {
    val iter = ef.getSelectColumnsIterator
    while (iter.hasNext) {
        // Setting after next replaces the element just returned, so the arguments are rewritten in
        // place.
        iter.set(normalizeSelectColumn(iter.next))
    }
    ef
  }

  private def normalizeJoin(join: JoinClause): JoinClause = {
    join.getElements.asScala foreach { jc =>
      Option(jc.getWhereClause) foreach { whereClause =>
        jc.setWhereClause(normalizeWhereClause(whereClause))
      }
    }

    join
  }

  private def normalizeAggregateExpr(ae: AggregateExpr): AggregateExpr = {
    ae.setExpr(normalizeSelectColumn(ae.getExpr))
  }

  private def normalizeCaseExpr(ce: CaseExpr): CaseExpr = {
    // A new CaseExpr is built; alias and operator type are copied, and the when pairs are added
    // back in their original order.
    val nce = new CaseExpr
    nce.setAlias(ce.getAlias)
    nce.setOperatorType(ce.getOperatorType)
    nce.setSwitchExpr(normalizeSelectColumn(ce.getSwitchExpr))
    nce.setElseExpr(normalizeSelectColumn(ce.getElseExpr))

    ce.getWhenClauses.asScala.foldLeft(nce) { (accu, wc) =>
      accu.addWhen(normalizeSelectColumn(wc.getWhenExpr), normalizeSelectColumn(wc.getThenExpr))
    }
  }

  private def normalizeSelectColumnGroup(sg: SelectColumnGroup): SelectColumnGroup = {
    val nsg = new SelectColumnGroup
    nsg.setAlias(sg.getAlias)
    nsg.setOperatorType(sg.getOperatorType)

    sg.getColumns.asScala.foldLeft(nsg) { (accu, sc) =>
      accu.add(normalizeSelectColumn(sc))
    }
  }

  private def normalizeSelectorLocation(sl: SelectorLocation): SelectorLocation = {
    // When normalize returns None, the existing name is kept.
    normalize(sl.getName) foreach sl.setName
    sl
  }

  private def normalizeSubQuery(sq: SubQuery): SubQuery = {
    sq.setQuery(normalizeSelectQuery(sq.getQuery))
    sq
  }

  def normalizeValue(value: Value): Value = value

  def normalize(name: String): Option[String] = Some(name)

  /**
   * Only these two item kinds are handled; any other subtype throws a MatchError.
   */
  private def normalizeWhereClauseItem(item: WhereClauseItem): WhereClauseItem with Cloneable { def setDeny(deny: Boolean): WhereClauseItem with Cloneable } = item match {
    case item: WhereTerm   => normalizeWhereTerm(item)
    case item: WhereClause => normalizeWhereClause(item)
  }
  
  def normalizeWhereTerm(wt: WhereTerm): WhereTerm = 
    // Returns a new term with both operands normalized and its constraints flag, deny flag and
    // access ids copied over.
    new WhereTerm(wt.getWhereTermOperatorType, 
        normalizeSelectColumn(wt.getLeftElementField), 
        normalizeSelectColumn(wt.getRightElementField))
          .setConstraintsQueryTerm(wt.isConstraintsQueryTerm)
          .setDeny(wt.mustDeny)
          .setMetaobjectAccessIds(wt.getMetaobjectAccessIds)

  private def normalizeWhereClause(wc: WhereClause): WhereClause = {
    // The deny flag is copied first, then every item is normalized recursively into the new
    // clause.
    val nwc = new WhereClause(wc.getWhereClauseOperatorType)
    nwc.setDeny(wc.mustDeny)

    wc.getItems.asScala.foldLeft(nwc) { (accu, i) =>
      accu.addItem(normalizeWhereClauseItem(i))
    }
  }
}

final class OriginalSelectQueryNormalizer extends SelectQueryNormalizerBase {
  // An equality without a right operand is compared against true
  override def normalizeWhereTerm(whereTerm: WhereTerm): WhereTerm = {
    // The super call runs first so the operands are already normalized. For example, an EQUAL term
    // with left column x and a null right side becomes x = true.
    val wt = super.normalizeWhereTerm(whereTerm)
    if (WhereTerm.WhereTermOperatorType.EQUAL == wt.getWhereTermOperatorType &&
      Option(wt.getRightElementField) == None) {
      wt.setRightElementField(ValueBoolean.getInstanceTrue)
    }
    wt
  }

  /**
   * Every literal reached as a column is replaced with the unknown-value singleton.
   */
  override def normalizeValue(value: Value): Value = ValueUnknown.getInstance()
}
