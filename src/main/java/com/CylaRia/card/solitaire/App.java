/*
 * Sets up the application process. It stores the application context in a static field, starts the
 * Flurry agent with logging on and a listener, and installs a default uncaught-exception handler.
 * On any uncaught throwable, that handler writes a crash log into the app's external files
 * directory, holding the SDK level, device name, version code and a logcat dump. It then ends the
 * process with status 1. getAppContext returns null until onCreate has run.
 */
package com.CylaRia.card.solitaire;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class App extends Application {
   private static Context appContext;
   final FlurryAgentListener flurryListener;

   public App() {
      this.flurryListener = new FlurryAgentListener() {
         public void onSessionStarted() {
         }
      };
   }

   public static Context getAppContext() {
      return appContext;
   }

   private void writeCrashLog(Thread thread, Throwable throwable) {
      throwable.printStackTrace();
      PackageManager packageManager = this.getPackageManager();

      PackageInfo packageInfo;
      try {
         packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
         packageInfo = null;
      }

      String device = Build.MODEL;
      // The manufacturer is added in front only when the model string does not already start with
      // it, so it never appears twice.
      if(!device.startsWith(Build.MANUFACTURER)) {
         device = Build.MANUFACTURER + " " + device;
      }

      File externalDir = this.getExternalFilesDir(null);
      // No log is written unless external storage is mounted read-write. Read-only storage also
      // skips it.
      if(this.isExternalStorageMounted()) {
         FileWriter writer = null;
         InputStreamReader reader = null;

         try {
            File logFile = new File(externalDir, "crashLog");
            String text;
            // On API 15 and below, logcat is filtered to the MyApp, dalvikvm and System.err tags,
            // with all others silenced by *:s. Newer releases dump the whole log. The -d flag
            // makes logcat dump and exit, so the read loop below ends.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
               text = "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s";
            } else {
               text = "logcat -d -v time";
            }

            Process process = Runtime.getRuntime().exec(text);
            reader = new InputStreamReader(process.getInputStream());
            writer = new FileWriter(logFile);
            writer.write("Android version: " + Build.VERSION.SDK_INT + "\n");
            writer.write("Device: " + device + "\n");
            StringBuilder builder = (new StringBuilder()).append("App version: ");
            // The version code is written as "(null)" when the package lookup failed earlier.
            if(packageInfo == null) {
               text = "(null)";
            } else {
               text = Integer.valueOf(packageInfo.versionCode).toString();
            }

            writer.write(builder.append(text).append("\n").toString());
            char[] buffer = new char[10000];

            // The logcat output is copied in chunks of up to 10000 chars until read returns -1 at
            // end of stream.
            for(int read = reader.read(buffer, 0, buffer.length); read != -1; read = reader.read(buffer, 0, buffer.length)) {
               writer.write(buffer, 0, read);
            }

            reader.close();
            writer.close();
         } catch (IOException e) {
            if(writer != null) {
               try {
                  writer.close();
               } catch (IOException closeError) {
               }
            }

            if(reader != null) {
               try {
                  reader.close();
               } catch (IOException closeError) {
               }
            }
         }
      }

   }

   private void initFlurry() {
      (new FlurryAgent.Builder()).withLogEnabled(true).withListener(this.flurryListener).build(this, "YOUR_FLURRY_API_KEY");
   }

   public boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   public void onCreate() {
      super.onCreate();
      // The static context is set first, so it is available to everything that runs after
      // onCreate.
      appContext = this.getApplicationContext();
      this.initFlurry();
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         public void uncaughtException(Thread thread, Throwable throwable) {
            App.this.writeCrashLog(thread, throwable);
            // The throwable is not passed to any handler that was set earlier. After the log is
            // written, the process simply exits.
            System.exit(1);
         }
      });
   }
}
