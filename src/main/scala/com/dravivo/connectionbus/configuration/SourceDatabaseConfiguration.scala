package com.dravivo.connectionbus.configuration

import org.osgi.service.component.annotations.Component

/**
 * The settings of the database that data is copied from during synchronization. Its keys start
 * with "Source" ("SourceDatabaseType", ...); with no SourceDatabaseType set, nothing is copied.
 */
@Component(service = Array(classOf[SourceDatabaseConfiguration]))
class SourceDatabaseConfiguration extends DatabaseConfigurationService("Source")
