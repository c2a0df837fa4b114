/*
 * Checks DeviceSupport, DeviceCapabilities and NotificationFactory against Robolectric shadows:
 * hardware key generation and signing, encoder-profile and dynamic-range copies, picker limits,
 * manifest and SDK checks, API-level getters and setters, rounded display corners, low-end chipset
 * detection and camera output configuration. Most cases first change shadow state, such as Build
 * fields, package info or camera characteristics, and then call the helper. Rounded corners come
 * from the Corners shadow, which returns whatever the companion's corner field holds, so a test
 * that sets it must reset it to null.
 */
package app.platform

import android.app.Notification
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.DynamicRangeProfiles
import android.hardware.camera2.params.OutputConfiguration
import android.media.AudioRecord
import android.media.EncoderProfiles
import android.os.Bundle
import android.util.Size
import android.view.Display
import android.view.RoundedCorner
import android.view.accessibility.AccessibilityNodeInfo
import app.platform.StartApp.Companion.launch
import cameracompat.CharacteristicsProvider
import dynamicrange.DefaultRanges
import dynamicrange.ProfilesRanges
import encoder.*
import insets.CornerInfo
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import picker.PickerOptions
import range.RangeInfo
import java.security.*
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceHelpersTest.Corners::class])
class DeviceHelpersTest {
    private val app = launch()

    /**
     * Replaces Display.getRoundedCorner for this class's tests; the requested position is ignored
     * and the shared corner field is returned as is.
     */
    @Implements(Display::class)
    class Corners : ShadowDisplay() {
        @Implementation
        fun getRoundedCorner(position: Int): RoundedCorner? = corner
    }

    /**
     * Decodes a Base64 X.509 EC public key and checks a Base64 SHA256withECDSA signature over the
     * fixed text hello, the same text the key test signs.
     */
    private fun verifies(publicKey: String, signature: String): Boolean {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        return Signature.getInstance("SHA256withECDSA").run { initVerify(key); update("hello".toByteArray()); verify(Base64.getDecoder().decode(signature)) }
    }

    @Test
    fun deviceKeySignsAndIsReplacedOrRefused() {
        val first = DeviceSupport.generateAttestedPublicKey("staff_device")
        val signature = DeviceSupport.signWithKey("staff_device", "hello")
        // The first key verifies its own signature; generating again under the same alias yields a
        // key that fails to verify it, so generation replaces the stored key.
        assertTrue(verifies(first, signature))
        assertFalse(verifies(DeviceSupport.generateAttestedPublicKey("staff_device"), signature))
        // With softwareOnly set, generation throws HardwareKeyException; the flag is reset in
        // finally so a failed assertion cannot leave later tests without hardware keys.
        AndroidKeyStoreStandIn.softwareOnly = true
        try {
            assertThrows(HardwareKeyException::class.java) { DeviceSupport.generateAttestedPublicKey("staff_device") }
        } finally {
            AndroidKeyStoreStandIn.softwareOnly = false
        }
        // After the refused generation the alias holds no key, so signing fails instead of using
        // the earlier key.
        assertEquals("No key for this phone", assertThrows(IllegalStateException::class.java) { DeviceSupport.signWithKey("staff_device", "hello") }.message)
    }

