/*
 * Rewrites dotted field references inside an OQL SelectQuery tree into a slash form that separates
 * the attribute from its entity or alias. The companion's normalize entry point first gathers the
 * FROM, JOIN and union locations of the top query. It then passes them as an implicit set down
 * every recursive call, where the set decides which two-part names count as alias references.
 * Clauses are walked top down: some parts are replaced with freshly built copies, while selector
 * names, aggregate expressions and subqueries are changed in place on the existing objects.
 */
package com.dravivo.connectionbus.retrieve.queryconverters

import com.dravivo.connectionbus.retrieve.query.oql._
import scala.collection.JavaConverters._

sealed class SelectQueryNormalizer {

  /**
   * Gathers every FromLocation the query can refer to: the FromLocation elements of its FROM
   * clause (other element kinds are skipped), the location of each join entry, and, recursively,
   * those of each nested union query. A null part adds nothing, so a bare query yields an empty
   * set, and duplicates collapse in the set.
   */
  private def extractFromLocations(selectQuery: SelectQuery): Set[FromLocation] = {

    def emptySet = Set.empty[FromLocation]

    def toFromLocations(a: FromClause): Set[FromLocation] = {
      a.getElements.asScala.collect { case a: FromLocation => a }.toSet
    }

    def toJoinLocations(a: JoinClause): Set[FromLocation] = {
      a.asScala.map(_.getFromLocation()).toSet
    }

    def toUnionLocations(a: java.util.List[SelectQuery]): Set[FromLocation] = {
      a.asScala.flatMap(extractFromLocations(_)).toSet
    }

    val fromLocations = {
      Option(selectQuery.getFrom).fold(emptySet)(toFromLocations)
    }

    val joinLocations = {
      Option(selectQuery.getJoin).fold(emptySet)(toJoinLocations)
    }

    val unionLocations = {
      Option(selectQuery.getSelectQueries).fold(emptySet)(toUnionLocations)
    }

    fromLocations ++ joinLocations ++ unionLocations
  }

  /**
    * Normalizes a {@link SelectQuery} object in-place. Using the explicit names of referenced {@link
    * FromLocation}s and known {@link FromLocation} aliases, fields and other locations are
    * transformed from &lt;module&gt;.&lt;entity&gt;.&lt;attribute&gt; or &lt;alias&gt;.&lt;attribute&gt;
    * to &lt;module&gt;.&lt;entity&gt;/&lt;attribute&gt; or &lt;alias&gt;/&lt;attribute&gt;.
    */
  def normalizeSelectQuery(selectQuery: SelectQuery)(
      implicit locations: Set[FromLocation] = Set.empty
  ): SelectQuery = {
    // Each part is touched only when non-null and is written back through its setter. Nested union
    // queries reuse the caller's implicit locations rather than extracting their own. With the
    // default empty set no alias is known, so only three-part names get rewritten.
    Option(selectQuery.getSelectColumns)
      .foreach(sc => selectQuery.setSelectColumns(normalizeSelectColumns(sc)))
    Option(selectQuery.getJoin)
      .foreach(join => selectQuery.setJoin(normalizeJoin(join)))
    Option(selectQuery.getSelectQueries).foreach(selectQueries => {
      val normalizedQueries = selectQueries.asScala.map(normalizeSelectQuery(_)).toList

      selectQuery.setSelectQueries(normalizedQueries.asJava)
    })
    Option(selectQuery.getWhere)
      .foreach(where => selectQuery.setWhere(normalizeWhereClause(where)))
    Option(selectQuery.getDependentWhereTerm).foreach(term =>
      selectQuery.setDependentWhereTerm(normalizeWhereTerm(term))
    )
    Option(selectQuery.getOrderByTerms)
      .foreach(orderBy => selectQuery.setOrderByTerms(normalizeOrderByTerms(orderBy)))
    Option(selectQuery.getGroupColumns)
      .foreach(groupBy => selectQuery.setGroupColumns(normalizeSelectColumns(groupBy)))
    Option(selectQuery.getHaving)
      .foreach(having => selectQuery.setHaving(normalizeWhereClause(having)))
    selectQuery
  }

