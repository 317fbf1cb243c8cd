package com.dravivo.storage.s3.internal

/** The entries of the setting com.dravivo.storage.s3.EncryptionKeys: each is a map of item name to value. */
private[internal] object EncryptionKeyItems {
  type KeyEntryType = Map[String, String]

  /** The name of the key's algorithm (a javax.crypto key generator algorithm, e.g. "AES"). */
  val Algorithm = "Algorithm"
}