    @Test
    fun encoderProfilesAreCopied() {
        // Builds a platform object through its hidden constructor, picking the first declared
        // constructor whose parameter count matches the arguments and making it accessible.
        fun <T> make(cls: Class<T>, vararg args: Any): T =
            cls.declaredConstructors.first { it.parameterCount == args.size }.apply { isAccessible = true }.newInstance(*args) as T
        // Codec 2 is expected back as video/avc and audio codec 3 as audio/mp4a-latm, with the
        // other arguments carried into the value objects.
        val video = make(EncoderProfiles.VideoProfile::class.java, 2, 1920, 1080, 30, 10000000, 8, 1, 10, 2)
        val audio = make(EncoderProfiles.AudioProfile::class.java, 3, 2, 48000, 128000, 2)
        val profiles = make(EncoderProfiles::class.java, 30, 2, arrayOf(video), arrayOf(audio))
        val audioValue = listOf(AudioProfileValue(3, "audio/mp4a-latm", 128000, 48000, 2, 1))
        // Only the last three video fields differ between the two copy helpers, so expected takes
        // them as parameters.
        fun expected(bitDepth: Int, chroma: Int, hdr: Int) = EncoderProfilesValue(30, 2, audioValue,
            listOf(VideoProfileValue(2, "video/avc", 10000000, 30, 1920, 1080, 8, bitDepth, chroma, hdr)))
        // DeviceCapabilities copies these fields from the source as 10, 1 and 2, while
        // DeviceSupport reports 8, 0 and 0 for the same profile.
        assertEquals(expected(10, 1, 2), DeviceCapabilities.toEncoderProfilesCompat(profiles))
        assertEquals(expected(8, 0, 0), DeviceSupport.toEncoderProfilesCompat(profiles))
        assertEquals("Unsupported quality level: 99",
            assertThrows(IllegalArgumentException::class.java) { DeviceSupport.getCamcorderProfiles(99, "0") }.message)
    }

