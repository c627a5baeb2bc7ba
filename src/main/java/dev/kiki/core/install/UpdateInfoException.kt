package dev.kiki.core.install

/**
 * 表示获取更新信息时的错误类型，具体错误见各子类。
 */
sealed class UpdateInfoException
