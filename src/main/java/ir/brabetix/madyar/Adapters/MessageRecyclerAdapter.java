/*
 * Binds a list of chat messages to RecyclerView rows, using each message's sender code as the
 * row's view type to pick a text, image, video, audio, file or voice layout. Links that start with
 * "~" are server paths: images load through Glide, and other files download through
 * AndroidNetworking into downloadDirPath or a voice message's own path, then open with a view
 * intent. Tapping a file first checks the storage permission; if it is missing, the tap is stored
 * and replayed by onGrantStoragePermission. Voice rows share one MediaPlayer, playingVoiceIndex
 * and a 15 ms Timer held by the adapter, so only one voice message is loaded at a time, and each
 * row redraws from its message's status, duration and voicePosition.
 */
package ir.brabetix.madyar.Adapters;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.lzyzsd.circleprogress.DonutProgress;

import ir.brabetix.madyar.Activities.ChatActivity;
import ir.brabetix.madyar.Entities.Message;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.EasyPermissions;

public class MessageRecyclerAdapter extends RecyclerView.Adapter<MessageRecyclerAdapter.ViewHolderMsg> {
    /**
     * Static, so every adapter instance and every holder reads the list given to the most recently
     * constructed adapter.
     */
    public static List<Message> messages;
    /**
     * Tap stored while the storage permission request is pending, together with lastFileClickVH
     * and lastFileClickPosition; onGrantStoragePermission replays it.
     */
    public Message lastFileClickMessage;
    public ViewHolderMsg lastFileClickVH;
    /**
     * A "Madyar" folder under the external storage root; onImageLayoutClick creates it on demand.
     */
    public String downloadDirPath;
    public int lastFileClickPosition;
    public static ChatActivity ctx;
    /**
     * The single player for all voice rows; it is null when nothing is loaded, set by
     * initPlayerForMessage and cleared by releasePlayer.
     */
    public MediaPlayer player;
    /**
     * Adapter position of the voice message loaded in player, or -1 when none is.
     */
    public int playingVoiceIndex;
    /**
     * Fixed-rate ticker that copies playback position into the playing message; startVoiceTimer
     * and stopVoiceTimer keep at most one alive.
     */
    public Timer voiceTimer;

    public MessageRecyclerAdapter(List<Message> messages, ChatActivity ctx) {
        this.downloadDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Madyar";
        this.lastFileClickPosition = 0;
        this.playingVoiceIndex = -1;
        MessageRecyclerAdapter.messages = messages;
        MessageRecyclerAdapter.ctx = ctx;
    }