  private def normalizeOrderByTerms(
      orderBy: OrderByTerms
  )(implicit fromLocations: Set[FromLocation]) = {
    // Builds a new OrderByTerms, adding each original term after its field is replaced by the
    // normalized column, so terms keep their order.
    orderBy.asScala.foldLeft(new OrderByTerms()) { (nob, i) =>
      nob.addTerm(i.setField(normalizeSelectColumn(i.getField)))
    }
  }

  private def normalizeSelectColumns(
      sc: SelectColumns
  )(implicit fromLocations: Set[FromLocation]) = {
    // Normalizes each column into a new SelectColumns and carries over the distinct flag; this is
    // used for GROUP BY columns as well.
    val normalizedGroupBy = sc.asScala.map(normalizeSelectColumn(_))
    new SelectColumns(normalizedGroupBy.toSeq: _*).setDistinct(sc.isDistinct)
  }

  private def normalizeSelectColumn(
      sc: SelectColumn
  )(implicit fromLocations: Set[FromLocation]): SelectColumn = {

    // The first matching type wins, and unmatched kinds pass through untouched. Whatever a branch
    // returns is dropped and sc itself is returned, so a branch reaches the caller only through
    // changes it makes on objects that sc holds. A subquery sees the outer locations plus its own,
    // so it can use enclosing aliases as well as those of its own FROM.
    sc match {
      case df: ExtendedFunction  => normalizeExtendedFunction(df)
      case af: AggregateExpr     => normalizeAggregateExpr(af)
      case ce: CaseExpr          => normalizeCaseExpr(ce)
      case sg: SelectColumnGroup => normalizeSelectColumnGroup(sg)
      case sl: SelectorLocation  => normalizeSelectorLocation(sl)
      case sq: SubQuery          => normalizeSelectQuery(sq.getQuery)(fromLocations ++ extractFromLocations(sq.getQuery))
      case _                     => /* no normalization required */
    }
    sc
  }

  /**
   * Each argument column is normalized for its in-place changes; the returned columns are not
   * stored back.
   */
  private def normalizeExtendedFunction(ef: ExtendedFunction)(
      implicit fromLocations: Set[FromLocation]
  ) = ef.getSelectColumnsIterator.asScala.foreach(normalizeSelectColumn(_))

  private def normalizeJoin(join: JoinClause)(
      implicit fromLocations: Set[FromLocation]
  ) = {
    // Each join entry's where clause is swapped for a normalized copy, while the JoinClause object
    // and its locations are kept.
    join.getElements.asScala.foreach { jc =>
      Option(jc.getWhereClause).foreach(wc => jc.setWhereClause(normalizeWhereClause(wc)))
    }
    join
  }

  private def normalizeAggregateExpr(
      ae: AggregateExpr
  )(implicit fromLocations: Set[FromLocation]) = ae.setExpr(normalizeSelectColumn(ae.getExpr()))

  private def normalizeCaseExpr(ce: CaseExpr)(implicit fromLocations: Set[FromLocation]) = {

    // The copy keeps alias and operator type and gets normalized switch and else expressions. The
    // when clauses are then appended in their original order, with both sides normalized.
    val initial = {
      val nce = new CaseExpr
      nce.setAlias(ce.getAlias())
      nce.setOperatorType(ce.getOperatorType())
      nce.setSwitchExpr(normalizeSelectColumn(ce.getSwitchExpr()))
      nce.setElseExpr(normalizeSelectColumn(ce.getElseExpr()))
      nce
    }

    ce.getWhenClauses.asScala.foldLeft(initial) { (accu, wc) =>
      accu.addWhen(
        normalizeSelectColumn(wc.getWhenExpr()),
        normalizeSelectColumn(wc.getThenExpr())
      )
    }
  }

