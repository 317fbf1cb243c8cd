package com.dravivo.core.conf

import java.util.Properties

import scala.util.Try

/** The version of this runtime build. */
object RuntimeVersion {

  /** Version reported when the classes do not run from a packaged build (e.g. from target/classes). */
  val UnpackagedVersion = "0.0.0"

  private lazy val version: String =
    Option(getClass.getPackage).flatMap(p => Option(p.getImplementationVersion))
      .orElse(fromPomProperties)
      .getOrElse(UnpackagedVersion)

  private def fromPomProperties: Option[String] =
    Option(getClass.getResourceAsStream("/META-INF/maven/com.dravivo/backend/pom.properties")).flatMap { in =>
      try Try { val p = new Properties(); p.load(in); p.getProperty("version") }.toOption.flatMap(Option(_))
      finally in.close()
    }

  /** The version from the build's manifest or Maven properties. */
  def getImplementationVersion: String = version
}
