package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 设备注册请求的请求体
 */
@Serializable
data class DeviceRegistrationRequest(
    /** 设备的唯一标识符 */
    @SerialName("device_id")
    val deviceId: String,
    
    /** 设备对应的公钥 */
    @SerialName("public_key")
    val publicKey: String,
    
    /** 操作系统类型 */
    @SerialName("os_typ")
    val osType: Int,
    
    /** 设备名称 */
    @SerialName("device_name")
    val deviceName: String
)
