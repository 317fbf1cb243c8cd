package com.dravivo.basis.action.user

import java.security.{MessageDigest, SecureRandom}
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Hashes the passwords of users before they are stored (PBKDF2 with HMAC-SHA256 and a random salt,
 * kept as "pbkdf2-sha256$iterations$salt$hash") and checks a password against a stored hash.
 */
object PasswordHashing {
  private val Prefix = "pbkdf2-sha256"
  private val Iterations = 120000
  private val KeyLength = 256
  private val random = new SecureRandom()

  def hash(password: String): String = {
    val salt = new Array[Byte](16)
    random.nextBytes(salt)
    val encoder = Base64.getEncoder
    s"$Prefix$$$Iterations$$${encoder.encodeToString(salt)}$$${encoder.encodeToString(derive(password, salt, Iterations))}"
  }

  /** Whether the password matches the stored hash; false for a missing or malformed hash. */
  def verify(password: String, stored: String): Boolean =
    Option(stored).map(_.split('$')) match {
      case Some(Array(Prefix, iterations, salt, expected)) if password != null =>
        try {
          val decoder = Base64.getDecoder
          MessageDigest.isEqual(derive(password, decoder.decode(salt), iterations.toInt), decoder.decode(expected))
        } catch {
          case _: IllegalArgumentException => false
        }
      case _ => false
    }

  private def derive(password: String, salt: Array[Byte], iterations: Int): Array[Byte] =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec(password.toCharArray, salt, iterations, KeyLength))
      .getEncoded
}
