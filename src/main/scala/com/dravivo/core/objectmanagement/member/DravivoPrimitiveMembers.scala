package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration

/** Member of a string attribute. */
trait DravivoString extends IDravivoObjectMember[String]

/** Member of a hash string attribute (a password); its value is the hash. */
trait DravivoHashString extends IDravivoObjectMember[String]

/** Member of a boolean attribute. */
trait DravivoBoolean extends IDravivoObjectMember[java.lang.Boolean]

/** Member of an integer attribute. */
trait DravivoInteger extends IDravivoObjectMember[java.lang.Integer]

/** Member of a long attribute. */
trait DravivoLong extends IDravivoObjectMember[java.lang.Long]

/** Member of an enumeration attribute; its value is the identifier of the enumeration value. */
trait DravivoEnum extends IDravivoObjectMember[String] {
  def getEnumeration: IMetaEnumeration
}
