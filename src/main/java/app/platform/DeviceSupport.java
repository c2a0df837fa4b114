/*
 * Wraps platform calls for hardware-backed signing keys, encoder profiles, display corners,
 * chipset detection and small builder settings. generateAttestedPublicKey and signWithKey share an
 * AndroidKeyStore alias. The first replaces any key under that alias with a new P-256 signing key
 * and returns its public half. The second signs with whatever private key is stored there, so for
 * a given alias signing must follow key generation. The other helpers keep no state and read only
 * Build fields or their arguments.
 */
package app.platform;

import android.app.Notification;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.view.Display;
import android.view.RoundedCorner;

import encoder.AudioProfileValue;
import encoder.EncoderProfilesValue;
import encoder.VideoProfileValue;

import insets.CornerInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class DeviceSupport {
    /**
     * Lets the notification action run without the user first authenticating on a locked device.
     */
    public static void setAuthenticationNotRequired(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }

    /**
     * Any existing key under the alias is deleted first, so each call yields a fresh key pair and
     * earlier public keys stop matching new signatures. On API 28 and newer it asks for a
     * StrongBox key and retries without StrongBox when the device has none. It returns the
     * standard encoded public key (X.509 SubjectPublicKeyInfo) as Base64 without line breaks.
     */
    public static String generateAttestedPublicKey(String alias) throws HardwareKeyException, IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException {
        KeyPair keyPair;
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        // Passing null loads the Android keystore, which needs no stream or password.
        instance.load((KeyStore.LoadStoreParameter) null);
        if (instance.containsAlias(alias)) {
            instance.deleteEntry(alias);
        }
        try {
            keyPair = generateEcKeyPair(alias, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
        } catch (StrongBoxUnavailableException e) {
            // Devices without StrongBox throw this during generation, so the retry asks for an
            // ordinary keystore key.
            keyPair = generateEcKeyPair(alias, false);
        }
        PrivateKey privateKey = (PrivateKey) keyPair.getPrivate();
        // The KeyInfo from the AndroidKeyStore key factory tells where the private key material is
        // held.
        KeyInfo keyInfo = (KeyInfo) KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore").getKeySpec(privateKey, KeyInfo.class);
        // only keys held in a trusted environment or StrongBox are accepted
        boolean hardwareBacked = true;
        // From API 31 the security level is compared against the two hardware levels. Older
        // versions only expose the isInsideSecureHardware flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (keyInfo.getSecurityLevel() != KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT && keyInfo.getSecurityLevel() != KeyProperties.SECURITY_LEVEL_STRONGBOX) {
                hardwareBacked = false;
            }
        } else if (!keyInfo.isInsideSecureHardware()) {
            hardwareBacked = false;
        }
        if (hardwareBacked) {
            return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
        }
        // A software-only key is deleted before the exception is thrown. The alias is left empty,
        // and a later signWithKey for it fails.
        KeyStore instance2 = KeyStore.getInstance("AndroidKeyStore");
        instance2.load((KeyStore.LoadStoreParameter) null);
        if (instance2.containsAlias(alias)) {
            instance2.deleteEntry(alias);
        }
        throw new HardwareKeyException("This phone keeps keys in software only");
    }

    /**
     * Copies each audio and video profile into value objects in list order. Unlike the copy in
     * DeviceCapabilities, it does not read the video bit depth, subsampling or HDR format from the
     * profile.
     */
    public static EncoderProfilesValue toEncoderProfilesCompat(EncoderProfiles encoderProfiles) {
        int defaultDurationSeconds = encoderProfiles.getDefaultDurationSeconds();
        int recommendedFileFormat = encoderProfiles.getRecommendedFileFormat();
        List<EncoderProfiles.AudioProfile> audioProfiles = encoderProfiles.getAudioProfiles();
        ArrayList arrayList = new ArrayList();
        for (EncoderProfiles.AudioProfile audioProfile : audioProfiles) {
            int codec = audioProfile.getCodec();
            String mediaType = audioProfile.getMediaType();
            int bitrate = audioProfile.getBitrate();
            int sampleRate = audioProfile.getSampleRate();
            int channels = audioProfile.getChannels();
            int profile = audioProfile.getProfile();
            arrayList.add(new AudioProfileValue(codec, mediaType, bitrate, sampleRate, channels, profile));
        }
        List<EncoderProfiles.VideoProfile> videoProfiles = encoderProfiles.getVideoProfiles();
        ArrayList arrayList2 = new ArrayList();
        Iterator<EncoderProfiles.VideoProfile> it = videoProfiles.iterator();
        while (true) {
            if (!it.hasNext()) {
                return EncoderProfilesValue.create(defaultDurationSeconds, recommendedFileFormat, arrayList, arrayList2);
            }
            EncoderProfiles.VideoProfile next = it.next();
            int codec2 = next.getCodec();
            String mediaType2 = next.getMediaType();
            int bitrate2 = next.getBitrate();
            int frameRate = next.getFrameRate();
            int width = next.getWidth();
            int height = next.getHeight();
            int profile2 = next.getProfile();
            // 8-bit depth, YUV 4:2:0 chroma subsampling and no HDR format
            arrayList2.add(new VideoProfileValue(codec2, mediaType2, bitrate2, frameRate, width, height, profile2, 8, EncoderProfiles.VideoProfile.YUV_420, EncoderProfiles.VideoProfile.HDR_NONE));
        }
    }

    /**
     * Builds a P-256 key usable only for signing with SHA-256 digests. StrongBox is requested only
     * when the caller asks for it and the device runs API 28 or newer, where setIsStrongBoxBacked
     * exists. On a device without StrongBox, generation then throws StrongBoxUnavailableException.
     */
    public static KeyPair generateEcKeyPair(String alias, boolean strongBox) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator instance = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        // The key only signs. The curve and SHA-256 digest must match the SHA256withECDSA used
        // in signWithKey.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256");
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true);
        }
        instance.initialize(builder.build());
        return instance.generateKeyPair();
    }

    public static EncoderProfiles getCamcorderProfiles(int quality, String cameraId) {
        // Returns all encoder profiles for the camera and quality level, or null when the camera
        // has no profile for that quality.
        return CamcorderProfile.getAll(cameraId, quality);
    }

    /**
     * Maps the platform corner position to 0 for top left, 1 for top right, 2 for bottom right and
     * 3 for bottom left. It returns null below API 31 or when the display reports no rounded
     * corner there. Example: a bottom-right corner yields position 2 with its radius and center
     * point.
     */
    public static CornerInfo getRoundedCornerInfo(Display display, int corner) {
        CornerInfo cornerInfo;
        int mappedPosition;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RoundedCorner roundedCorner = display.getRoundedCorner(corner);
            if (roundedCorner != null) {
                int position = roundedCorner.getPosition();
                // Each nested level assigns the next index before it tests again, so mapped ends
                // up holding the index of the first position that matched.
                if (position != RoundedCorner.POSITION_TOP_LEFT) {
                    int mapped = 1;
                    if (position != RoundedCorner.POSITION_TOP_RIGHT) {
                        mapped = 2;
                        if (position != RoundedCorner.POSITION_BOTTOM_RIGHT) {
                            mapped = 3;
                            if (position != RoundedCorner.POSITION_BOTTOM_LEFT) {
                                throw new IllegalStateException("Invalid position: " + position);
                            }
                        }
                    }
                    mappedPosition = mapped;
                } else {
                    mappedPosition = 0;
                }
                int radius = roundedCorner.getRadius();
                Point center = roundedCorner.getCenter();
                cornerInfo = new CornerInfo(mappedPosition, radius, center);
                return cornerInfo;
            }
        }
        cornerInfo = null;
        return cornerInfo;
    }

    /**
     * Compares the name against the manufacturer and then the brand, ignoring case. It returns
     * true when either one matches.
     */
    public static boolean isManufacturerOrBrand(String name) {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase(name)) {
            return true;
        }
        String brand = Build.BRAND;
        if (brand.equalsIgnoreCase(name)) {
            return true;
        }
        return false;
    }

    // Spreadtrum/Unisoc chipsets ("ums" hardware), and Itel phones on "sp" hardware
    public static boolean isLowEndChipset() {
        // On API 31+, a SOC manufacturer of Spreadtrum answers true at once. Otherwise, or below
        // API 31, the hardware name decides. Example: hardware UMS9230 lowercases to ums9230 and
        // returns true, and an Itel device with hardware sp9863a also returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !"Spreadtrum".equalsIgnoreCase(Build.SOC_MANUFACTURER)) {
            String hardware = Build.HARDWARE;
            // Locale.ROOT keeps the lowercase mapping the same whatever the device language is.
            String lowerCase = hardware.toLowerCase(Locale.ROOT);
            if (!lowerCase.startsWith("ums")) {
                if (isManufacturerOrBrand("Itel")) {
                    if (lowerCase.startsWith("sp")) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    public static void setAudioRecordContext(AudioRecord.Builder builder, Context context) {
        // Attaches the context to the recording builder. This setter exists from API 31.
        builder.setContext(context);
    }

    /**
     * Signs the UTF-8 bytes of the payload with SHA256withECDSA and returns the DER-encoded
     * signature as Base64 without line breaks. The key must already exist under the alias, as
     * generateAttestedPublicKey creates it, and that key allows only SHA-256 signing.
     */
    public static String signWithKey(String alias, String payload) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        PrivateKey privateKey = null;
        instance.load((KeyStore.LoadStoreParameter) null);
        // Keystore entries here have no password, so null is passed.
        Key key = instance.getKey(alias, (char[]) null);
        // A missing alias, or an entry that is not a private key, leaves privateKey null and ends
        // in an IllegalStateException.
        if (key instanceof PrivateKey) {
            privateKey = (PrivateKey) key;
        }
        if (privateKey == null) {
            throw new IllegalStateException("No key for this phone");
        }
        Signature instance2 = Signature.getInstance("SHA256withECDSA");
        instance2.initSign(privateKey);
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        instance2.update(bytes);
        return Base64.encodeToString(instance2.sign(), Base64.NO_WRAP);
    }
}
