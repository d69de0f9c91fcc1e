/*
 * Lists saved projects from ProjectStore in a two-column grid and opens PictureEditActivity for a
 * new one. onCreate builds the grid only when projects exist; onResume builds it then if it is
 * still missing, or hands the existing adapter the latest URIs. The new-project button sets the
 * static newProjectFlag and stores projectId -1 in the app preference file before opening the
 * editor. Back clears the "firsttime" flag, as the home screen does.
 */
package com.evnoto.motionpicture;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.evnoto.motionpicture.adapter.ProjectAdapter;
import com.evnoto.motionpicture.data.ProjectStore;

import java.util.List;

public class ProjectListActivity extends AppCompatActivity {

    RecyclerView projectsView;
    ProjectAdapter projectAdapter;

    LinearLayout newProjectButton;
    private ProjectStore projectStore;
    List<Uri> projects;
    ScrollView scrollView;
   SharedPreferences prefs;  SharedPreferences.Editor prefsEditor;

    private NativeBannerAd bannerAd;

    private void loadBannerAd () {
        bannerAd = new NativeBannerAd(this, getResources().getString(R.string.nativeBanner));
        bannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

                View adView = NativeBannerAdView.render(ProjectListActivity.this,bannerAd,NativeBannerAdView.Type.HEIGHT_100);

                LinearLayout nativeAdContainer = findViewById(R.id.nativeBannerAd1);
                nativeAdContainer.addView(adView);

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        bannerAd.loadAd();
    }


    @Override
    public void onBackPressed() {

        //Shared Prefrences
        if (prefs.getBoolean("firsttime", true)) {
            prefsEditor.putBoolean("firsttime", false);
            // Committing the changes
            prefsEditor.apply();
            prefsEditor.commit();
        }

        super.onBackPressed();
    }


    /**
     * Public and static so it can be read without a reference to this activity; true from class
     * load and set true again for each new project.
     */
    public static boolean newProjectFlag=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectlist);

        //Shared Prefrences
         prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
         prefsEditor = prefs.edit();



        scrollView = findViewById(R.id.scroll);
        scrollView.setFocusableInTouchMode(true);
        // The scroll view is focusable in touch mode and takes focus before its children.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);






        projectsView = findViewById(R.id.recycle1);
        projectsView.setNestedScrollingEnabled(false);


        newProjectButton = findViewById(R.id.new_project);
        projectStore = ProjectStore.getInstance(this);

        newProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Project is New
                newProjectFlag = true;

                //Reset projectId
                prefsEditor.putLong("projectId",-1);
                // commit writes synchronously, so the reset value is stored before the editor
                // starts.
                prefsEditor.commit();


                Intent intent = new Intent(view.getContext(), PictureEditActivity.class);
                startActivity(intent);
            }
        });

        projects = projectStore.getProjectUris();

        // With no projects no adapter or layout manager is set, and projectAdapter stays null for
        // onResume to retry.
        if (!projects.isEmpty()) {
            //Add projects
            projectAdapter = new ProjectAdapter(projects, this);

            int columns = 2;
            // Two columns: four projects fill two rows, five need three.
            GridLayoutManager layoutManager = new GridLayoutManager(this, columns);

            projectsView.setLayoutManager(layoutManager);
            projectsView.setAdapter(projectAdapter);
        }


        loadBannerAd();

    }  // end of onCreate

    @Override
    protected void onResume() {
        super.onResume();

        // projectAdapter is null when onCreate found no projects; a project saved in the editor
        // meanwhile gets its grid here.
        if(projectAdapter == null){
            projectStore = ProjectStore.getInstance(this);
            projects = projectStore.getProjectUris();

            if(!projects.isEmpty()) {
                projectAdapter = new ProjectAdapter(projects,this);

                int columns = 2;
                GridLayoutManager layoutManager = new GridLayoutManager(this, columns);

                projectsView.setLayoutManager(layoutManager);
                projectsView.setAdapter(projectAdapter);
            }
        }else {
            projectStore = ProjectStore.getInstance(this);
            projects = projectStore.getProjectUris();

            // An existing adapter is refreshed in place with the current URIs, also when none are
            // left (the editor deletes a project whose image is gone), so no stale row stays.
            projectAdapter.setUris(projects);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the banner ad along with the screen.
        bannerAd.destroy();
    }
}