  private def normalizeSelectColumnGroup(
      sg: SelectColumnGroup
  )(implicit fromLocations: Set[FromLocation]) = {

    val initial = {
      val nsg = new SelectColumnGroup
      nsg.setAlias(sg.getAlias())
      nsg.setOperatorType(sg.getOperatorType())
      nsg
    }
    sg.getColumns.asScala.foldLeft(initial) { (accu, sc) =>
      accu.add(normalizeSelectColumn(sc))
    }
  }

  private def normalizeSelectorLocation(sl: SelectorLocation)(
      implicit fromLocations: Set[FromLocation]
  ) = {
    // The name is replaced only when normalize returns Some.
    normalize(sl.getName()).foreach(sl.setName(_))
  }

  // Returns the slash-separated form of a dotted location name, or None if it needs no change
  private def normalize(name: String)(implicit fromLocations: Set[FromLocation]): Option[String] = {
    def isFromLocation(alias: String) = {
      fromLocations.exists(fl => fl.getAlias() == alias)
    }

    // Without a slash, "m.e.a" becomes "m.e/a", and "t.a" becomes "t/a" only if some location has
    // alias t. One-part names, two-part names with an unknown alias and four-part names all give
    // None. With a slash, only the text after the last slash is inspected. So "p/m.e.a" becomes
    // "p/m.e/a", while an already normalized "m.e/a" leaves "a", which yields None, so a second
    // pass changes nothing.
    name.lastIndexOf('/') match {
      case -1 => {
        name.split('.') match {
          case Array(module, entity, attribute) =>
            Some(s"${module}.${entity}/${attribute}")
          case Array(alias, attribute) if isFromLocation(alias) =>
            Some(s"${alias}/${attribute}")
          case _ => None
        }
      }
      case n @ _ => {
        val (left, right) = name.splitAt(n + 1)
        right.split('.') match {
          case Array(module, entity, attribute) =>
            Some(s"${left}${module}.${entity}/${attribute}")
          case _ => None
        }
      }
    }
  }

  private def normalizeWhereClauseItem(item: WhereClauseItem)(
      implicit fromLocations: Set[FromLocation]
  ) = {
    // Any item that is neither a WhereTerm nor a WhereClause fails with a MatchError.
    item match {
      case wt: WhereTerm   => normalizeWhereTerm(wt)
      case wc: WhereClause => normalizeWhereClause(wc)
    }
  }

  private def normalizeWhereTerm(wt: WhereTerm)(implicit fromLocations: Set[FromLocation]) = {

    // A new term with both fields normalized, copying the constraints flag, the deny flag and the
    // metaobject access ids from the original.
    new WhereTerm(
      wt.getWhereTermOperatorType(),
      normalizeSelectColumn(wt.getLeftElementField()),
      normalizeSelectColumn(wt.getRightElementField())
    ).setConstraintsQueryTerm(wt.isConstraintsQueryTerm())
      .setDeny(wt.mustDeny())
      .setMetaobjectAccessIds(wt.getMetaobjectAccessIds())
  }

  private def normalizeWhereClause(wc: WhereClause)(implicit fromLocations: Set[FromLocation]): WhereClause = {

    val initial = {
      // Rebuilds the clause with the same operator type and deny flag. Items are added in their
      // original order, and nested clauses recurse through normalizeWhereClauseItem.
      val nwc = new WhereClause(wc.getWhereClauseOperatorType)
      nwc.setDeny(wc.mustDeny)
      nwc
    }
    wc.getItems.asScala.foldLeft(initial)((accu, i) => accu.addItem(normalizeWhereClauseItem(i)))
  }
}

object SelectQueryNormalizer {

  /**
   * Delegates to the implicit wrapper and returns the same, now mutated, query instance.
   */
  def normalize(selectQuery: SelectQuery): SelectQuery = {
    selectQuery.normalize
  }

  implicit class SelectQueryNormalizerWrapper(selectQuery: SelectQuery) {

    def normalize: SelectQuery = {
      val normalizer = new SelectQueryNormalizer
      // Locations come only from the top query and its unions; a subquery's own locations are
      // added later, when its SubQuery column is reached.
      implicit val fromLocations = normalizer.extractFromLocations(selectQuery)
      normalizer.normalizeSelectQuery(selectQuery)
    }
  }
}
