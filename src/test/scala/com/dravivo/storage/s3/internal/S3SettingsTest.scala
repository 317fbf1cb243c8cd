/*
 * Feeds the S3 Configuration raw setting values through updateConfiguration and checks two things:
 * the set of ConfigParams it reports as changed, and the typed values read back afterwards. Each
 * test builds its own Configuration, so values never carry over between tests.
 */
package com.dravivo.storage.s3.internal

import com.dravivo.configuration.ConfigParam
import com.dravivo.logging.{LogLevel, LogManager}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The S3 settings take their values in the forms the settings file and the admin port give them (text, numbers,
 * lists as java.util.List of java.util.Map, or JSON text); a value its type cannot take leaves the old value.
 */
class S3SettingsTest {

  /**
   * A def, so each call builds a new Configuration holding only its defaults.
   */
  private def settings = new Configuration(new LogManager(LogLevel.NONE).getLogNode("StorageS3"))

  @Test
  def valuesOfTheSettingsFile(): Unit = {
    val config = settings
    val changed = config.updateConfiguration(Map(
      Configuration.BucketName -> "files", Configuration.MaxConnections -> 12, Configuration.UseSSE -> "true",
      Configuration.AccessKeyId -> " ", Configuration.TokenServiceUrl -> "",
      Configuration.EncryptionKeys -> java.util.List.of(java.util.Map.of("Algorithm", "AES"))))
    // The blank AccessKeyId counts as changed even though it reads back as None, while the empty
    // TokenServiceUrl is not reported at all.
    assertEquals(Set(Configuration.BucketName, Configuration.MaxConnections, Configuration.UseSSE, Configuration.AccessKeyId,
      Configuration.EncryptionKeys).map(ConfigParam(_)), changed)
    assertEquals("files", config.bucketName)
    assertEquals(Some(12), config.maxConnections)
    assertTrue(config.useSSE)
    assertEquals(None, config.accessKeyId, "blank text is no value")
    assertEquals(None, config.tokenServiceUrl)
    // A setting that is not in the update keeps its default, here 15.
    assertEquals(Some(15), config.tokenServiceTimeoutInSeconds)
    assertEquals(List(Map("Algorithm" -> "AES")), config.encryptionKeys)

    // JSON text for a list of maps is parsed and replaces the earlier list entirely.
    config.updateConfiguration(Map(Configuration.EncryptionKeys -> """[{"Algorithm": "AES"}, {"Algorithm": "DES"}]"""))
    assertEquals(List("AES", "DES"), config.encryptionKeys.map(_(EncryptionKeyItems.Algorithm)))
  }

  @Test
  def aValueOfAnotherTypeLeavesTheOldValue(): Unit = {
    val config = settings
    // The text "12" is taken as the number 12, and the boolean true is taken directly.
    config.updateConfiguration(Map(Configuration.MaxConnections -> "12", Configuration.UseSSE -> true))
    // "many" is no number, "yes" is no boolean and "[{" is no valid JSON, so none of the three
    // settings changes.
    val changed = config.updateConfiguration(Map(Configuration.MaxConnections -> "many", Configuration.UseSSE -> "yes",
      Configuration.EncryptionKeys -> "[{"))
    assertEquals(Set.empty, changed)
    assertEquals(Some(12), config.maxConnections)
    assertTrue(config.useSSE)
    // The list keeps its default of Nil.
    assertEquals(Nil, config.encryptionKeys)
  }
}
