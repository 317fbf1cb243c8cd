/*
 * Empty abstract base shared by the mapping and simple request-handling variants.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.modelstorage.ModelElement

abstract class ModelRequestHandling extends ModelElement {}
