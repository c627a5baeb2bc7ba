package dev.kiki.core.install

/**
 * 表示未知的错误。
 */
object UnknownException : UpdateInfoException()
