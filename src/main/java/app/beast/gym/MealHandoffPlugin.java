/*
 * Exposes a Capacitor plugin named MealHandoff whose open method hands a meal photo and optional
 * text to one chosen app. It decodes the Base64 image into a JPEG in the app cache and wraps it in
 * a FileProvider content URI. It then picks a send activity inside the target package through
 * shareTarget and launches it directly. Failures reject the call with short codes, or with the
 * exception message.
 */
package app.beast.gym;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@CapacitorPlugin(name = "MealHandoff")
public class MealHandoffPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String packageName = call.getString("packageName");
        String text = call.getString("text", "");
        String imageBase64 = call.getString("imageBase64");
        if (packageName == null || imageBase64 == null || imageBase64.isEmpty()) {
            call.reject("missing");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("no-activity");
            return;
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection carrying its message.
            byte[] bytes = Base64.decode(imageBase64, Base64.DEFAULT);
            File dir = new File(activity.getCacheDir(), "meals");
            // The folder is created only when it is missing; a failed mkdirs rejects with "cache"
            // before any file is written.
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("cache");
                return;
            }
            // The millisecond timestamp gives each call a new file, and this method never deletes
            // earlier ones.
            File image = new File(dir, "meal-" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(image)) {
                out.write(bytes);
            }
            String authority = activity.getPackageName() + ".fileprovider";
            // getUriForFile throws if no FileProvider is registered under this authority or the
            // file lies outside its configured paths.
            Uri uri = FileProvider.getUriForFile(activity, authority, image);
            PackageManager pm = activity.getPackageManager();
            // The lookup runs after the image is written, so a "not-installed" rejection still
            // leaves the file in the cache.
            ResolveInfo resolveInfo = shareTarget(pm, packageName);
            if (resolveInfo == null) {
                call.reject("not-installed");
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && text != null && !text.isEmpty()) {
                clipboard.setPrimaryClip(ClipData.newPlainText("meal", text));
            }
            // Read access is granted three ways: to the package here, and through the flag and
            // ClipData on the intent below.
            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent share = new ShareCompat.IntentBuilder(activity)
                .setType("image/jpeg")
                .setStream(uri)
                .setText(text == null ? "" : text)
                .setSubject(text == null ? "" : text)
                .getIntent();
            // Setting the component sends the intent straight to the chosen activity, with no
            // chooser.
            share.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            share.setClipData(ClipData.newRawUri("meal", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(share);
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "failed" : error.getMessage());
        }
    }

    // Prefers an exported activity whose name suggests sharing; otherwise the first exported one.
    private ResolveInfo shareTarget(PackageManager pm, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(packageName);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        ResolveInfo fallback = null;
        for (ResolveInfo item : activities) {
            // Activities without info or not exported are skipped, and an empty query result
            // returns null.
            if (item.activityInfo == null || !item.activityInfo.exported) continue;
            String name = item.activityInfo.name.toLowerCase();
            // For example, ".MainActivity" then ".ShareActivity" makes the first the fallback and
            // returns the second.
            if (name.contains("share") || name.contains("send") || name.contains("receive")) return item;
            if (fallback == null) fallback = item;
        }
        return fallback;
    }
}
