package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import scala.xml.XML

/** Timezone converter for SQL Server. This class can convert the IANA timezone format (i.e "Europe/Amsterdam") to the
  * Windows timezone format (i.e. "W. Europe Standard Time").
  */
object SQLServerTimeZoneConverter extends SQLServerTimeZoneConverter

trait SQLServerTimeZoneConverter {

  private[sqlserver] lazy val ianaAliases = {
    val root = XML.load(getClass.getResource("/timezoneAliases.xml"))
    val types = root \ "keyword" \ "key" \ "type"
    val typesWithAlias = types.collect { case node if (node \ "@alias").nonEmpty => (node \ "@alias").text }
    val aliases = typesWithAlias.collect { case alias if (alias.contains(" ")) => alias.split(" ") }

    // The first name in each alias list is the target; later names map to it, so "A B C" gives B
    // -> A and C -> A.
    aliases.flatMap(arr => arr.tail.map(t => Map(t -> arr.head))).reduce(_ ++ _)
  }

  private[sqlserver] lazy val iana2Windows = {

    val xml = XML.load(getClass.getResource("/windowsZones.xml"))
    val mapZones = xml \ "windowsZones" \ "mapTimezones" \ "mapZone"

    mapZones.foldLeft(Map[String, String]())((map, n) => {
      val ianaType    = (n \ "@type").text
      val windowsType = (n \ "@other").text

      // A type may list several space-separated IANA names; each maps to this Windows ID, later
      // entries overwriting earlier ones.
      ianaType.split(" ").foldLeft(map)((map, t) => map ++ Map(t -> windowsType))
    })
  }

  /** From: IANA tz database format, Output: Windows Time Zone ID
    */
  def fromIanaToWindowsTimeZone(timeZone: String): Option[String] =
    iana2Windows.get(unaliasIanaTimeZone(timeZone))

  private[sqlserver] def unaliasIanaTimeZone(ianaTZAlias: String): String =
    ianaAliases.getOrElse(ianaTZAlias, ianaTZAlias)
}
