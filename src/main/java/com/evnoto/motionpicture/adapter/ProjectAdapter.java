/*
 * Shows saved projects as rows, pairing the Uri at each position (used for the thumbnail and a
 * file name) with the Project at the same index in the list read from ProjectStore. Each bind
 * reloads that list, so the store's order must match the Uri order. The options menu deletes a
 * project or opens an inline rename field, and Done saves the new name back to the store. Tapping
 * the thumbnail writes the project id to shared preferences under "projectId", then either shows a
 * loaded interstitial ad or opens PictureEditActivity directly; closing the ad also opens that
 * activity, so the editor is started on both paths.
 */
package com.evnoto.motionpicture.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evnoto.motionpicture.PictureEditActivity;
import com.evnoto.motionpicture.R;
import com.evnoto.motionpicture.model.Project;
import com.evnoto.motionpicture.data.ProjectStore;

import java.util.ArrayList;
import java.util.List;

public class ProjectAdapter extends RecyclerView.Adapter {
    /**
     * Holds the ProjectStore singleton; it is fetched again on every bind and on Done, so it is
     * set once the first row is bound.
     */
    private ProjectStore store;

    private Context context;
    private InterstitialAd interstitialAd;
    /**
     * The constructor keeps the caller's list object itself, and setUris clears and refills that
     * same object, so the caller sees those changes.
     */
    private List<Uri> uris = new ArrayList<>();
    /**
     * Replaced with store.getProjects() on each bind; index i here must describe the same project
     * as uris index i.
     */
    private List<Project> projects = new ArrayList<>();

    public ProjectAdapter(List<Uri> uris, Context context) {
        this.context = context;
        this.uris = uris;

        // The first ad is requested here so it may already be loaded when a thumbnail is first
        // tapped.
        interstitialAd = new InterstitialAd(this.context);
        interstitialAd.setAdUnitId(this.context.getResources().getString(R.string.interID));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // The thumbnail click does not start the editor when it shows the ad, so this callback is
        // what opens it after the ad is dismissed.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                context.startActivity(new Intent(context, PictureEditActivity.class));
            }
        });
    }

    /**
     * Requests another interstitial with an empty request; the only caller is the thumbnail click.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    class ProjectHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameText;
        EditText nameEdit;
        Button optionButton;
        Button doneButton;
        LinearLayout editLayout;

        public ProjectHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.video_thum);
            nameText = view.findViewById(R.id.tv_name);
            nameEdit = view.findViewById(R.id.edit_name);
            doneButton = view.findViewById(R.id.done);
            optionButton = view.findViewById(R.id.option);
            editLayout = view.findViewById(R.id.edit);
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row view itself.
     */
    public ProjectHolder createHolder(ViewGroup parent, int viewType) {
        return new ProjectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.project_item, parent, false));
    }

    /**
     * Runs for every row the list displays, so the prefs, store and projects are fetched again and
     * the popup and listeners are built again each time.
     */
    public void bindHolder(final ProjectHolder holder, int position) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        store = ProjectStore.getInstance(context);
        projects = store.getProjects();

        final SharedPreferences.Editor editor = prefs.edit();

        final Project project = projects.get(position);
        final Uri uri = uris.get(position);
        final String uriString = uri.toString();
        // Takes the text after the last slash and drops the extension. For example
        // "…/files/42.mp4" gives "42.mp4" and then videoId "42". The name must contain a dot, or
        // indexOf returns -1 and substring throws.
        String fileName = uriString.substring(uriString.lastIndexOf("/") + 1);
        fileName = fileName.trim();
        String videoId = fileName.substring(0, fileName.indexOf("."));

        String defaultName = "Project_" + project.getId();
        String projectName = project.getName();

        // A project whose name still equals the file's base name has never been renamed, so
        // "Project_" plus its id is shown in its place.
        if (videoId.equals(projectName)) {
            holder.nameEdit.setHint(defaultName);
            holder.nameEdit.setHintTextColor(context.getResources().getColor(R.color.trans_white));
            holder.nameText.setText(defaultName);
        } else {
            holder.nameEdit.setHint(projectName);
            holder.nameEdit.setHintTextColor(context.getResources().getColor(R.color.trans_white));
            holder.nameText.setText(projectName);
        }

        // Built once per bind and anchored to the options button; the item listener is attached on
        // each click, just before show.
        final PopupMenu popupMenu = new PopupMenu(context, holder.optionButton);
        popupMenu.inflate(R.menu.local_menu);
        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_delete:
                                // The store is updated first, and then the Uri and Project at the
                                // row's current adapter position are removed so both lists stay
                                // aligned before the row is animated out.
                                project.delete(store);
                                uris.remove(holder.getAdapterPosition());
                                projects.remove(holder.getAdapterPosition());
                                notifyItemRemoved(holder.getAdapterPosition());
                                return true;
                            case R.id.action_rename:
                                // Swaps the title and options button for the edit layout and gives
                                // the field focus, which triggers the focus listener below that
                                // raises the keyboard.
                                holder.editLayout.setVisibility(View.VISIBLE);
                                holder.nameText.setVisibility(View.GONE);
                                holder.optionButton.setVisibility(View.GONE);
                                // Done leaves the field unfocusable, so it is made focusable again.
                                holder.nameEdit.setFocusableInTouchMode(true);
                                holder.nameEdit.requestFocus();
                                return true;
                            default:
                                return false;
                        }
                    }
                });

                popupMenu.show();
            }
        });

        // Fires on both gaining and losing focus because hasFocus is not checked; posting runs the
        // keyboard request on the view's thread after the focus change has finished.
        holder.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                holder.nameEdit.post(new Runnable() {

                    public void run() {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(holder.nameEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });


        holder.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = holder.nameEdit.getText().toString();

                // Only a zero-length name is refused; a name made only of spaces passes and is
                // saved.
                if (name.isEmpty()) {
                    Toast.makeText(context, "Title Should not be Empty", Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    holder.nameEdit.setFocusable(false);

                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.optionButton.setVisibility(View.VISIBLE);
                    holder.editLayout.setVisibility(View.GONE);

                    holder.nameText.setText(name);
                    // Updates the in-memory Project and then persists it through the store.
                    project.setName(name);

                    store = ProjectStore.getInstance(view.getContext());
                    project.save(store);
                }
            }
        });

        Glide.with(context).load(uri).into(holder.thumbnail);

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // commit writes synchronously, so the id is stored before the editor activity that
                // reads it starts.
                editor.putLong("projectId", project.getId());
                editor.commit();

                if (interstitialAd == null)
                    loadAd();

                // Shows the ad when one has loaded; otherwise the editor opens at once.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    context.startActivity(new Intent(context, PictureEditActivity.class));
                }

            }
        });
    }


    /**
     * Swaps the contents in place and redraws every row.
     */
    public void setUris(List<Uri> uris) {
        this.uris.clear();
        this.uris.addAll(uris);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // The row count comes from the Uri list alone, so the store must hold at least this many
        // projects.
        return uris.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ProjectHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
