/*
 * Equality and hashing follow the share link; printing shows SDKConfig.
 */
package app.install.support

/**
 * SDK 配置，包含分享链接。
 */
data class SdkConfig(val shareLink: String) {
    override fun toString(): String = "SDKConfig(shareLink=$shareLink)"
}
