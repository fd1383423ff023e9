// 升级配置：teprinciple UpdateAppUtils 的替身（stand-in, not the real library），只有 SplashActivity 用到的字段
package model

class UpdateConfig {
    var force = false
    var checkWifi = false
    var needCheckMd5 = false
    var showNotification = true
    var notifyImgRes = 0
    var apkSavePath = ""
    var apkSaveName = ""
}
