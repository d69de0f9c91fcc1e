/*
 * Runs the start screen: a looping background video, a shaking tutorial button, and buttons that
 * open the project list and the gallery with a bounce. It asks for storage write permission on
 * start and loads an interstitial whose close listener sends the user to the launcher. Back shows
 * a rating dialog until the user agrees to rate, recorded as "rate" in the default preferences;
 * after that it shows the interstitial if loaded, else clears the "firsttime" flag in the app
 * preference file and goes to the launcher. interstitialAd is created in onCreate, before back or
 * the rating dialog can use it.
 */
package com.evnoto.motionpicture;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class Home extends AppCompatActivity {
    public InterstitialAd interstitialAd;
    VideoView videoView;
    Uri videoUri;
    Animation bounceAnimation;
    Animation shakeAnimation;
    LinearLayout tutorialLayout;
    SharedPreferences prefs;  SharedPreferences.Editor prefsEditor;
    BounceInterpolator bounceInterpolator;

    //Storage Permission
    public boolean checkStoragePermission() {
        // Returns true only when writing is already allowed. On API 23 and up without the grant it
        // asks with request code 1 and returns false, the answer coming later through a callback;
        // below 23 permissions are granted at install, so it returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                //Asking User Permisson
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return false;
        } else {
            return true;
        }
    }


    //Interstitial Init
    public void loadInterstitial(){
        // Each call makes a new ad object with no listener; onCreate attaches its listener right
        // after the first call.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interID));
        AdRequest.Builder builder = new AdRequest.Builder();
        interstitialAd.loadAd(builder.build());
    }



    //Rating Dialog
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialog);
        builder.setTitle("Rate me..!");
        builder.setMessage("Did you love this app? Rate me 5 stars.");
        builder.setPositiveButton("Let's go!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // commit writes synchronously, so the flag is stored before the store opens; once
                // it is true, back no longer shows this dialog.
                PreferenceManager.getDefaultSharedPreferences(Home.this).edit().putBoolean("rate",true).commit();

                final String appName = getPackageName();
                try {
                    // The market scheme opens the store listing for this package; when no app
                    // handles it, the exception is logged and the dialog simply closes.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                dialog.dismiss();


                }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // With the ad ready, its close listener later sends the user home; otherwise home
                // opens directly. The rate flag stays false, so the dialog returns on the next
                // back.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }

            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons are created when the dialog is shown, so they are tinted after show.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#f7c63e"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#f7c63e"));


    }



    //Exit App Dialog*****
    @Override
    public void onBackPressed() {
        ///rating dialog
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so the first back ever pressed shows the rating dialog.
        if(!appPrefs.getBoolean("rate",false))
        {
            showRateDialog();
        }else {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {

                // Defaults to true, so the flag is cleared only the first time this branch runs.
                if (prefs.getBoolean("firsttime", true)) {
                    prefsEditor.putBoolean("firsttime", false);
                    // Committing the changes
                    prefsEditor.apply();
                    prefsEditor.commit();
                }
                //quit app
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Finishes this activity after the launcher has been brought up.
                super.onBackPressed();

            }
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_home);


        tutorialLayout = findViewById(R.id.tutorial);

        //Tutorial Animation
        shakeAnimation = AnimationUtils.loadAnimation(Home.this, R.anim.shake);
        // The shake plays once and then repeats 50 more times before stopping.
        shakeAnimation.setRepeatCount(50);
        tutorialLayout.startAnimation(shakeAnimation);


        //Shared Prefrences
        prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        prefsEditor = prefs.edit();


        //Animation
        bounceAnimation= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.bounce);
        // Amplitude 0.2 and frequency 20 give a quick, strongly damped wobble; see
        // getInterpolation for worked values.
        bounceInterpolator  = new BounceInterpolator(0.2,20);



    //Ads
         MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
         loadInterstitial();
        //Ad Listener for interstitial
          interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

             //quit app
             Intent intent = new Intent(Intent.ACTION_MAIN);
             intent.addCategory(Intent.CATEGORY_HOME);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             startActivity(intent);

             super.onAdClosed();
             }
         });






         //Check Storage Permission
            checkStoragePermission();



        //Start Project Button
        LinearLayout start = findViewById(R.id.start);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both buttons share one animation object, so the interpolator is set again before
                // each start.
                bounceAnimation.setInterpolator(bounceInterpolator);
                v.startAnimation(bounceAnimation);

                // The next screen opens at once, so the bounce plays while it appears.
                Intent intent = new Intent(Home.this, ProjectListActivity.class);

                startActivity(intent);
            }


        });




        //My Library
        LinearLayout myLib = findViewById(R.id.my_lib);
        myLib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bounceAnimation.setInterpolator(bounceInterpolator);
                v.startAnimation(bounceAnimation);


                Intent intent = new Intent(Home.this, GalleryActivity.class);
                startActivity(intent);
            }
        });




        //Tutorial Layout
        tutorialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Home.this, appIntro.class);
                startActivity(intent);
            }
        });




    }  //end of onCreate



    //Video Background
    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume so the background video starts from the beginning each time the screen
        // comes back.
        videoView = findViewById(R.id.videoView);
        // An android.resource URI with the package name and raw id points at the home_background
        // resource.
        videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.home_background);
        videoView.setVideoURI(videoUri);
        videoView.start();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting on completion makes the background loop without end.
                videoView.start();
            }
        });
    }




    //bounce Interpolator
    private class BounceInterpolator implements Interpolator
    {
        private double amplitude = 1;
        private double frequency = 10;

        BounceInterpolator(double amplitude, double frequency)
        {
            this.amplitude = amplitude;
            this.frequency = frequency;
        }

        @Override
        public float getInterpolation(float time)
        {
            // Damped cosine 1 - e^(-t/amplitude)*cos(frequency*t): 0 at t = 0, settling toward 1.
            // With 0.2 and 20, t = 0.1 gives 1 - 0.607*cos(2) ≈ 1.25, an overshoot, and t = 1
            // gives 1 - 0.0067*0.41 ≈ 0.997.
            return (float) (-1 * Math.pow(Math.E, -time/ amplitude) *
                    Math.cos(frequency * time) + 1);
        }
    }




}   //end of main
