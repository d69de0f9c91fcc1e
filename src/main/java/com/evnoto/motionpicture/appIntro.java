/*
 * Onboarding screen built on AppIntro, made of eight slides. Each slide is an IntroSlideFragment
 * inflating one of layout1 to layout8, shown with a yellow bar and separator and a visible skip
 * button. Skip, done and back each start Home and finish this activity, so the intro is left
 * behind rather than returned to.
 */
package com.evnoto.motionpicture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

public class appIntro extends AppIntro {


    @Override
    public void onBackPressed() {
        // finish is requested before super.onBackPressed runs, so the superclass handling follows
        // a finish that is already pending.
        Intent main = new Intent(this, Home.class);
        startActivity(main);
        this.finish();
        super.onBackPressed();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added.
        addSlide(IntroSlideFragment.newInstance(R.layout.layout1));
        addSlide(IntroSlideFragment.newInstance(R.layout.layout2));
        addSlide(IntroSlideFragment.newInstance(R.layout.layout3));
        addSlide(IntroSlideFragment.newInstance(R.layout.layout4));
        addSlide(IntroSlideFragment.newInstance(R.layout.layout5));
        addSlide(IntroSlideFragment.newInstance(R.layout.layout6));
        addSlide(IntroSlideFragment.newInstance(R.layout.layout7));
        addSlide(IntroSlideFragment.newInstance(R.layout.layout8));

//      Override bar/separator color.
        setBarColor(Color.parseColor("#f7c63e"));
        setProgressButtonEnabled(true);
        setSeparatorColor(Color.parseColor("#f7c63e"));
        showSkipButton(true);
        setProgressButtonEnabled(true);


    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        Intent main = new Intent(this, Home.class);
        startActivity(main);
        this.finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        Intent main = new Intent(this, Home.class);
        startActivity(main);
        this.finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only delegates to AppIntro; no per-slide work is done here.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
