package cameracompat

import android.hardware.camera2.CameraCharacteristics
import camerainfo.CharacteristicsSource

class CharacteristicsProvider(private val characteristics: CameraCharacteristics) : CharacteristicsSource {
    /** The camera's value for key, or null when it reports none. */
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}
