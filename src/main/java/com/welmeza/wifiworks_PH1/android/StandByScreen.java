/*
 * Shows the app's start screen: it asks for runtime and system permissions, starts the supervising
 * service, and sends the user on to field selection or the main screen. Settings live in the
 * "PH1_Config" preferences of the context stored in DEFihomeService.packageContext, which onCreate
 * must set before the click handlers read it. The saved default field under key "PH1" decides
 * where Start leads. backgroundLocationInformRead ties the Start button's notice dialog to a
 * background thread in requestMissingPermissions, which waits for that flag before asking for
 * background location.
 */
package com.welmeza.wifiworks_PH1.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class StandByScreen extends Activity implements View.OnClickListener ,View.OnLongClickListener 
{
    /**
     * Set by requestMissingPermissions on the calling thread and cleared by its worker thread;
     * onStart reads it so that only one request flow runs at a time.
     */
    boolean permissionFlowActive = false;
    private Button startButton = null;
    private Button productManualButton = null;
    private Button webButton = null;
    TextView versionText = null;
    TextView defaultFieldNameText = null;
    /**
     * Inflated once in onCreate and reused by every password dialog, so each dialog button
     * detaches it again after use.
     */
    View editNameView = null ;
    EditText nameEditText = null ;
    /**
     * Loaded from the "ReadBackgroundLocationInform" preference in onCreate and set true by the
     * Start button's notice dialog. The permission worker thread polls it before it asks for
     * background location.
     */
    boolean backgroundLocationInformRead =false ;

    private void requestMissingPermissions() {
        // onStart checks this flag before starting a flow, so a second flow is not started
        // while this one is still running.
        permissionFlowActive = true;
        // Runs on a worker thread because the loops below sleep between checks; sleeping on the
        // main thread would freeze the screen.
        new Thread (new Runnable(){
            @Override public void run() {

                int cnt =0 ;
                // Each pass requests only the first missing permission, in a fixed order, then
                // re-reads grant state after the sleep. The loop stops once all four are granted
                // or after six passes, about 12 seconds, because cnt > 5 breaks on the sixth
                // increment.
                while(     ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.ACCESS_FINE_LOCATION")   != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.RECORD_AUDIO")           != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.READ_PHONE_STATE")       != PackageManager.PERMISSION_GRANTED) {
                    if ( ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED )
                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{ "android.permission.ACCESS_FINE_LOCATION"}, 1);
                    else if ( ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED )
                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 2 );
                    else if ( ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED )
                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{ "android.permission.RECORD_AUDIO" }, 3  );
                    else if ( ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED )
                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{ "android.permission.READ_PHONE_STATE" }, 5  );

                    try { Thread.sleep(2000 ); } catch(Exception ex ){}
                    cnt++;
                    if(cnt > 5 ) break ;
                }

                cnt = 0;
                // Waits up to about 31 seconds, one second per check, for the user to confirm the
                // notice dialog shown by the Start button.
                while(! backgroundLocationInformRead ){
                    try { Thread.sleep(1000 ); } catch(Exception ex ){}
                    cnt++ ;
                    if( cnt > 30 ) break ;
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    cnt = 0 ;
                    // Background location is requested only after the notice was read; if the wait
                    // above timed out, this loop does not run. It makes at most six attempts,
                    // three seconds apart.
                    while(  ContextCompat.checkSelfPermission(StandByScreen.this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED && backgroundLocationInformRead  ) {
                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{ "android.permission.ACCESS_BACKGROUND_LOCATION" }, 6  );
                        try { Thread.sleep(3000 ); } catch (Exception e) {}
                        cnt++;
                        if( cnt > 5 ) break ;
                    }
                }

                permissionFlowActive = false;
            }
        }).start();
    }

    /**
     * Compares fully qualified class names against every running service the ActivityManager
     * reports. Integer.MAX_VALUE lifts the limit on how many entries are returned.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    public void onClick(View view)
    {
        Intent intent ;
        Uri uri;
        switch(view.getId()) {
            case R.id.StartButton:
                // Until the notice is confirmed, Start only shows the dialog and stops; the user
                // must press Start again to go on.
                if(!backgroundLocationInformRead) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));

                    builder.setMessage(getResources().getString(R.string.BackgroundLocationInform)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.check), new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int id) {
                                                 // Setting the field releases the worker thread's
                                                 // wait loop, and saving it keeps the dialog from
                                                 // showing on later launches.
                                                 backgroundLocationInformRead = true;
                                                 SharedPreferences config_set = DEFihomeService.packageContext.getSharedPreferences("PH1_Config", Context.MODE_PRIVATE);
                                                 SharedPreferences.Editor editor = config_set.edit();
                                                 editor.putBoolean("ReadBackgroundLocationInform",true) ;
                                                 editor.apply();
                                             }
                    }).show();
                    break;
                }
                // The editor and the reader come from the same "PH1_Config" file; "NoDefaultField"
                // is the marker for no saved default field.
                SharedPreferences.Editor editor = DEFihomeService.packageContext.getSharedPreferences("PH1_Config",Context.MODE_PRIVATE).edit();
                SharedPreferences sp = DEFihomeService.packageContext.getSharedPreferences("PH1_Config", Context.MODE_PRIVATE);
                if ((sp.getString("PH1", "NoDefaultField")).equals("NoDefaultField"))
                {
                    // With no default field, the manual-start flag is stored as false and the user
                    // picks a field first.
                    editor.putBoolean("HaveManualStarted_PH1" ,false);
                    editor.apply();

                    Intent intent2 = new Intent(this, FieldSelectScreen.class);
                    startActivity(intent2);
                    finish();
                }
                else
                {
                    // With a saved field, the flag is stored as true and the field name is handed
                    // to DEFihomeService before the main screen opens.
                    editor.putBoolean("HaveManualStarted_PH1" ,true);
                    editor.apply();
                    DEFihomeService.fieldName = sp.getString("PH1", "NoDefaultField");
                    Intent intent2 = new Intent(this, MainScreen.class);
                    startActivity(intent2);
                    finish();
                }
                break ;
            case R.id.WebButton :
                // Both link buttons open their page in whatever app handles ACTION_VIEW for the
                // URI.
                uri = Uri.parse("http://www.vendor.example");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            break;
            case R.id.ProductManualButton :
            {
                uri = Uri.parse("http://www.vendor.example/cht/product_list.php");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stand_by_screen);

        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated without a parent so it can later be attached as the content of the password
        // dialog.
        editNameView = factory.inflate(R.layout.edit_name, null);

        startButton = (Button)findViewById(R.id.StartButton);
        startButton.setOnClickListener(this);
        // Start has a long-press action as well, handled in onLongClick.
        startButton.setOnLongClickListener(this);

        webButton = (Button)findViewById(R.id.WebButton);
        webButton.setOnClickListener(this);

        productManualButton = (Button)findViewById(R.id.ProductManualButton);
        productManualButton.setOnClickListener(this);

        versionText = (TextView)findViewById(R.id.Version);
        // Long-pressing the version text opens the password dialog.
        versionText.setOnLongClickListener(this);

        defaultFieldNameText = (TextView)findViewById(R.id.DefaultFieldName);

        try
        {
            // If this fails, the error is only logged and shown as a toast. The settings are still
            // read from DEFihomeService.packageContext below.
            DEFihomeService.packageContext = createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);
        }
        catch(Exception ex)
        {
            Log.e("TAG","find package error!");
            Toast.makeText(this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
        }

        // When a default field is saved, it is shown on screen and copied to
        // DEFihomeService.fieldName so other screens see it.
        SharedPreferences config_set = DEFihomeService.packageContext.getSharedPreferences("PH1_Config", Context.MODE_PRIVATE);
        if (!config_set.getString("PH1", "NoDefaultField").equals("NoDefaultField"))
        {
            defaultFieldNameText.setText(config_set.getString("PH1", "NoDefaultField"));
            DEFihomeService.fieldName = config_set.getString("PH1", "NoDefaultField");
        }
        // Restoring the flag here means the notice dialog is shown only until it is first
        // confirmed.
        backgroundLocationInformRead = config_set.getBoolean("ReadBackgroundLocationInform",false);

        // Start the supervising service if it is not already running
        if( !isServiceRunning(Superviser.class)) {
            Intent myServiceIntent = new Intent(this, Superviser.class);
            // From Android O on, a background start must use startForegroundService; older
            // versions use plain startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                startForegroundService(myServiceIntent);
            else
                startService(myServiceIntent);
        }
    }

    /**
     * Returns true for every view so the long press is consumed and no click follows it.
     */
    public boolean onLongClick(View view)
    {
        switch (view.getId())
        {
            case R.id.StartButton:
            {
                // Long-pressing Start goes straight to field selection, skipping the notice dialog
                // and the saved default field.
                Intent intent = new Intent(this, FieldSelectScreen.class);
                startActivity(intent);
                finish();
            }
            break;

            case R.id.Version:
            {
                // The dialog's edit field is looked up inside the shared view each time the dialog
                // opens.
                nameEditText = (EditText) editNameView.findViewById(R.id.NameEditText);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
                builder.setCancelable(false).setIcon(R.drawable.appicon).setTitle("Happy Password?").setView(editNameView).setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        SharedPreferences.Editor editor = DEFihomeService.packageContext.getSharedPreferences("PH1_Config", Context.MODE_PRIVATE).edit();
                        // Whatever text was entered is saved under "HappyPassword", including an
                        // empty string.
                        editor.putString("HappyPassword", nameEditText.getText().toString());
                        editor.apply();
                        ((ViewGroup)editNameView.getParent()).removeView(editNameView);
                    }

                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        ((ViewGroup)editNameView.getParent()).removeView(editNameView);
                    }
                }).show();
            }
            break;
        }
        // Consumes the long press for every view.
        return true;
    }

    protected void onStart()
    {
        super.onStart();
        // Setting permissionFlowActive happens synchronously inside requestMissingPermissions, so
        // the background-location check below will not start a second flow in the same call.
        if ( !permissionFlowActive && ( ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")   != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")           != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE")       != PackageManager.PERMISSION_GRANTED)) {
            requestMissingPermissions();
        }


        // If DEFihomeService is already running, this screen is skipped and the main screen is
        // opened instead.
        if (isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(this, MainScreen.class);
            startActivity(intent);
            finish();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // On Android Q and later, a missing background-location grant alone also starts the
            // flow, even when the four basic permissions are held.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED && !permissionFlowActive ) {
                requestMissingPermissions();
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Each system settings screen below opens on every onStart until its permission is
            // granted. When several are missing, they are started one after another and stack up.
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }

            {
                // Opens the system screen where the user can let this app change system settings.
                if (!Settings.System.canWrite(this))
                {
                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                    startActivity(writeSettingsIntent);
                }
            }

            // Opens the system screen for drawing over other apps when that permission is missing.
            if (!android.provider.Settings.canDrawOverlays(this))
            {
                Intent overlayIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(overlayIntent);
            }
        }
    }
}
