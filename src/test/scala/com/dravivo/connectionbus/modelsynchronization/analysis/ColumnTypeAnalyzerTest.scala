/*
 * Tests ColumnTypeAnalyzer.setColumnChanges by calling it on two attributes that differ only in
 * type and reading the flags it leaves on a ColumnChangeInfo. The model's attribute is passed
 * first and the database's second. plan turns the returned boolean and the flags into a single
 * label, and the test checks that label against a table of type pairs.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import java.util.UUID

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{Attribute, Entity}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.{ColumnChangeInfo, TableChangeInfo}
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.MemberDataType._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Which attribute type changes the synchronization makes in place, and which rebuild the column (its data is lost). */
class ColumnTypeAnalyzerTest {

  /**
   * The label comes from three values: "none" means nothing changed and no flag is set, "alter"
   * means changed with only the alter flag, and "rebuild" means changed with both drop and create.
   * Any other mix is returned as "inconsistent" with the tuple, so the failing assertion shows the
   * flags.
   */
  private def plan(dbType: MemberDataType, modelType: MemberDataType): java.lang.String = {
    val entity = Entity(UUID.randomUUID, "Shop.Order", "shop$order", null, Nil, isRemote = false)
    // Both attributes get this id and the same names, so the type is their only difference.
    val id = UUID.randomUUID
    // A fresh info object on each call, so the flags read afterwards come from this call alone.
    val info = new ColumnChangeInfo(new TableChangeInfo(null, null), null, null)
    val changed = ColumnTypeAnalyzer.setColumnChanges(
      Attribute(id, entity, "Qty", "qty", modelType), Attribute(id, entity, "Qty", "qty", dbType), info, null)
    (changed, info.shouldAlterColumnType, info.shouldDropColumn && info.shouldCreateColumn) match {
      case (false, false, false) => "none"
      case (true, true, false) => "alter"
      case (true, false, true) => "rebuild"
      case other => s"inconsistent $other"
    }
  }

  /**
   * Each tuple is (database type, model type, expected label). For example, Integer to Long widens
   * and is altered in place, while Long to Integer narrows and is rebuilt.
   */
  @Test
  def typeChangesThatKeepTheDataAreAlteredInPlace(): Unit = Seq(
    (String(Some(200)), Integer(), "rebuild"),
    (Integer(), String(Some(200)), "alter"),
    (Integer(), String(Some(10)), "rebuild"), // an int needs 11 characters
    (Integer(), String(Some(11)), "alter"),
    (MemberDataType.Boolean(), String(Some(4)), "rebuild"),
    (String(Some(200)), String(Some(50)), "alter"),
    (String(Some(200)), String(None), "alter"),
    (String(Some(200)), String(Some(200)), "none"),
    (MemberDataType.Long(), Autonumber(), "none"),
    (Integer(), MemberDataType.Long(), "alter"),
    (MemberDataType.Long(), Integer(), "rebuild"),
    (Integer(), Decimal(), "alter"),
    (Decimal(), Integer(), "rebuild"), // 20 integer digits do not fit in an int
    (Enum(List("a", "b")), String(Some(200)), "alter")
  ).foreach { case (dbType, modelType, expected) => assertEquals(expected, plan(dbType, modelType), s"$dbType -> $modelType") }
}
