/*
 * Translates the stored hash algorithm and rounding mode enums into their runtime equivalents. Any
 * value without a case throws a RuntimeException when it is read. The math context pairs
 * DECIMAL128's 34-digit precision with the chosen rounding mode.
 */
package com.dravivo.model.settings

import java.math.MathContext
import java.math.RoundingMode

trait ModelRuntimeSettingsExtension {
	def getHashAlgorithm: ModelHashAlgorithmType

	def getRoundingMode: ModelRoundingMode

	def getRuntimeHashAlgorithm: com.dravivo.model.HashAlgorithmType =
		getHashAlgorithm match {
			case ModelHashAlgorithmType.MD5 =>
				com.dravivo.model.HashAlgorithmType.MD5

			case ModelHashAlgorithmType.SHA256 =>
				com.dravivo.model.HashAlgorithmType.SHA256

			case ModelHashAlgorithmType.SSHA256 =>
				com.dravivo.model.HashAlgorithmType.SSHA256

			case ModelHashAlgorithmType.BCRYPT =>
				com.dravivo.model.HashAlgorithmType.BCRYPT

			case _ =>
				throw new RuntimeException(s"Unknown hash algoritm type '${getHashAlgorithm.toString}'")
		}

	/**
	 * For example, HALFUP rounds 2.5 to 3, whereas HALFEVEN rounds 2.5 to 2 and 3.5 to 4.
	 */
	def getDecimalRoundingMode: RoundingMode =
		getRoundingMode match {
			case ModelRoundingMode.HALFEVEN =>
				RoundingMode.HALF_EVEN

			case ModelRoundingMode.HALFUP =>
				RoundingMode.HALF_UP

			case _ =>
				throw new RuntimeException(s"Unknown rounding mode '${getRoundingMode.toString}'")
		}

	/**
	 * Lazy, so the rounding mode is read only once. If that read throws, the initialisation is
	 * retried on the next access.
	 */
	lazy val getDecimalMathContext: MathContext =
		new MathContext(MathContext.DECIMAL128.getPrecision, getDecimalRoundingMode)
}
