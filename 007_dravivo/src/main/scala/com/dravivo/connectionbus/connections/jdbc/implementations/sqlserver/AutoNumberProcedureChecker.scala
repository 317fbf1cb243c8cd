/*
 * Checks whether the connected SQL Server database already has the dbo.usp_nextsequencevalue
 * stored procedure, and builds the DDL that creates it. The procedure adds one to the counter in
 * the sequence table row whose name column equals its argument, and it returns the new value.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import java.sql.Connection

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants

object AutoNumberProcedureChecker {
  def isValid(connection: Connection): Boolean = {
    // The lookup uses the connection's current catalog, the "dbo" schema and the exact procedure
    // name, so isValid is true when at least one matching row exists; the finally block closes the
    // result set even if next throws.
    val procedures = connection.getMetaData.getProcedures(connection.getCatalog, "dbo", "usp_nextsequencevalue")
    try procedures.next
    finally procedures.close()
  }

  def getAutoNumberProcedure(mc: MappingConstants): SQLCommand =
    // The placeholders are filled in this order: the sequence table, the current-value column
    // twice (as the target and as the source of the increment), then the name column.
    new SqlCommandImpl((
      "CREATE PROCEDURE [dbo].[usp_nextsequencevalue]\n" +
        "@SeqName nvarchar(128)\n" +
        "AS\n" +
        "BEGIN\n" +
        "DECLARE @NewSeqVal bigint\n" +
        "SET NOCOUNT ON\n" +
        "UPDATE [%s]\n" +
        "SET @NewSeqVal = [%s] = [%s] + 1\n" +
        "WHERE [%s] = @SeqName\n" +
        "RETURN @NewSeqVal\n" +
        "END").format(mc.getSequence, mc.getSequenceCurrentValue, mc.getSequenceCurrentValue, mc.getSequenceName))
}
