package dev.kiki.core.install

/**
 * 表示未找到可用的更新。
 */
object NoUpdateAvailableException : UpdateInfoException()
