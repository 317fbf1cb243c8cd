package com.dravivo.connectionbus.mapping.names

import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.OracleMapper
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSqlMapper
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NameShorteningTest {

  @Test
  def shortenNameSharesTheRoomOutOverTheParts(): Unit = {
    // fits: unchanged
    assertEquals("Shop.Order", NameUtil.shortenName("Shop.Order", 10))
    // 19 characters for 13 + 15: 8.8 and 10.2 round down to 8 and 10, the one left goes to the shortest share
    assertEquals("MyFirstMo.CustomerAd", NameUtil.shortenName("MyFirstModule.CustomerAddress", 20))
    // a short part keeps its whole length
    assertEquals("X.VeryLongEn", NameUtil.shortenName("X.VeryLongEntityNameHere", 12))
    // equal shares: the character left over goes to the later part
    assertEquals("abc.fghi", NameUtil.shortenName("abcde.fghij", 8))
    // no room for a character per part: the name is cut
    assertEquals("a.b.c", NameUtil.shortenName("a.b.c.d", 5))
  }

  @Test
  def databaseNamesAreShortenedLowerCasedAndNumberedPerAttempt(): Unit = {
    val postgres = new PostgreSqlMapper
    assertEquals("myfirstmodule$customeraddress", postgres.getDatabaseName("MyFirstModule.CustomerAddress"))
    // Oracle: 30 characters, upper case; the attempt number takes room from the name
    val oracle = new OracleMapper
    assertEquals("MYFIRSTMODULE$CUSTOMERADDRESS", oracle.getDatabaseName("MyFirstModule.CustomerAddress"))
    assertEquals("MYFIRSTMODU$CUSTOMERADDRESSL12", oracle.getDatabaseName("MyFirstModule.CustomerAddressLine", 12))
  }
}
