/*
 * Wraps one NFC session with stored state. init saves the Device from DeviceManager, and getInfo
 * saves DeviceInfo for that device. Later calls reuse both, so calls must run in order: init, then
 * getInfo, then charge level, control or setKey. A call made before its prerequisites returns
 * ERROR without touching the tag. The m-getters convert stored values to plain types and return
 * null until a fetch has stored something.
 */
package com.garrizo.lock.shared.nfc.example.java

import android.nfc.tech.NfcA
import com.garrizo.lock.shared.nfc.ChargeLevel
import com.garrizo.lock.shared.nfc.Ctrl
import com.garrizo.lock.shared.nfc.Device
import com.garrizo.lock.shared.nfc.DeviceInfo
import com.garrizo.lock.shared.nfc.DeviceManager
import com.garrizo.lock.shared.nfc.Result
import com.garrizo.lock.shared.nfc.kmp.UserType

class DeviceManagerWrapper(private val nfcA: NfcA) {

    private var mDevice: Device? = null
    private var mDeviceInfo: DeviceInfo? = null
    private var mRssi: UInt? = null
    private var mChargeLevel: ChargeLevel? = null

    fun mGetId(): Long? = mDeviceInfo?.id?.toLong()

    fun mGetIsNew(): Boolean? = mDeviceInfo?.isNew

    fun mGetRssi(): Int? = mRssi?.toInt()

    fun mGetChargeLevel(): Int? = mChargeLevel?.level?.toInt()

    fun mGetChargeIsComplete(): Boolean? = mChargeLevel?.complete

    fun init(): Result {
        // The device is stored whatever ret says, so a failed init can replace an earlier device.
        val (ret, device) = DeviceManager.init(nfcA)
        mDevice = device
        return ret
    }

    fun getInfo(): Result {
        mDevice?.let {
            val (ret, deviceInfo) = DeviceManager.getInfo(nfcA, it)
            // The info is stored before ret is checked, so a failed call may still overwrite the
            // cached info.
            mDeviceInfo = deviceInfo
            return ret
        }

        return Result.ERROR
    }

    fun getRssi(): Result {
        mDevice?.let {
            val (ret, rssi) = DeviceManager.getRssi(nfcA, it)
            mRssi = rssi
            return ret
        }

        return Result.ERROR
    }

    fun getChargeLevel(password: String): Result {
        mDevice?.let { device ->
            mDeviceInfo?.let { deviceInfo ->
                val key16 = DeviceManager.toFixed16(password)
                // The key is derived from the padded password and the cached DeviceInfo. It
                // therefore depends on getInfo having run for this device.
                val key = DeviceManager.enc(key16, deviceInfo)
                val (ret, chargeLevel) = DeviceManager.getChargeLevel(nfcA, device, key)
                mChargeLevel = chargeLevel
                return ret
            }
        }

        return Result.ERROR
    }

    fun control(password: String, ctrl: Boolean): Result {
        mDevice?.let { device ->
            mDeviceInfo?.let { deviceInfo ->
                val key16 = DeviceManager.toFixed16(password)
                val key = DeviceManager.enc(key16, deviceInfo)
                // A true ctrl sends LOCK and a false one sends UNLOCK. The result is returned
                // directly, and nothing is cached.
                return DeviceManager.control(nfcA, device, key, if (ctrl) Ctrl.LOCK else Ctrl.UNLOCK)
            }
        }

        return Result.ERROR
    }

    fun setKey(newPassword: String, sKey: String): Result {
        mDevice?.let { device ->
            mDeviceInfo?.let { deviceInfo ->
                val newKey16 = DeviceManager.toFixed16(newPassword)
                val newKey = DeviceManager.enc(newKey16, deviceInfo)
                // The supervisor key is padded to 16 but, unlike the new password, not passed
                // through enc.
                val sKey16 = DeviceManager.toFixed16(sKey)

                // Setting a key first selects the supervisor; a non-OK select skips setKey and
                // falls through to ERROR, discarding the select's own failure code.
                val ret = DeviceManager.select(nfcA, device, UserType.SUPERVISOR.value)
                if (ret == Result.OK) {
                    return DeviceManager.setKey(nfcA, device, deviceInfo, newKey, sKey16)
                }
            }
        }

        // This is reached when there is no device or info, or when the supervisor select fails.
        return Result.ERROR
    }
}
