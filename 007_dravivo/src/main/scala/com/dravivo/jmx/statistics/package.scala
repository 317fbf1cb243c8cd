/*
 * Registers JMX beans under the com.dravivo domain on the platform MBean server, one per statistic
 * kind: session information, data storage, general project data, storage service and per-handler
 * request statistics. Each public register method builds an object name from a type, plus a name
 * for request handlers, and passes a lazily built bean to registerMBean, which replaces any bean
 * already registered under that name. Only request-handler beans have an unregister method here.
 */
package com.dravivo.jmx

import java.lang.management.ManagementFactory
import javax.management.ObjectName

import scala.collection.JavaConverters._

import com.dravivo.basis.component.LocalComponent
import com.dravivo.external.connector.RequestHandlerStatistics

package object statistics {

  private val JmxDomain = "com.dravivo"

  private val RequestHandlerMBeanType = "RequestHandlers"
  private val DataStorageMBeanType = "DataStorage"
  private val SessionInformationMBeanType = "SessionInformation"
  private val GeneralMBeanType = "General"
  private val StorageServiceMBeanType = "StorageService"

  private val mbs = ManagementFactory.getPlatformMBeanServer

  def registerSessionInformationBean(component: LocalComponent): Unit = {
    registerMBean(objectName(SessionInformationMBeanType), new SessionInformationMXBeanImpl(component.core))
  }

  def registerDataStorageBean(component: LocalComponent): Unit = {
    registerMBean(objectName(DataStorageMBeanType), new DataStorageMXBeanImpl(component.connectionBus.getStatistics))
  }

  def registerGeneralBean(component: LocalComponent): Unit = {
    // The meta-object count and language codes are read once at registration, so later store
    // changes show up only after registering again.
    registerMBean(objectName(GeneralMBeanType), new GeneralMXBeanImpl(
      component.projectStore.getMetaObjects.size(), component.projectStore.getLanguageCodes.asScala.toList))
  }

  def registerRequestHandlerStatisticsMBean(requestHandlerName: String, requestStatisticsHandler: RequestHandlerStatistics): Unit = {
    // The handler name gets a leading slash, so handler "api" is registered as
    // com.dravivo:type=RequestHandlers,name=/api; registering the same name again replaces the bean.
    registerMBean(objectName(RequestHandlerMBeanType, s"/$requestHandlerName"),
      new RequestHandlerStatisticsMXBeanImpl(requestStatisticsHandler))
  }

  def registerStorageStatisticsMBean(): Unit = {
    registerMBean(objectName(StorageServiceMBeanType), new StorageServiceMXBeanImpl)
  }

  def unregisterRequestHandlerStatisticsMBean(requestHandlerName: String): Unit = {
    // Unlike registerMBean, this does no isRegistered check, so unregistering a handler that was
    // never registered makes the server throw InstanceNotFoundException.
    mbs.unregisterMBean(objectName(RequestHandlerMBeanType, s"/$requestHandlerName"))
  }

  // The bean is only created when it is actually registered.
  private def registerMBean(objectName: ObjectName, mBean: => Any) {
    // A runtime started again in the same process replaces the beans of the one before.
    if (mbs.isRegistered(objectName)) mbs.unregisterMBean(objectName)
    mbs.registerMBean(mBean, objectName)
  }

  private def objectName(beanType: String): ObjectName = {
    // With no name key there is at most one bean of each such type, for example
    // com.dravivo:type=General.
    new ObjectName(s"$JmxDomain:type=$beanType")
  }

  private def objectName(beanType: String, beanName: String): ObjectName = {
    new ObjectName(s"$JmxDomain:type=$beanType,name=$beanName")
  }
}
