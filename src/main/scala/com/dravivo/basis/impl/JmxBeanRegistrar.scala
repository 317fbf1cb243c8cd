package com.dravivo.basis.impl

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.core.internal.ICore
import com.dravivo.modelstorage.ProjectModelStore

import java.lang.management.ManagementFactory
import javax.management.{MBeanServer, ObjectName, StandardMBean}
import scala.collection.concurrent.TrieMap

/**
 * Registers the runtime's management beans with the platform MBean server under "com.dravivo:type=<name>",
 * and removes them again on unregister or unregisterAll (at shutdown).
 */
class JmxBeanRegistrar(server: MBeanServer) {
  def this() = this(ManagementFactory.getPlatformMBeanServer)

  private val registered = TrieMap.empty[String, ObjectName]

  /** Registers bean under name; its interface whose name ends in "MBean" is what it shows. */
  def register(name: String, bean: AnyRef): Unit = {
    val objectName = new ObjectName(s"com.dravivo:type=$name")
    val mbeanInterface = bean.getClass.getInterfaces.find(_.getSimpleName.endsWith("MBean"))
    synchronized {
      if (server.isRegistered(objectName)) server.unregisterMBean(objectName)
      mbeanInterface match {
        case Some(i) => server.registerMBean(new StandardMBean(bean, i.asInstanceOf[Class[AnyRef]]), objectName)
        case None => server.registerMBean(bean, objectName)
      }
      registered.put(name, objectName)
    }
  }

  def unregister(name: String): Unit = synchronized {
    registered.remove(name).foreach(n => if (server.isRegistered(n)) server.unregisterMBean(n))
  }

  def unregisterAll(): Unit = registered.keys.foreach(unregister)

  /** The runtime's own bean: the entities and associations of the model the database layer works with. */
  def registerMXBeans(core: ICore, modelProjectStore: ProjectModelStore, connectionBus: ConnectionBus): Unit =
    register("Model", new ModelStatisticsMBean {
      override def getNumberOfEntities: Int = core.getMetaObjects.size
      override def getNumberOfAssociations: Int = core.getMetaAssociations.size
      override def getEntityNames: Array[String] = {
        val names = new java.util.ArrayList[String]()
        core.getMetaObjects.forEach(m => names.add(m.getName))
        names.toArray(new Array[String](0)).sorted
      }
    })

  /**
   * The statistics beans of the runtime's component (com.dravivo.jmx.statistics): DataStorage (the connection bus's
   * statement counts), SessionInformation, General and StorageService.
   */
  def registerStatisticsBeans(component: LocalComponent): Unit = {
    com.dravivo.jmx.statistics.registerDataStorageBean(component)
    com.dravivo.jmx.statistics.registerSessionInformationBean(component)
    com.dravivo.jmx.statistics.registerGeneralBean(component)
    com.dravivo.jmx.statistics.registerStorageStatisticsMBean()
  }
}

/** What the model bean shows over JMX. */
trait ModelStatisticsMBean {
  def getNumberOfEntities: Int
  def getNumberOfAssociations: Int
  def getEntityNames: Array[String]
}