    @Test
    fun cameraDynamicRanges() {
        // Fresh characteristics hold no dynamic-range keys, so the conversion returns the shared
        // DEFAULT instance and there is no recommended 10-bit profile.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val camera = CharacteristicsProvider(characteristics)
        assertSame(DefaultRanges.DEFAULT, DeviceCapabilities.toDynamicRangesCompat(camera))
        assertNull(DeviceCapabilities.getRecommendedTenBitProfile(camera))
        // DynamicRangeProfiles reads the array as one triple describing profile 2; the recommended
        // 10-bit profile is also set to 2, which the helper reports as HLG10 with bit depth 10.
        val profiles = DynamicRangeProfiles(longArrayOf(2, 2, 0))
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES, profiles)
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_RECOMMENDED_TEN_BIT_DYNAMIC_RANGE_PROFILE, 2L)
        val ranges = DeviceCapabilities.toDynamicRangesCompat(camera)
        // With profiles present, the result changes to kind 25 and wraps the same profiles object.
        assertEquals(25 to profiles, ranges.kind to (ranges.value as ProfilesRanges).profiles)
        assertEquals(RangeInfo("HLG10", 10), DeviceCapabilities.getRecommendedTenBitProfile(camera))
    }

    @Test
    fun pickLimitIsTheSmallerOfRequestAndSystem() {
        // The limit is the smaller of the request and the system maximum, which is 100 here: 5
        // stays 5, 500 drops to 100, and a null request takes the system value.
        assertEquals(5, DeviceCapabilities.resolvePickLimit(PickerOptions(5)))
        assertEquals(100, DeviceCapabilities.resolvePickLimit(PickerOptions(500)))
        assertEquals(100, DeviceCapabilities.resolvePickLimit(PickerOptions(null)))
        assertEquals(100, DeviceCapabilities.getPickImagesMaxLimit())
    }

    @Test
    fun manifestAndVersionChecks() {
        // The camera check reads the package's requested permissions, so replacing them with
        // INTERNET alone makes it false.
        assertTrue(DeviceCapabilities.hasCameraPermission(app))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf("android.permission.INTERNET")
        assertFalse(DeviceCapabilities.hasCameraPermission(app))
        // At this test's SDK level the result follows the flag.
        assertFalse(DeviceCapabilities.isApi36OrEnabled(false))
        assertTrue(DeviceCapabilities.isApi36OrEnabled(true))
    }

    @Test
    fun api33GettersAndApi31Setters() {
        val bundle = Bundle().apply { putParcelableArrayList("k", arrayListOf(Bundle())); putParcelable("p", Bundle()) }
        assertEquals(1, DeviceCapabilities.getParcelableArrayListExtra("k", bundle).size)
        assertTrue(DeviceCapabilities.getParcelableExtra(bundle, "p", Bundle::class.java) is Bundle)
        val node = AccessibilityNodeInfo().apply { uniqueId = "u1"; isTextSelectable = true }
        assertEquals("u1", DeviceCapabilities.getUniqueId(node))
        assertTrue(DeviceCapabilities.isTextSelectable(node))
        val action = Notification.Action.Builder(null, "Open", null).setAuthenticationRequired(true)
        // The builder starts with authentication required, and the built action shows that the
        // helper cleared it.
        DeviceSupport.setAuthenticationNotRequired(action)
        assertFalse(action.build().isAuthenticationRequired)
        val recorder = AudioRecord.Builder()
        DeviceSupport.setAudioRecordContext(recorder, app)
        // The helper stores the context in the builder's private mContext field, which is read
        // back by reflection and must be the same activity.
        assertSame(app, AudioRecord.Builder::class.java.getDeclaredField("mContext").apply { isAccessible = true }.get(recorder))
    }

    @Test
    fun roundedCorners() {
        val display = app.windowManager.defaultDisplay
        // With the shared corner null, the helper returns null.
        assertNull(DeviceSupport.getRoundedCornerInfo(display, 0))
        corner = RoundedCorner(2, 48, 40, 30)
        // A corner at position 2 with radius 48 and center 40,30 becomes CornerInfo with the
        // center as a Point.
        assertEquals(CornerInfo(2, 48, Point(40, 30)), DeviceSupport.getRoundedCornerInfo(display, 2))
        corner = RoundedCorner(7, 48, 40, 30)
        // Because the shadow ignores the requested position, asking for 3 returns the corner built
        // with position 7, and the helper rejects it with a message naming 7, not 3.
        assertEquals("Invalid position: 7", assertThrows(IllegalStateException::class.java) { DeviceSupport.getRoundedCornerInfo(display, 3) }.message)
        // Reset so the shared field does not carry into other tests.
        corner = null
    }

    @Test
    fun lowEndChipsetsAndBrands() {
        // Default Build values are not low-end; each later step changes one Build field and keeps
        // the earlier changes.
        assertFalse(DeviceSupport.isLowEndChipset())
        // The SoC manufacturer spreadtrum alone marks the chipset low-end.
        ShadowBuild.setSystemOnChipManufacturer("spreadtrum")
        assertTrue(DeviceSupport.isLowEndChipset())
        ShadowBuild.setSystemOnChipManufacturer("unknown")
        // With the SoC manufacturer unknown, hardware UMS9230 is enough to report low-end.
        ShadowBuild.setHardware("UMS9230")
        assertTrue(DeviceSupport.isLowEndChipset())
        // Hardware sp9863a with an unknown SoC manufacturer is not low-end.
        ShadowBuild.setHardware("sp9863a")
        assertFalse(DeviceSupport.isLowEndChipset())
        // Brand ITEL marks the device low-end even though the current hardware alone did not.
        ShadowBuild.setBrand("ITEL")
        assertTrue(DeviceSupport.isLowEndChipset())
        // Manufacturer Itel and brand ITEL both differ in case from the query itel, yet it
        // matches, so this comparison does not depend on letter case.
        ShadowBuild.setManufacturer("Itel")
        assertTrue(DeviceSupport.isManufacturerOrBrand("itel"))
    }

    @Test
    fun outputConfigurationForTheSize() {
        val size = Size(1280, 720)
        // The factory's configuration must equal one built directly from the same size and
        // SurfaceTexture class.
        assertEquals(OutputConfiguration(size, SurfaceTexture::class.java), NotificationFactory.createOutputConfiguration(size, SurfaceTexture::class.java))
    }

    companion object {
        /**
         * Read by the Corners shadow; tests set it before reading corners and reset it afterwards.
         */
        var corner: RoundedCorner? = null
    }
}
