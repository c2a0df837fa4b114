/*
 * Gathers version-gated helpers that read platform capabilities and install app updates. Most
 * methods branch on Build.VERSION.SDK_INT and call the newer API only where it exists. Otherwise
 * they fall back to a fixed value, such as Integer.MAX_VALUE for the picker limit or
 * DefaultRanges.DEFAULT for dynamic ranges. Camera helpers read values through the
 * CharacteristicsProvider cast of the given source. installApk uses canInstallPackages as its
 * first gate, then checks the file's location, package name and version code before it hands a
 * content URI to the system installer. Each refusal is reported as an InstallException with a
 * short code.
 */
package app.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.media.EncoderProfiles;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.view.accessibility.AccessibilityNodeInfo;

import cameracompat.CharacteristicsProvider;

import camerainfo.CharacteristicsSource;

import com.fantasia.fantasia_staff.MainActivity;

import compat.CompatHolder;

import dynamicrange.DefaultRanges;
import dynamicrange.ProfilesRanges;

import encoder.AudioProfileValue;
import encoder.EncoderProfilesValue;
import encoder.VideoProfileValue;

import files.FileUris;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import picker.PickerOptions;

import range.RangeInfo;

import rangetable.RangeTable;

public abstract class DeviceCapabilities {
    /**
     * Before Android 8.0 there is no per-app install permission to check, so it returns true. From
     * then on it reports whether the user has allowed this app to install unknown apps.
     */
    public static boolean canInstallPackages(MainActivity mainActivity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mainActivity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * True on API level 36 or newer whatever the flag is; below that the flag alone decides.
     */
    public static boolean isApi36OrEnabled(boolean enabled) {
        int sdk = Build.VERSION.SDK_INT;
        return sdk >= 36 || enabled;
    }

    /**
     * Copies each audio and video profile into plain value objects in list order, keeping the real
     * bit depth, chroma subsampling and HDR format of every video profile. Empty profile lists
     * give empty lists in the result.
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
        // The loop only exits through the return, once the video iterator is exhausted.
        while (true) {
            if (!it.hasNext()) {
                return EncoderProfilesValue.create(defaultDurationSeconds, recommendedFileFormat, arrayList, arrayList2);
            }
            EncoderProfiles.VideoProfile videoProfile = it.next();
            int codec2 = videoProfile.getCodec();
            String mediaType2 = videoProfile.getMediaType();
            int bitrate2 = videoProfile.getBitrate();
            int frameRate = videoProfile.getFrameRate();
            int width = videoProfile.getWidth();
            int height = videoProfile.getHeight();
            arrayList2.add(new VideoProfileValue(codec2, mediaType2, bitrate2, frameRate, width, height, videoProfile.getProfile(), videoProfile.getBitDepth(), videoProfile.getChromaSubsampling(), videoProfile.getHdrFormat()));
        }
    }

    /**
     * Reads the camera's dynamic range profiles only on API 33 or newer, where the key exists. On
     * older devices, or when the camera reports none, the result is DefaultRanges.DEFAULT.
     */
    public static CompatHolder toDynamicRangesCompat(CharacteristicsSource characteristics) {
        int sdk = Build.VERSION.SDK_INT;
        CompatHolder dynamicRanges = null;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            DynamicRangeProfiles dynamicRangeProfiles = (DynamicRangeProfiles) ((CharacteristicsProvider) characteristics).get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
            if (dynamicRangeProfiles != null) {
                if (sdk < Build.VERSION_CODES.TIRAMISU) {
                    throw new IllegalStateException("DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher. is not supported on API " + sdk + " (requires API 33)");
                }
                dynamicRanges = new CompatHolder(new ProfilesRanges(dynamicRangeProfiles), 25);
            }
        }
        // without camera profiles the default ranges apply
        return dynamicRanges == null ? DefaultRanges.DEFAULT : dynamicRanges;
    }

