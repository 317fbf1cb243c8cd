package com.dravivo.integration.data

package object odata {
  /** The key of a remote object: a part per key property, by the property's name. */
  type Key = Seq[(String, ODataKeyPart)]
}
