/*
 * Lists the files passed to setFiles as rows that show a name, a Glide thumbnail and a GIF or play
 * badge. Tapping a thumbnail saves the item's path and name to shared preferences and starts
 * VideoPlayActivity with the path as the "uri" extra. Share asks the media scanner for a content
 * Uri and then opens a send chooser. Delete asks for confirmation, then removes the row and the
 * file. The context field is taken from the parent in createHolder, so the dialog, share and play
 * code relies on a holder having been created first.
 */
package com.evnoto.motionpicture.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnoto.motionpicture.R;
import com.evnoto.motionpicture.VideoPlayActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {
    /**
     * One entry per file from the last setFiles call, in the array's order.
     */
    private List<VideoItem> items = new LinkedList<>();
    private Context context;
    /**
     * Overwritten on every bind; it only holds the extension of the row bound most recently.
     */
    private String extension;

    /**
     * Only view type 0 exists. VideoItem.type is never set, so it stays 0 and this branch is
     * always taken.
     */
    public VideoHolder createHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        switch (viewType) {
            case 0:
                return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_embed, parent, false));
            default:
                throw new RuntimeException("unknown type:" + viewType);
        }
    }

    public void bindHolder(VideoHolder holder, final int position) {
        final VideoItem item = items.get(position);
        holder.title.setText(item.name);
        // Keeps the dot, so "/x/clip.GIF" gives ".GIF", which matches case-insensitively and gets
        // the GIF badge. The path must contain a dot, or substring(-1) throws.
        extension = item.path.substring(item.path.lastIndexOf("."));

        if (extension.equalsIgnoreCase(".gif")) {
            holder.playIcon.setImageResource(R.drawable.gif);
        } else {
            holder.playIcon.setImageResource(R.drawable.ic_sb_play_circle);
        }

        // Any failure from the image load is only printed, so the row still gets its title and
        // click handlers.
        try {
            Glide.with(context).load(item.path).into(holder.thumbnail);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareVideo(item.name, item.path);
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the same path and name in the "prefrences" file that the intent extra
                // below also carries.
                SharedPreferences prefs = view.getContext().getSharedPreferences("prefrences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("path", item.path);
                editor.putString("name", item.name);
                editor.commit();

                Intent intent = new Intent(context, VideoPlayActivity.class);
                intent.putExtra("uri", item.path);
                context.startActivity(intent);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position as it was at bind time, not the holder's current position.
                confirmDelete(item.path, position);
            }
        });
    }

    class VideoHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView thumbnail;
        ImageView shareButton;
        ImageView deleteButton;
        ImageView playIcon;

        public VideoHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_name);
            thumbnail = view.findViewById(R.id.video_thum);
            shareButton = view.findViewById(R.id.share);
            deleteButton = view.findViewById(R.id.btnDelete);
            playIcon = view.findViewById(R.id.video_logo);
        }
    }

    /**
     * Yes removes the item from the list, updates the adapter and deletes the file on disk; No
     * just closes the dialog.
     */
    public void confirmDelete(final String path, final int position) {
        new AlertDialog.Builder(context, R.style.MyDialog)
            .setMessage("Do you really want to Delete Video?")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    items.remove(position);
                    notifyItemRemoved(position);
                    notifyDataSetChanged();

                    File file = new File(path);
                    file.delete();
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The file is scanned first because the callback supplies the content Uri that is attached as
     * EXTRA_STREAM; the chooser opens only after the scan finishes.
     */
    public void shareVideo(final String name, final String path) {
        MediaScannerConnection.scanFile(context,
            new String[]{path}, null,
            new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("video/*");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, name);
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, name);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_msg));
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Asks the system to clear the chosen share activity from the task when the
                    // task is reset.
                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_video)));
                }
            });
    }

    /**
     * Rebuilds the whole list. The name is the last "/" segment, so "/storage/Movies/a.mp4"
     * becomes "a.mp4". An empty array leaves the list empty.
     */
    public void setFiles(File[] files) {
        items.clear();
        for (File file : files) {
            VideoItem item = new VideoItem();
            String[] segments = file.toString().split("/");
            item.name = segments[segments.length - 1];
            item.path = file.getAbsolutePath();
            items.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for every item, which createHolder maps to the item_embed layout.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VideoHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Holds one row's data; type keeps its default of 0.
     */
    static class VideoItem {
        int type;
        String name;
        String path;
    }
}
