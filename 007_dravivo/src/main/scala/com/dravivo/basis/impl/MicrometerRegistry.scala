/*
 * A composite Micrometer registry that is published as both the OSGi meter registry and a handler
 * for configuration-updated events. On construction it binds class loader, GC, memory, thread and
 * processor meters to itself. It only gains backends when an event arrives: each event closes and
 * drops all current backends, then adds an Influx, JMX or StatsD backend for every one that is
 * configured and enabled. Every backend gets the application tags as common tags.
 */
package com.dravivo.basis.impl

import com.dravivo.basis.conf.MicrometerConfiguration
import com.dravivo.logging.ILogManager
import io.micrometer.core.instrument.binder.jvm.{ClassLoaderMetrics, JvmGcMetrics, JvmMemoryMetrics, JvmThreadMetrics}
import io.micrometer.core.instrument.binder.system.ProcessorMetrics
import io.micrometer.core.instrument.composite.CompositeMeterRegistry
import io.micrometer.core.instrument.{Clock, MeterRegistry, Tag}
import io.micrometer.influx.{InfluxConfig, InfluxMeterRegistry}
import io.micrometer.jmx.{JmxConfig, JmxMeterRegistry}
import io.micrometer.statsd.{StatsdConfig, StatsdMeterRegistry}
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

@Component(
  service = Array(classOf[MeterRegistry], classOf[EventHandler]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated"),
  immediate = true)
class MicrometerRegistry @Activate()(@Reference micrometerConfiguration: MicrometerConfiguration, @Reference logManager: ILogManager) extends CompositeMeterRegistry with EventHandler {

  import scala.jdk.CollectionConverters._

  private val meteringLogger = logManager.getLogNode("Metering")

  /**
   * Backends are built through this factory's function fields rather than direct constructors, so
   * another factory in the same package can supply different registries.
   */
  private[impl] val meterRegistryFactory: MeterRegistryFactory = DefaultMeterRegistryFactory

  new ClassLoaderMetrics().bindTo(this)
  new JvmGcMetrics().bindTo(this)
  new JvmMemoryMetrics().bindTo(this)
  new JvmThreadMetrics().bindTo(this)
  new ProcessorMetrics().bindTo(this)

  // This is used to remove and add metering backends from/to the registry when the configuration changes
  override def handleEvent(event: Event): Unit = {
    // toSet copies the children into a new Scala set first, because remove changes the collection
    // being iterated; closing each removed registry releases its resources before replacements are
    // added.
    this.getRegistries.asScala.toSet[MeterRegistry].foreach { existingRegistry =>
      this.remove(existingRegistry)
      existingRegistry.close()
    }
    // Tag keys are lowercased but values kept, so ("Region", "EU") becomes region=EU; the same tag
    // list goes to every backend.
    val applicationTags = micrometerConfiguration.applicationTags.map { case (k, v) => Tag.of(k.toLowerCase(), v) }.asJava
    micrometerConfiguration.influxdb
      .filter(_.enabled)
      .foreach { config =>
        meteringLogger.debug(s"Adding a new Influx metering backend with uri: ${config.uri} and database: ${config.db}.")
        this.add(withCommonTags(meterRegistryFactory.createInfluxMeterRegistry(config, Clock.SYSTEM), applicationTags))
      }
    micrometerConfiguration.jmx
      .filter(_.enabled)
      .foreach { config =>
        meteringLogger.info(s"Adding a new JMX metering backend with domain: ${config.domain}.")
        this.add(withCommonTags(meterRegistryFactory.createJmxMeterRegistry(config, Clock.SYSTEM), applicationTags))
      }
    micrometerConfiguration.statsd
      .filter(_.enabled)
      .foreach { config =>
        meteringLogger.debug(s"Adding a new StatsD metering backend with host: ${config.host} on port ${config.port} with flavor: ${config.flavor}.")
        this.add(withCommonTags(meterRegistryFactory.createStatsdMeterRegistry(config, Clock.SYSTEM), applicationTags))
      }
  }

  /**
   * commonTags changes the registry's own config in place, and returning the same registry lets
   * the caller pass it straight to add.
   */
  private def withCommonTags(registry: MeterRegistry, tags: java.lang.Iterable[Tag]): MeterRegistry = {
    registry.config().commonTags(tags)
    registry
  }

  /**
   * Each creator is a function value, so another factory can override one backend's construction
   * and keep the others.
   */
  private[impl] trait MeterRegistryFactory {
    val createInfluxMeterRegistry: (InfluxConfig, Clock) => MeterRegistry = (config, clock) => new InfluxMeterRegistry(config, clock)
    val createJmxMeterRegistry: (JmxConfig, Clock) => MeterRegistry = (config, clock) => new JmxMeterRegistry(config, clock)
    val createStatsdMeterRegistry: (StatsdConfig, Clock) => MeterRegistry = (config, clock) => new StatsdMeterRegistry(config, clock)
  }

  private[impl] object DefaultMeterRegistryFactory extends MeterRegistryFactory

}
