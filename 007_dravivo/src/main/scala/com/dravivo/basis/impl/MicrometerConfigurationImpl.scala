/*
 * Exposes Micrometer registry settings for Influx, JMX and StatsD, plus application tags, as an
 * OSGi component that reads them from four registered map parameters. Each exporter accessor wraps
 * its map in an anonymous MapBasedConfig that answers Micrometer's key lookups, or returns None
 * when the map is empty. After each configuration update, keys outside the supported lists are
 * logged, though they are still passed through.
 */
package com.dravivo.basis.impl

import com.dravivo.basis.conf.MicrometerConfiguration
import com.dravivo.basis.impl.MicrometerConfigurationImpl._
import com.dravivo.configuration.Configuration.{MapOf, StringType, Type}
import com.dravivo.configuration.{ConfigParam, Configuration, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.{ILogManager, ILogNode}
import io.micrometer.core.instrument.config.MeterRegistryConfig
import io.micrometer.core.instrument.dropwizard.DropwizardConfig
import io.micrometer.influx.InfluxConfig
import io.micrometer.jmx.JmxConfig
import io.micrometer.statsd.StatsdConfig
import org.osgi.service.component.annotations._
import org.osgi.service.event.EventHandler

/**
 * Published both as the configuration service and as an event handler subscribed to
 * configuration-updated and model-loaded topics.
 */
@Component(
    service = Array(classOf[MicrometerConfiguration], classOf[EventHandler]),
    property = Array(
        "event.topics:String=com/dravivo/events/configuration/updated",
        "event.topics:String=com/dravivo/events/model/loaded"
    )
)
class MicrometerConfigurationImpl @Activate()(
    @Reference private[this] val logManager: ILogManager,
    @Reference private[this] val configurationRegistry: ConfigurationRegistry
) extends MicrometerConfiguration with Configuration with ConfigurationEventHandler {

    private val Influxdb         = register[Map[String, String]]("Micrometer.Influxdb",         MapOf(ValueType), Map.empty)
    private val Jmx              = register[Map[String, String]]("Micrometer.Jmx",              MapOf(ValueType), Map.empty)
    private val Statsd           = register[Map[String, String]]("Micrometer.Statsd",           MapOf(ValueType), Map.empty)
    private val ApplicationTags  = register[Map[String, String]]("Micrometer.ApplicationTags",  MapOf(StringType),  Map.empty)

    // Runs only after the four register calls above, so those parameters have been registered by
    // the time keys is handed to the registry.
    configurationRegistry.registerConfigurationParams(keys)

    override val logger: ILogNode = logManager.getLogNode("Core")

    /**
     * An empty Influxdb map gives None, so an unconfigured exporter yields no config object at
     * all.
     */
    override def influxdb: Option[InfluxConfig]         = MapBasedConfig(Influxdb.value, m => new MapBasedConfig(m) with InfluxConfig)
    /**
     * One object serves the JMX and Dropwizard config traits and MxJmxConfig, all reading the same
     * Jmx map.
     */
    override def jmx: Option[MxJmxConfig]               = MapBasedConfig(Jmx.value, m => new MapBasedConfig(m) with MxJmxConfig with JmxConfig with DropwizardConfig)
    override def statsd: Option[StatsdConfig]           = MapBasedConfig(Statsd.value, m => new MapBasedConfig(m) with StatsdConfig)
    override def applicationTags: Map[String, String]   = ApplicationTags.value

    override def getConfiguration: Configuration = this

    /**
     * The parent update runs first, then each map's keys are compared against its supported list.
     * For example, Statsd keys host, port and buffer log 'buffer' under Micrometer/Statsd.
     */
    override protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit = {
        super.afterConfigurationUpdated(configKeys)
        val unsupportedSettings = Map(
            "Influxdb"  -> (Influxdb.value.keySet  -- SupportedInfluxdbSettings),
            "Jmx"       -> ( Jmx.value.keySet      -- SupportedJmxSettings),
            "Statsd"    -> (Statsd.value.keySet    -- SupportedStatsdSettings)
        )
        // Maps with no unsupported keys are skipped, so nothing is logged for them.
        for ((name, settings) <- unsupportedSettings if settings.nonEmpty) {
            logger.info("Settings that are not officially supported by Dravivo are specified for Micrometer/" + name + " configuration: " +
                settings.toSeq.sorted.mkString("'", "', '", "'"))
        }
    }
}

object MicrometerConfigurationImpl {

    /**
     * A missing setting yields null, which Micrometer treats as unset, so the default for that
     * setting applies.
     */
    private abstract class MapBasedConfig(config: Map[String, String]) extends MeterRegistryConfig {
        // Keys arrive as "<prefix>.<setting>"; the map holds only the setting part
        override def get(key: String): String = config.get(key.substring(prefix.length + 1)).orNull
    }

    private object MapBasedConfig {
        def apply[A](value: Map[String, String], create: Map[String, String] => A): Option[A] = {
            if (value.nonEmpty) Some(create(value)) else None
        }
    }

    /**
     * Numbers and booleans become strings so meter configs can parse them. Any other value, such
     * as a list, object or null, fails with a MatchError.
     */
    private object ValueType extends Type[String] {
        override def parse(name: String, value: Any) = value match {
            case s: String              => s
            case n: java.lang.Number    => n.toString()
            case b: java.lang.Boolean   => b.toString()
        }
    }

    /**
     * These lists only decide what gets logged, and unlisted keys still reach the config maps.
     */
    private val SupportedInfluxdbSettings   = Seq("db", "enabled", "password", "step", "uri", "userName")
    private val SupportedJmxSettings        = Seq("domain", "enabled", "step")
    private val SupportedStatsdSettings     = Seq("enabled", "flavor", "host", "port", "step")
}
