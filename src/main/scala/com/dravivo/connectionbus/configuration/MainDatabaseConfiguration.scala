package com.dravivo.connectionbus.configuration

import org.osgi.service.component.annotations.Component

/**
 * The settings of the application's own database, the one the connection bus stores objects in.
 */
@Component(service = Array(classOf[MainDatabaseConfiguration]))
class MainDatabaseConfiguration extends DatabaseConfigurationService("")
