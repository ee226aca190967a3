/*
 * Small helpers shared by the screens: the saved-language setup, access to the one preferences
 * file, three alert dialogs, and a hardware address read from the network interfaces. None of them
 * keeps state of its own; the language choice lives in the "SP" preferences, and setLocale changes
 * both the process default locale and the given context's resources.
 */
package ps.intro.Actiontv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class AppHelper {

    /**
     * Runs before an activity sets its layout: applies the language saved by LanguageDialog
     * (SP_APPLICATION_LANGUAGE: 1 Arabic, 2 English, 0 none).
     */
    public static void initialize(Context context) {
        // Any value other than 1 or 2, including the default 0, leaves the current locale as it
        // is.
        int language = getPreferences(context).getInt("SP_APPLICATION_LANGUAGE", 0);
        if (language == 1) {
            setLocale(context, "ar");
        } else if (language == 2) {
            setLocale(context, "en");
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("SP", Context.MODE_PRIVATE);
    }

    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the default for the whole process, not only for this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Only the resources of the given context are updated, so each activity must call this
        // before it inflates its layout.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void showDialog(Context context, String title, String message, String okText, DialogInterface.OnClickListener okListener) {
        // Not cancelable, so the dialog closes only through its button and okListener always runs.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okText, okListener)
                .show();
    }

    public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }

    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The MAC address of the device's Ethernet or Wi-Fi interface, as text; empty when there is none.
     */
    public static String getMacAddress(Context context) {
        try {
            // Takes the first interface in enumeration order that has a non-empty hardware address
            // and is not loopback.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0 || networkInterface.isLoopback()) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    // The separator goes before every byte but the first, and %02X prints signed
                    // bytes as unsigned; for example, bytes 0x00, 0x1A, -1 give "00:1A:FF".
                    mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return mac.toString();
            }
        } catch (Exception e) {
            // Any failure while enumerating is printed and ends in the empty result below.
            e.printStackTrace();
        }
        return "";
    }
}
