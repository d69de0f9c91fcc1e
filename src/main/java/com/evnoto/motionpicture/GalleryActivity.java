/*
 * Lists the saved videos and GIFs from the app's movies folder, newest first, in a vertical
 * RecyclerView, with a native banner ad added to its container once it loads. onCreate sets up the
 * list view and starts the ad request. onResume rebuilds the adapter from the folder every time,
 * so files written while the screen was away show up on return.
 */
package com.evnoto.motionpicture;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.evnoto.motionpicture.adapter.VideoAdapter;
import com.evnoto.motionpicture.editor.BitmapUtils;

import java.io.File;
import java.util.Arrays;

public class GalleryActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    VideoAdapter adapter;

    private NativeBannerAd bannerAd;




    //NATIVE BANNER
    private void loadBannerAd () {
        bannerAd = new NativeBannerAd(this, getResources().getString(R.string.nativeBanner));
        bannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

                // The ad view is built only after a successful load and added to the
                // nativeBannerAd2 container; a failed load leaves the container empty because
                // onError does nothing.
                View adView = NativeBannerAdView.render(GalleryActivity.this,bannerAd,NativeBannerAdView.Type.HEIGHT_120);
                LinearLayout nativeAdContainer = findViewById(R.id.nativeBannerAd2);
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




    //Load Videos/Gifs
    public void loadVideos() {

        // The folder comes from BitmapUtils with the configured folder name; listFiles returns the
        // entries directly inside it.
        File[] files = new File(BitmapUtils.getMoviesDirectory(getResources().getString(R.string.videos_folder)).getPath()).listFiles();
        // Newest first, by the time each file was last written.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 0; i < files.length; i++) {
            System.out.println(files[i]);
        }

        // Each load builds a new adapter that replaces the previous one instead of updating it.
        adapter = new VideoAdapter();
        adapter.setFiles(files);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);


        loadBannerAd();


        recyclerView = findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
    }

     @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate re-reads the folder whenever the screen comes back,
        // for example after ProgressActivity opens it following an export.
        loadVideos();

    }




}
