/*
 * Empty abstract base for output-method model elements, such as variable exports.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.modelstorage.ModelElement

abstract class ModelOutputMethod extends ModelElement {}
