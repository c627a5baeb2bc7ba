package dev.kiki.core.install

/**
 * 表示网络相关的错误。
 */
object NetworkException : UpdateInfoException()
