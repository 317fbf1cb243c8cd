/*
 * Groups the optional statsd, JMX and InfluxDB registry settings with the application's tags. The
 * JMX settings add an enabled flag that is false unless set, and a domain that falls back to
 * Micrometer's default.
 */
package com.dravivo.basis.conf

import io.micrometer.core.instrument.config.validate.PropertyValidator
import io.micrometer.influx.InfluxConfig
import io.micrometer.jmx.JmxConfig
import io.micrometer.statsd.StatsdConfig

trait MicrometerConfiguration {
  def statsd: Option[StatsdConfig]
  def jmx: Option[MxJmxConfig]
  def influxdb: Option[InfluxConfig]
  def applicationTags: Map[String, String]

  trait MxJmxConfig extends JmxConfig {
    def enabled: Boolean = PropertyValidator.getBoolean(this, "enabled").orElse(false)
    override def domain(): String =
      PropertyValidator.getString(this, "domain").orElse(super.domain())
  }
}
