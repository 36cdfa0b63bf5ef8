/*
 * A fixed catalog of eleven device permissions, each pairing its key with a short description and
 * the platform it exists on, read through a single accessor.
 */
package editor

/** The permissions `setPermissions` and `launchApp(permissions = args(...))` know, in display order. */
object PermissionRegistry {
    /**
     * Eight keys exist on both platforms; phone and sms exist only on Android and medialibrary
     * only on iOS.
     */
    private val permissions = listOf(
        Permission("camera", "Take photos and record video", Platform.BOTH),
        Permission("microphone", "Record audio", Platform.BOTH),
        Permission("location", "Read the device's location", Platform.BOTH),
        Permission("notifications", "Show notifications", Platform.BOTH),
        Permission("contacts", "Read and change contacts", Platform.BOTH),
        Permission("calendar", "Read and change calendar events", Platform.BOTH),
        Permission("photos", "Read the photo library", Platform.BOTH),
        Permission("bluetooth", "Connect to Bluetooth devices", Platform.BOTH),
        Permission("phone", "Make and manage phone calls", Platform.ANDROID),
        Permission("sms", "Send and read SMS messages", Platform.ANDROID),
        Permission("medialibrary", "Read the music library", Platform.IOS),
    )

    /**
     * Every call returns the same list instance, typed as a read-only List.
     */
    fun permissions(): List<Permission> = permissions
}
