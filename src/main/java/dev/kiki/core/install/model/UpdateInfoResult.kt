package dev.kiki.core.install.model

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

/**
 * [UpdateInfo] Result
 *
 * Either a [Success] holding the [UpdateInfo] or a [Failure] holding the
 * [UpdateInfoException] that caused it.
 */
public sealed class UpdateInfoResult {
  public data class Success(
      val value: UpdateInfo,
  ) : UpdateInfoResult()

  public data class Failure(
      val cause: UpdateInfoException,
  ) : UpdateInfoResult()
}

/**
 * Runs exactly one callback. The when needs no else branch because the class is sealed, so any new
 * subtype must be handled here.
 */
public inline fun UpdateInfoResult.fold(
    ifSuccess: (UpdateInfo) -> Unit,
    ifFailure: (UpdateInfoException) -> Unit,
): Unit =
    when (this) {
      is UpdateInfoResult.Success -> ifSuccess(value)
      is UpdateInfoResult.Failure -> ifFailure(cause)
    }