    /**
     * Caps the requested picker item count at the system limit. Example: maxItems 5 with a system
     * limit of 100 returns 5, maxItems 500 returns 100, and a null maxItems returns 100, the limit
     * itself.
     */
    public static int resolvePickLimit(PickerOptions options) {
        Long maxItems = options.maxItems;
        int limit;
        // The system photo picker limit is read on API 33, or on API 30 to 32 when the R SDK
        // extension is at least version 2. Otherwise the limit is treated as unbounded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) < 2)) {
            limit = Integer.MAX_VALUE;
        } else {
            limit = MediaStore.getPickImagesMaxLimit();
        }
        // the requested count only applies when below the system limit
        if (maxItems != null && maxItems < limit) {
            // A non-negative count below limit, which is itself an int, fits in an int, so the
            // conversion does not throw for such values.
            return Math.toIntExact(maxItems);
        }
        return limit;
    }

    /**
     * Applies the same version rule as resolvePickLimit in three branches. The two MediaStore
     * branches cover API 33+ and the extension case, and the middle branch returns
     * Integer.MAX_VALUE where no picker limit exists.
     */
    public static int getPickImagesMaxLimit() {
        int pickImagesMaxLimit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickImagesMaxLimit = MediaStore.getPickImagesMaxLimit();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) < 2) {
            pickImagesMaxLimit = Integer.MAX_VALUE;
        } else {
            pickImagesMaxLimit = MediaStore.getPickImagesMaxLimit();
        }
        return pickImagesMaxLimit;
    }

    /**
     * Uses the class-typed getParcelableArrayList overload, which the platform provides from API
     * 33.
     */
    public static ArrayList getParcelableArrayListExtra(String key, Bundle bundle) {
        return bundle.getParcelableArrayList(key, Bundle.class);
    }

    /**
     * Returns null when the camera reports no recommended 10-bit profile. Otherwise the profile
     * value is looked up in RangeTable.BY_PROFILE.
     */
    public static RangeInfo getRecommendedTenBitProfile(CharacteristicsSource characteristics) {
        Long profile = (Long) ((CharacteristicsProvider) characteristics).get(CameraCharacteristics.REQUEST_RECOMMENDED_TEN_BIT_DYNAMIC_RANGE_PROFILE);
        if (profile == null) {
            return null;
        }
        return (RangeInfo) RangeTable.BY_PROFILE.get(profile);
    }

    public static String getUniqueId(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getUniqueId();
    }

    public static boolean hasCameraPermission(Context context) {
        try {
            // This checks what the manifest requests, not what the user granted. The
            // PackageInfoFlags overload is used from API 33, where the int overload is deprecated.
            return Arrays.asList(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS)).requestedPermissions : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains("android.permission.CAMERA");
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the error is logged and the answer is
            // false.
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isTextSelectable(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isTextSelectable();
    }

    /**
     * Uses the class-typed getParcelable overload, which the platform provides from API 33.
     */
    public static Object getParcelableExtra(Bundle bundle, String key, Class cls) {
        return bundle.getParcelable(key, cls);
    }

    /**
     * Runs its checks in order and stops at the first failure: install permission, file location,
     * readable archive, then same package with a higher version code. Only after all of them pass
     * does it launch the installer. A normal return means the installer screen was started, not
     * that the update was installed.
     */
    public static void installApk(MainActivity mainActivity, String path) throws PackageManager.NameNotFoundException, InstallException, IOException {
        if (!canInstallPackages(mainActivity)) {
            throw new InstallException("not_permitted", "Install unknown apps is off");
        }
        // only an APK that was downloaded into the update cache folder may be installed
        File updateDir = new File(mainActivity.getCacheDir(), "staff_update").getCanonicalFile();
        // Canonical paths resolve symbolic links and dot segments. A path such as
        // staff_update/../other.apk becomes cache/other.apk and fails the parent check below.
        File apkFile = new File(path).getCanonicalFile();
        // The file must sit directly in staff_update, not in a subfolder. It must also end in .apk
        // and exist as a regular file.
        if (!Objects.equals(apkFile.getParentFile(), updateDir) || !apkFile.getName().endsWith(".apk") || !apkFile.isFile()) {
            throw new InstallException("invalid_package", "Not a downloaded update");
        }
        PackageManager packageManager = mainActivity.getPackageManager();
        String apkPath = apkFile.getPath();
        PackageInfo packageArchiveInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? packageManager.getPackageArchiveInfo(apkPath, PackageManager.PackageInfoFlags.of(0L)) : packageManager.getPackageArchiveInfo(apkPath, 0);
        // A null archive info means the package manager could not parse the file as a package.
        if (packageArchiveInfo == null) {
            throw new InstallException("invalid_package", "Unreadable APK");
        }
        String packageName = mainActivity.getPackageName();
        PackageInfo packageInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Reads the installed version of this app for the comparison below. A lookup failure
            // propagates as NameNotFoundException.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L));
        } else {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        }
        // the APK must be this app and carry a higher version code than the installed one
        if (!Objects.equals(packageArchiveInfo.packageName, mainActivity.getPackageName()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) <= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode)) {
            throw new InstallException("invalid_package", "Not a newer build of this app");
        }
        // Builds a content URI for the APK under the authority formed from this package name
        // followed by .staff_update.
        Uri uri = FileUris.forFile(mainActivity, mainActivity.getPackageName() + ".staff_update", apkFile);
        // The flag grants the installer read access to the content URI, because it cannot read this
        // app's private cache directly.
        Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no activity on the device handles the package archive view, this is reported with
            // the installer code.
            mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new InstallException("installer", "No package installer");
        }
    }
}
