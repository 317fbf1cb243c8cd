package com.dravivo.connectionbus

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class VersionTest {

  @Test
  def numericPartsAreComparedAsNumbers(): Unit = {
    // "10" sorts after "9" and "3", not before them as text would
    assertTrue(Version.parse("10.0").compareTo(Version.parse("9.6.1")) > 0)
    assertTrue(Version.parse("3.0").compareTo(Version.parse("10.2")) < 0)
  }
}
