package dev.kiki.core.install

/**
 * 表示与服务器相关的错误。
 */
object ServerException : UpdateInfoException()