    @NonNull
    @Override
    public ViewHolderMsg onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // viewType is the message's sender code returned unchanged by getItemViewType, so each
        // code from 0 to 17 handled here must match a sender value.
        if (viewType == 0) {
            //Received Message
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
        } else if (viewType == 1) {
            //sent message
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
        } else if (viewType == 10) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_received, parent, false);
        } else if (viewType == 11) {
            //sent message
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_sent, parent, false);
        } else if (viewType == 14) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_received, parent, false);
        }else if (viewType == 12) {
            //sent message
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_sent, parent, false);
        } else if (viewType == 15) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_received, parent, false);
        } else if (viewType == 13) {
            //sent message
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_sent, parent, false);
        } else if (viewType == 16) {
            // Codes 16 and 17 build a VoiceViewHolder; it extends ViewHolderMsg, so the base id
            // lookups also run on the voice layouts.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_voice_message_sent, parent, false);
            return new VoiceViewHolder(view);
        } else if (viewType == 17) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_voice_message_received, parent, false);
            return new VoiceViewHolder(view);
        } else {
            view = null;
        }
        return new ViewHolderMsg(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderMsg holder, int position) {
        Message message = messages.get(position);

        // Voice rows are drawn entirely by bind; the status block further down matches no branch
        // for senders 16 and 17.
        if (holder instanceof VoiceViewHolder) {
            ((VoiceViewHolder) holder).bind(position);
        } else if (message.getMessage().startsWith("~")) { // this is a file link
            // Holders are recycled, so both views are hidden first and shown again only by the
            // branches that need them.
            holder.item_file_pb.setVisibility(View.INVISIBLE);
            holder.fileType_tv.setVisibility(View.INVISIBLE);

            // Images are fetched by Glide with a 10% size thumbnail shown first; any other
            // extension shows a generic file icon with its extension as a label.
            if (message.getMessage().endsWith(".jpg") || message.getMessage().endsWith(".jpeg")
                    || message.getMessage().endsWith(".png")) {
                // Clearing the drawable keeps a recycled row from showing the previous message's
                // picture while the new one loads.
                holder.image.setImageDrawable(null);

                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(R.drawable.image_chat)
                        .priority(Priority.HIGH);

                Glide.with(ctx)
                        .load(APIHelper.getBaseUrl() + message.getMessage().replaceFirst("~", ""))
                        .thumbnail(0.1f)
                        .apply(options)
                        .into(holder.image);
            } else {
                try {
                    // For example, "~/files/report.pdf" gives "pdf", shown as "PDF".
                    String ext = message.getMessage().substring(message.getMessage().lastIndexOf(".") + 1);
                    holder.fileType_tv.setVisibility(View.VISIBLE);
                    holder.fileType_tv.setText(ext.toUpperCase());
                } catch (StringIndexOutOfBoundsException ignored) {
                    holder.fileType_tv.setVisibility(View.INVISIBLE);
                }
                holder.image.setImageResource(R.drawable.file);
            }

            // A new listener is set on each bind and captures this bind's message, holder and
            // position.
            holder.itemImgLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without WRITE_EXTERNAL_STORAGE the tap is stored and the permission is
                    // requested with request code 700; otherwise the file opens or downloads at
                    // once.
                    if (!EasyPermissions.hasPermissions(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        lastFileClickMessage = message;
                        lastFileClickPosition = position;
                        lastFileClickVH = holder;
                        ActivityCompat.requestPermissions(ctx,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                700);
                    } else {
                        onImageLayoutClick(holder, message, position);
                    }
                }
            });
        } else {
            // A non-empty sending date must contain a space, because its first two space-separated
            // parts are read and shown on two lines, so "A B" becomes "A\nB".
            if (!message.getSendingDate().equals("")) {
                String[] dateSplit = message.getSendingDate().split(" ");
                holder.text_message_time.setText(dateSplit[0] + "\n" + dateSplit[1]);
            }
            // Clears any icons a recycled holder may still carry next to the text.
            holder.text_message_body.setCompoundDrawables(null, null, null, null);
            holder.text_message_body.setText(message.getMessage());
        }

        // set sent status
        if (message.getSender() == 1) {// message from me
            if (message.getMessageSentStatus() == 1) {
                holder.sent_status.setImageResource(R.drawable.timer_blue);
            } else if (message.getMessageSentStatus() == 2) {
                if (!message.getSendingDate().equals("")) {
                    String[] dateSplit = message.getSendingDate().split(" ");
                    holder.text_message_time.setText(dateSplit[0] + "\n" + dateSplit[1]);
                }
                holder.sent_status.setImageResource(R.drawable.check);
                // A delivered message replaces the single check with the circled check.
                if (message.getDelivered()) {
                    holder.sent_status.setImageResource(R.drawable.check_circle_outline);
                }
            } else if (message.getMessageSentStatus() == 3) {
                holder.sent_status.setImageResource(R.drawable.alert);
            }
            // set sent status end
        } else if (message.getSender() == 11) { //image sent
            // While an own image is in status 1, the progress ring replaces the status icon and
            // shows getProgress, a 0 to 100 value.
            if (message.getMessageSentStatus() == 1) {
                holder.sent_status.setVisibility(View.INVISIBLE);
                holder.item_file_pb.setVisibility(View.VISIBLE);
                holder.item_file_pb.setProgress(message.getProgress());
            } else if (message.getMessageSentStatus() == 2) {
                holder.sent_status.setVisibility(View.VISIBLE);
                holder.sent_status.setImageResource(R.drawable.check);
                holder.item_file_pb.setVisibility(View.INVISIBLE);
                if (!message.getSendingDate().equals("")) {
                    String[] dateSplit = message.getSendingDate().split(" ");
                    holder.text_message_time.setText(dateSplit[0] + "\n" + dateSplit[1]);
                }
            } else if (message.getMessageSentStatus() == 3) {
                holder.sent_status.setVisibility(View.VISIBLE);
                holder.sent_status.setImageResource(R.drawable.alert);
                holder.item_file_pb.setVisibility(View.INVISIBLE);
            }
            // The delivered check is applied after the status switch, so it overrides whichever
            // icon that switch chose.
            if (message.getDelivered()) {
                holder.sent_status.setImageResource(R.drawable.check_circle_outline);
            }
        } else if (message.getSender() == 10) { //image received
            if (!message.getSendingDate().equals("")) {
                String[] dateSplit = message.getSendingDate().split(" ");
                holder.text_message_time.setText(dateSplit[0] + "\n" + dateSplit[1]);
            }
            // For received files, status 1 means a download is running: onImageLayoutClick sets it
            // before downloading, and completion sets 2.
            if (message.getMessageSentStatus() == 1) {
                holder.item_file_pb.setVisibility(View.VISIBLE);
                holder.item_file_pb.setProgress(message.getProgress());
            } else if (message.getMessageSentStatus() == 2) {
                holder.item_file_pb.setVisibility(View.INVISIBLE);
            } else if (message.getMessageSentStatus() == 3) {
                holder.item_file_pb.setVisibility(View.INVISIBLE);
            }
        } else if (message.getSender() == 12) { // video sent
            if (!message.getSendingDate().equals("")) {
                String[] dateSplit = message.getSendingDate().split(" ");
                holder.text_message_time.setText(dateSplit[0] + "\n" + dateSplit[1]);
            }
            holder.sent_status.setVisibility(View.VISIBLE);
            if (message.getMessageSentStatus() == 1) {
                holder.item_file_pb.setProgress(message.getProgress());
                holder.sent_status.setImageResource(R.drawable.timer_blue);
            } else if (message.getMessageSentStatus() == 2) {
                holder.sent_status.setImageResource(R.drawable.check);
            } else if (message.getMessageSentStatus() == 3) {
                holder.sent_status.setImageResource(R.drawable.alert);
            }
        } else if (message.getSender() == 14) { // video received
            if (!message.getSendingDate().equals("")) {
                String[] dateSplit = message.getSendingDate().split(" ");
                holder.text_message_time.setText(dateSplit[0] + "\n" + dateSplit[1]);
            }
            if (message.getMessageSentStatus() == 1) {
                holder.item_file_pb.setVisibility(View.VISIBLE);
                holder.item_file_pb.setProgress(message.getProgress());
            } else if (message.getMessageSentStatus() == 2) {
                holder.item_file_pb.setVisibility(View.INVISIBLE);
            } else if (message.getMessageSentStatus() == 3) {
                holder.item_file_pb.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called once the storage permission has been granted; it does nothing if no file tap was
     * stored.
     */
    public void onGrantStoragePermission() {
        if (lastFileClickMessage != null && lastFileClickVH != null) {
            onImageLayoutClick(lastFileClickVH, lastFileClickMessage, lastFileClickPosition);
        }
    }

    /**
     * Decides from getFromCurrentUserID whether a tap may open the file: code 11 only once its
     * upload reached status 2, codes 10, 12 and 14 always, and every other code never.
     */
    public final void onImageLayoutClick(ViewHolderMsg holder, Message message, int position) {
        boolean canOpen;
        if (message.getFromCurrentUserID() == 11) {
            canOpen = (message.getMessageSentStatus() == 2);
        } else if (message.getFromCurrentUserID() == 10 || message.getFromCurrentUserID() == 12 || message.getFromCurrentUserID() == 14) {
            canOpen = true;
        } else {
            canOpen = false;
        }

        if (canOpen) {
            File downloadDir = new File(downloadDirPath);
            if (!downloadDir.isDirectory())
                downloadDir.mkdirs();

            // getName maps a link to the same local name each time, so a file already present is
            // opened without downloading it again.
            File file = new File(downloadDirPath + File.separator + getName(message.getMessage()));

            if (file.exists()) {
                openFile(file);
            } else {
                holder.item_file_pb.setVisibility(View.VISIBLE);
                Toast.makeText(ctx.getApplicationContext(), R.string.downloading, Toast.LENGTH_LONG).show();
                // Status 1 makes the next bind of this row show the progress ring that
                // downloadFile keeps updating.
                message.setMessageSentStatus(1);
                downloadFile(APIHelper.getBaseUrl() + message.getMessage().replaceFirst("~", ""), position);
            }
        }
    }

    /**
     * Caches the row's views. findViewById returns null for ids a layout lacks, so which fields
     * are usable depends on the view type.
     */
    public class ViewHolderMsg extends RecyclerView.ViewHolder {
        public TextView text_message_body, text_message_time, fileType_tv;
        public ImageView sent_status, image;
        public ConstraintLayout itemImgLay;
        public DonutProgress item_file_pb;


        public ViewHolderMsg(@NonNull View itemView) {
            super(itemView);
            text_message_body = itemView.findViewById(R.id.text_message_body);
            text_message_time = itemView.findViewById(R.id.text_message_time);
            sent_status = itemView.findViewById(R.id.sentStatus_iv_id);
            image = itemView.findViewById(R.id.itemImage_iv_id);
            itemImgLay = itemView.findViewById(R.id.itemImgLay_id);
            item_file_pb = itemView.findViewById(R.id.item_file_pb_id);
            fileType_tv = itemView.findViewById(R.id.fileType_tv_id);

        }
    }

    /**
     * Voice row with a play, upload or download icon, a progress ring, a seek bar and a time
     * label, all driven by the message's Status.
     */
    public class VoiceViewHolder extends ViewHolderMsg {

        public TextView timeTv;
        public TextView sendDateTv;
        public ImageView imageIv;
        public DonutProgress progressBar;
        public SeekBar seekBar;
        public FrameLayout iconContainer;

        public VoiceViewHolder(View view) {
            super(view);

            iconContainer = view.findViewById(R.id.voiceMessage_progressContainer_fl);
            timeTv = view.findViewById(R.id.voiceMessage_time_tv);
            sendDateTv = view.findViewById(R.id.voice_sendDate_tv);
            imageIv = view.findViewById(R.id.voiceMessage_icon_iv);
            progressBar = view.findViewById(R.id.voiceMessage_progress_pb);
            seekBar = view.findViewById(R.id.voiceMessage_progress_sb);
        }

        /**
         * Draws the row from the message's Status and wires the icon tap and seek bar; both use
         * the adapter-wide player and playingVoiceIndex.
         */
        public void bind(int position) {
            Message message = messages.get(position);
            // getPath is the local voice file, used for playback, as the upload source and as the
            // download target.
            File file = new File(message.getPath());

            if (!message.getSendingDate().trim().isEmpty()) {
                String[] dateSplit = message.getSendingDate().split(" ");
                sendDateTv.setText(dateSplit[0] + "\n" + dateSplit[1]);
            } else {
                sendDateTv.setText("");
            }
            // One tap handler for every status. DOWNLOADED plays or pauses, SHOULD_DOWNLOAD
            // downloads, SHOULD_UPLOAD uploads, and the in-progress states ignore taps.
            iconContainer.setOnClickListener(v -> {
                switch (message.getStatus()) {
                    case DOWNLOADED:
                        if (player != null) {
                            // A tap on the row already loaded toggles pause and the timer. A tap
                            // on another row releases the current player, then loads this message.
                            if (playingVoiceIndex != -1 && playingVoiceIndex == position) {
                                if (!message.isPaused) {
                                    imageIv.setImageResource(R.drawable.ic_play);
                                    stopVoiceTimer();
                                    player.pause();
                                    message.isPaused = true;
                                } else {
                                    imageIv.setImageResource(R.drawable.ic_pause);
                                    player.start();
                                    message.isPaused = false;
                                    startVoiceTimer(message);
                                }
                            } else {
                                // releasePlayer rebinds the previously playing row so its icon
                                // returns to play.
                                releasePlayer(message);
                                initPlayerForMessage(message);
                            }
                        } else {
                            initPlayerForMessage(message);
                        }
                        break;
                    case SHOULD_DOWNLOAD:
                        // The status is set to DOWNLOADING before the request, so further taps
                        // fall into the empty DOWNLOADING case until the download ends.
                        message.setStatus(Message.Status.DOWNLOADING);
                        downloadFile(
                                (APIHelper.getBaseUrl() + message.getMessage()).replaceFirst("~", ""),
                                position);
                        break;
                    case SHOULD_UPLOAD:
                        File messageFile = new File(message.getPath());
                        // No upload is attempted when the recorded file is gone.
                        if (!messageFile.exists()) {
                            return;
                        }
                        ctx.uploadFile(messageFile, position, Message.Type.VOICE);
                        break;
                    case UPLOADING:
                        break;
                    case DOWNLOADING:
                        break;
                }
            });

            switch (message.getStatus()) {
                case DOWNLOADED:
                    seekBar.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    // The loaded row shows pause only while its player is actually playing and not
                    // marked paused.
                    if (playingVoiceIndex == position && player != null) {
                        if (!message.isPaused && player.isPlaying()) {
                            imageIv.setImageResource(R.drawable.ic_pause);
                        } else {
                            imageIv.setImageResource(R.drawable.ic_play);
                        }
                        break;
                    } else if (file.exists()) {
                        int duration = getVoiceFileDuration(file);
                        // A duration of -1 means the file's metadata could not be read. The file
                        // is deleted and the message goes back to SHOULD_DOWNLOAD. The early
                        // return also skips wiring the seek bar listener for this bind.
                        if (duration == -1) {
                            file.delete();
                            message.setStatus(Message.Status.SHOULD_DOWNLOAD);
                            seekBar.setEnabled(false);
                            imageIv.setImageResource(R.drawable.ic_download);
                            progressBar.setVisibility(View.INVISIBLE);
                            progressBar.setProgress(0);
                            message.duration = 0;
                            message.voicePosition = -1;
                            updateTimer(true, message);
                            updateSeekBar(true, message);
                            return;
                        } else {
                            message.duration = duration;
                            imageIv.setImageResource(R.drawable.ic_play);
                        }
                    }
                    imageIv.setImageResource(R.drawable.ic_play);
                    break;
                case UPLOADING:
                    seekBar.setEnabled(false);
                    if (file.exists()) {
                        int duration = getVoiceFileDuration(file);
                        if (duration == -1) {
                            file.delete();
                            // An unreadable pending upload is dropped from the list. RecyclerView
                            // rejects notify calls made while it is binding, so the refresh is
                            // posted 1000 ms later.
                            messages.remove(message);
                            ctx.mMessageRecycler.postDelayed(() -> notifyDataSetChanged(),1000);
                            return;
                        } else {
                            message.duration = duration;
                            imageIv.setImageResource(R.drawable.ic_play);
                            message.voicePosition = -1;
                        }
                    }
                    // The duration read above is kept for the timer label, but the icon becomes
                    // the upload arrow.
                    imageIv.setImageResource(R.drawable.ic_upload);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(message.getProgress());
                    break;
                case DOWNLOADING:
                    seekBar.setEnabled(false);
                    imageIv.setImageResource(R.drawable.ic_download);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(message.getProgress());
                    message.duration = 0;
                    message.voicePosition = -1;
                    break;
                case SHOULD_UPLOAD:
                    seekBar.setEnabled(false);
                    if (file.exists()) {
                        int duration = getVoiceFileDuration(file);
                        if (duration == -1) {
                            file.delete();
                            messages.remove(message);
                            ctx.mMessageRecycler.postDelayed(() -> notifyDataSetChanged(),1000);
                            return;
                        } else {
                            message.duration = duration;
                            imageIv.setImageResource(R.drawable.ic_play);
                            message.voicePosition = -1;
                        }
                    }
                    imageIv.setImageResource(R.drawable.ic_upload);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(0);
                    break;
                case SHOULD_DOWNLOAD:
                    seekBar.setEnabled(false);
                    imageIv.setImageResource(R.drawable.ic_download);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(0);
                    message.duration = 0;
                    message.voicePosition = -1;
                    // didTryToDownload makes the download start by itself only once per message.
                    // After a failed download, onError restores SHOULD_DOWNLOAD, so the user must
                    // tap to retry.
                    if (!message.didTryToDownload) {
                        message.didTryToDownload = true;
                        // performClick runs the listener set above, which takes the
                        // SHOULD_DOWNLOAD branch.
                        iconContainer.performClick();
                    }
                    break;
            }

            // Non-forced updates, so a row being dragged keeps the position the user chose.
            updateTimer(false, message);
            updateSeekBar(false, message);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count; the timer's own setProgress calls arrive with
                    // fromUser false.
                    if (fromUser) {
                        message.isDraggingVoiceSeekBar = true;
                        // Seek bar units are milliseconds, because updateSeekBar sets its maximum
                        // to the duration.
                        message.voicePosition = seekBar.getProgress();

                        if (player != null) {
                            if (position == playingVoiceIndex) {
                                try {
                                    player.seekTo(message.voicePosition);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        updateTimer(true, message);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // isDraggingVoiceSeekBar makes the timer's non-forced updates skip this row.
                    // Playback pauses only on the loaded row, and isPaused is left unchanged so
                    // release can resume it.
                    message.isDraggingVoiceSeekBar = true;
                    try {
                        if (player != null && player.isPlaying() && !message.isPaused) {
                            if (position == playingVoiceIndex) {
                                player.pause();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateTimer(true, message);
                    updateSeekBar(true, message);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    message.isDraggingVoiceSeekBar = false;
                    try {
                        if (player != null) {
                            // Playback resumes after a drag only on the loaded row and only if the
                            // user had not paused it.
                            if (!player.isPlaying()) {
                                if (position == playingVoiceIndex) {
                                    if (!message.isPaused) {
                                        player.start();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateTimer(true, message);
                    updateSeekBar(true, message);
                }
            });
        }

        /**
         * Returns the duration in milliseconds from the file's metadata, for example "75000" gives
         * 75000; a missing value or any exception gives -1.
         */
        public final int getVoiceFileDuration(File file) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file.getAbsolutePath());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                if (time != null && !time.trim().isEmpty()) {
                    return Integer.parseInt(time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Creates a new player for the message's local file and marks its row as playing, then
         * starts the ticker and redraws the icon, timer and seek bar.
         */
        public void initPlayerForMessage(Message message) {
            player = new MediaPlayer();
            try {
                player.setDataSource(message.getPath());
                player.prepare();
                player.setOnPreparedListener(mp -> {
                    player.seekTo(message.voicePosition == -1 ? 0 : message.voicePosition);
                    player.start();
                    message.isPaused = false;
                });
                // On completion, voicePosition goes back to -1 so the row shows the full duration
                // with the seek bar at 0, and releasePlayer redraws the row.
                player.setOnCompletionListener(mp -> {
                    message.voicePosition = -1;
                    releasePlayer(message);
                });
                // The message's position in the shared list becomes the one the ticker and the
                // seek bar listeners compare against.
                playingVoiceIndex = messages.indexOf(message);
                startVoiceTimer(message);
                imageIv.setImageResource(R.drawable.ic_pause);
                updateTimer(false, message);
                updateSeekBar(false, message);
            } catch (IOException e) {
                releasePlayer(message);
                Toast.makeText(ctx, String.format(ctx.getString(R.string.chat_failedToPlayVoice), e.getMessage()), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        /**
         * Stops the ticker before releasing, so no tick reads the player after release. Then it
         * clears the passed message's isPaused and rebinds the row that was playing.
         */
        public void releasePlayer(Message message) {
            stopVoiceTimer();
            if (player != null) {
                try {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                player = null;
            }
            message.isPaused = false;
            if (playingVoiceIndex != -1) {
                // The old row is notified before the index is cleared, so its rebind no longer
                // sees itself as playing.
                notifyItemChanged(playingVoiceIndex);
                playingVoiceIndex = -1;
            }
        }

        /**
         * Shows voicePosition, or the full duration when it is -1. Dragging blocks unforced calls.
         */
        public final void updateTimer(boolean forceUpdate, Message message) {
            if (message.isDraggingVoiceSeekBar && !forceUpdate) {
                return;
            }
            // For example, duration 75000 with voicePosition -1 gives "01:15", and 3725000 gives
            // "01:02:05".
            long time = message.voicePosition == -1 ? message.duration : message.voicePosition;

            SimpleDateFormat sdf = new SimpleDateFormat(time >= DateUtils.HOUR_IN_MILLIS ? "HH:mm:ss" : "mm:ss");
            // UTC keeps the local time zone offset out of a millisecond count formatted as a clock
            // time.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            timeTv.setText(sdf.format(new Date(time)));
        }

        /**
         * Sets the bar's range to the duration in milliseconds and its thumb to voicePosition,
         * with -1 mapped to 0; dragging blocks unforced calls.
         */
        public final void updateSeekBar(boolean forceUpdate, Message message) {
            if (message.isDraggingVoiceSeekBar && !forceUpdate) {
                return;
            }
            seekBar.setMax(message.duration);
            seekBar.setProgress(message.voicePosition == -1 ? 0 : message.voicePosition);
        }

        /**
         * Fires every 15 ms on the Timer's background thread and posts the UI work with
         * runOnUiThread. The holder is looked up by playingVoiceIndex each time, because the
         * holder that started playback may have been recycled.
         */
        public final void startVoiceTimer(final Message message) {
            stopVoiceTimer();
            voiceTimer = new Timer();
            voiceTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (playingVoiceIndex != -1) {
                        // The bounds check covers a list that has shrunk, for example after an
                        // upload row is removed in bind.
                        if (playingVoiceIndex < messages.size()) {
                            ctx.runOnUiThread(() -> {
                                VoiceViewHolder holder =
                                        (VoiceViewHolder) ctx.mMessageRecycler.findViewHolderForAdapterPosition(playingVoiceIndex);
                                if (player != null && player.isPlaying()) {
                                    // Position and duration are written even when the row is off
                                    // screen, so the row shows current values when it is bound
                                    // again.
                                    message.voicePosition = player.getCurrentPosition();
                                    message.duration = player.getDuration();
                                    if (holder != null) {
                                        holder.updateSeekBar(false, messages.get(playingVoiceIndex));
                                        holder.updateTimer(false, messages.get(playingVoiceIndex));
                                    }
                                }
                            });

                        }
                    }
                }
            }, 0, 15);
        }

        /**
         * Safe to call repeatedly; the field is nulled so startVoiceTimer and later checks see no
         * timer.
         */
        public final void stopVoiceTimer() {
            if (voiceTimer == null) {
                return;
            }
            voiceTimer.cancel();
            voiceTimer = null;
        }
    }


    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {

        // Every branch returns the sender code itself, which onCreateViewHolder uses to choose the
        // layout.
        if (messages.get(position).getSender() == 1) {
            // If the current user is the sender of the message
            return 1;
        } else if (messages.get(position).getSender() == 0) {
            // If some other user sent the message
            return 0;
        } else if (messages.get(position).getSender() == 11) {
            // If the current user is the sender of the message
            return 11;
        } else if (messages.get(position).getSender() == 10) {
            return 10;
        } else {
            return messages.get(position).getSender();
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the position rather than the message.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows through the caught NullPointerException.
        try {
            return messages.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Asks the media scanner to index the file, then opens it through a content URI from the
     * FileProvider authority. The MIME type is picked from the URI's suffix.
     */
    public final void openFile(File file) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        ctx.sendBroadcast(scanIntent);
        try {
            Uri filePath = FileProvider.getUriForFile(ctx, "ir.brabetix.madyar.provider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (filePath.toString().endsWith(".doc") || filePath.toString().endsWith(".docx")) {
                intent.setDataAndType(filePath, "application/msword");
            } else if (filePath.toString().endsWith(".pdf")) {
                intent.setDataAndType(filePath, "application/pdf");
            } else if (filePath.toString().endsWith(".ppt") || filePath.toString().endsWith(".pptx")) {
                intent.setDataAndType(filePath, "application/vnd.ms-powerpoint");
            } else if (filePath.toString().endsWith(".xls") || filePath.toString().endsWith(".xlsx")) {
                intent.setDataAndType(filePath, "application/vnd.ms-excel");
            } else if (filePath.toString().endsWith(".zip") || filePath.toString().endsWith(".rar")) {
                intent.setDataAndType(filePath, filePath.toString().endsWith(".zip") ? "application/zip" : "application/rar");
            } else if (filePath.toString().endsWith(".rtf")) {
                intent.setDataAndType(filePath, "application/rtf");
            } else if (filePath.toString().endsWith(".wav") || filePath.toString().endsWith(".mp3")) {
                intent.setDataAndType(filePath, "audio/*");
            } else if (filePath.toString().endsWith(".gif")) {
                intent.setDataAndType(filePath, "image/gif");
            } else if (filePath.toString().endsWith(".jpg") || filePath.toString().endsWith(".jpeg") || filePath.toString().endsWith(".png")) {
                intent.setDataAndType(filePath, "image/jpeg");
            } else if (filePath.toString().endsWith(".txt")) {
                intent.setDataAndType(filePath, "text/plain");
            } else if (filePath.toString().contains(".3gp") || filePath.toString().contains(".mpg") ||
                    filePath.toString().endsWith(".mpeg") || filePath.toString().endsWith(".mpe") ||
                    filePath.toString().endsWith(".mp4") || filePath.toString().endsWith(".avi")) {
                intent.setDataAndType(filePath, "video/*");
            } else {
                intent.setDataAndType(filePath, "*/*");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx.getApplicationContext(), R.string.noApptoOpen, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads url with the API token as a query parameter and keeps messages.get(position)
     * updated with progress and final status. ChatActivity.isInProgress stays true until the
     * download completes or fails.
     */
    public final void downloadFile(final String url, int position) {

        ChatActivity.isInProgress = true;

        String ext = url.substring(url.lastIndexOf("."));
        Message message = messages.get(position);
        File file;
        // Voice messages (16, 17) download to their own message path. All other files go into
        // downloadDirPath under the link's last segment.
        if (message.getSender() == 17 || message.getSender() == 16) {
            file = new File(message.getPath());
        } else {
            file = new File(downloadDirPath + File.separator + getName(url));
        }
        AndroidNetworking.download(url, file.getParent(), file.getName())
                .addQueryParameter("Token", APIHelper.getToken())
                .setPriority(com.androidnetworking.common.Priority.HIGH)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {

                        // Percentage from byte counts; for example, 512 of 2048 bytes gives 25.
                        messages.get(position).setProgress((int) ((float) bytesDownloaded / totalBytes * 100));
                        notifyItemChanged(position);
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        ChatActivity.isInProgress = false;
                        // Rebuilt from downloadDirPath and getName(url), the same place a
                        // non-voice download was saved to. Only non-voice files are opened.
                        File file = new File(downloadDirPath + File.separator, getName(url));


                        // Status 2 and DOWNLOADED cover both kinds of row: file rows read the sent
                        // status and voice rows read Status.
                        messages.get(position).setMessageSentStatus(2);
                        message.setStatus(Message.Status.DOWNLOADED);
                        notifyItemChanged(position);
                        if (!(message.getSender() == 17 || message.getSender() == 16)) {
                            openFile(file);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        ChatActivity.isInProgress = false;
                        showToastMessage(ctx.getString(R.string.downloadFailed));
                        // Returning to SHOULD_DOWNLOAD re-enables the download icon; the
                        // auto-start in bind does not fire again because didTryToDownload is
                        // already set.
                        message.setStatus(Message.Status.SHOULD_DOWNLOAD);
                        notifyItemChanged(position);
                    }

                });
    }

    public void showToastMessage(String message) {
        // Uses the application context, so the toast does not hold on to the activity.
        Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    /*
     * get the file name from a link
     * */
    public static String getName(String link) {
        // Takes the text after the last "/" and turns "%20" into spaces, so
        // "~/files/my%20notes.pdf" gives "my notes.pdf".
        final String[] path = link.split("/");
        link = path[path.length - 1];
        link = link.replace("%20", " ");
        return link;
    }

    /**
     * Pauses a voice message that is playing when the screen pauses. It cancels the ticker, marks
     * the message paused and rebinds its row so it shows the play icon. A later tap resumes from
     * the same point.
     */
    public void onPause() {
        if (ctx.mMessageRecycler != null) {
            if (player != null) {
                if (playingVoiceIndex != -1) {
                    if (playingVoiceIndex < messages.size()) {
                        Message message = messages.get(playingVoiceIndex);
                        if (!message.isPaused && player.isPlaying()) {
                            voiceTimer.cancel();
                            voiceTimer = null;
                            player.pause();
                            message.isPaused = true;
                            notifyItemChanged(playingVoiceIndex);
                        }
                    }
                }
            }
        }
    }
}
