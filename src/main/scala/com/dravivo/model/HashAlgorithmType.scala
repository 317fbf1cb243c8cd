package com.dravivo.model

/** The password hash algorithms the runtime knows (read from the project's ModelHashAlgorithmType). */
sealed abstract class HashAlgorithmType(name: String) {
  override def toString: String = name
}

object HashAlgorithmType {
  case object MD5 extends HashAlgorithmType("MD5")
  case object SHA256 extends HashAlgorithmType("SHA256")
  case object SSHA256 extends HashAlgorithmType("SSHA256")
  case object BCRYPT extends HashAlgorithmType("BCRYPT")
}
