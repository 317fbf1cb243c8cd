/*
 * Prints one filter expression with the ODATA3 printer and with the ODATA4 printer, and compares
 * the resulting $filter text. Text literals are quoted the same way in both versions.
 */
package com.dravivo.integration.data.odata

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata.BinaryOperations.{And, Equal, Greater, Substring}
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelODataVersion
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The $filter text sent to a consumed service follows its OData version and quotes text literals. */
class PrettyPrinterTest {

  /**
   * Groups two comparisons under And. The quote in O'Brien and the Long-typed number are the parts
   * whose printed form is checked.
   */
  private val filter = BinaryExp(And,
    BinaryExp(Equal, Property("Name"), StringLiteral("O'Brien")),
    BinaryExp(Greater, Property("Number"), Number("5", DataTypes.Long)))

  @Test
  def literalsAndFunctionsAsTheVersionWritesThem(): Unit = {
    // A quote inside a literal is doubled. OData 3 adds the L suffix to a Long, while OData 4
    // writes the bare digits.
    assertEquals("((Name eq 'O''Brien') and (Number gt 5L))", new PrettyPrinter(ModelODataVersion.ODATA3).prettyPrint(filter))
    assertEquals("((Name eq 'O''Brien') and (Number gt 5))", new PrettyPrinter(ModelODataVersion.ODATA4).prettyPrint(filter))
    // Substring holds the part first and the whole second. OData 3 keeps that order in
    // substringof, and OData 4 swaps it in contains.
    val contains = BinaryExp(Substring, StringLiteral("nn"), Property("Name"))
    assertEquals("substringof('nn',Name)", new PrettyPrinter(ModelODataVersion.ODATA3).prettyPrint(contains))
    assertEquals("contains(Name,'nn')", new PrettyPrinter(ModelODataVersion.ODATA4).prettyPrint(contains))
  }
}
