/*
 * Builds its rows directly from the service's static queue and history lists and computes
 * positions on the fly. Row 0 is the queue header; the next rows are the queued tracks, or a
 * single empty-queue row; then come the history header and the played tracks. The view type
 * decides which holder is inflated, and each new holder goes to the UI event listener for styling.
 * A queued row can be dragged by its handle; the drag callback reorders the service queue and
 * moves the row to match. formatTime is shared with the player screen for its clock labels.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The player's track list: the "up next" header and the queue (or a message when it is empty),
 * then the "history" header and the tracks played. Each row is themed by the UI event listener
 * as it is made.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    static final int QueueHeader = 0;
    static final int Queued = 1;
    static final int EmptyQueue = 2;
    static final int HistoryHeader = 3;
    static final int Played = 4;

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        AudioViewHolder(View view) {
            super(view);
        }

        /**
         * Looks the view up by resource name on each call.
         */
        private <T extends View> T find(String id) {
            return itemView.findViewById(ResourceUtil.getId(id));
        }

        public View getContainer() {
            return itemView;
        }

        public View getArt() {
            return find("audio_item_art");
        }

        public TextView getTitle() {
            return find("audio_item_title");
        }

        public TextView getSubtitle() {
            return find("audio_item_subtitle");
        }

        public TextView getSeparator() {
            return find("audio_item_separator");
        }

        public TextView getDuration() {
            return find("audio_item_duration");
        }

        public ImageView getDownload() {
            return find("audio_item_download");
        }

        public ImageView getDownloading() {
            return find("audio_item_downloading");
        }

        public ImageView getHandle() {
            return find("audio_item_handle");
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View view) {
            super(view);
        }

        public View getContainer() {
            return itemView;
        }

        public TextView getTitle() {
            return itemView.findViewById(ResourceUtil.getId("audio_header_title"));
        }

        public View getSeparator() {
            return itemView.findViewById(ResourceUtil.getId("audio_header_separator"));
        }
    }

    public static class EmptyQueueHolder extends RecyclerView.ViewHolder {
        EmptyQueueHolder(View view) {
            super(view);
        }

        public TextView getMessage() {
            // The whole row is the message, so the empty-queue layout's root must be a TextView or
            // this cast throws.
            return (TextView) itemView;
        }
    }

    /**
     * Dragging a queued row by its handle moves it in the queue.
     */
    private final ItemTouchHelper dragger = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press dragging is off; a drag starts only from the handle's touch listener.
            return false;
        }

        @Override
        public boolean onMove(RecyclerView list, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Refuses a drop onto a header, the empty row or a history row.
            if (getItemViewType(to.getAdapterPosition()) != Queued) return false;
            // The adapter position minus the queue header gives the queue index: row 3 is queue
            // item 2.
            AudioPlayerService.moveTrack(from.getAdapterPosition() - 1, to.getAdapterPosition() - 1);
            // Keeps the list in step with the queue, since moveTrack sends no change notification.
            notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }
    });

    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        // Attaching here makes dragging work on whichever list this adapter is set on.
        dragger.attachToRecyclerView(list);
    }

    private ArrayList<AudioItem> queue() {
        return AudioPlayerService.queue();
    }

    private ArrayList<AudioItem> history() {
        return AudioPlayerService.history();
    }

    @Override
    public int getItemCount() {
        // Two headers, at least one queue row for the empty message, then the history. For
        // example, an empty queue with 3 played tracks gives 2 + 1 + 3 = 6 rows.
        return 2 + Math.max(1, queue().size()) + history().size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 queued tracks, rows 1 and 2 are queued, row 3 is the history header and rows from
        // 4 are played. With an empty queue, row 1 is the empty message and row 2 is the history
        // header.
        int queued = Math.max(1, queue().size());
        if (position == 0) return QueueHeader;
        if (position <= queued) return queue().isEmpty() ? EmptyQueue : Queued;
        return position == queued + 1 ? HistoryHeader : Played;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case QueueHeader:
            case HistoryHeader:
                HeaderViewHolder header = new HeaderViewHolder(inflater.inflate(ResourceUtil.getLayoutId("pugpig_audio_header"), parent, false));
                if (viewType == QueueHeader) PugpigAudioPlayer.getUIEventListener().onQueuedHeaderCreated(header);
                else PugpigAudioPlayer.getUIEventListener().onHistoryHeaderCreated(header);
                return header;
            case EmptyQueue:
                EmptyQueueHolder empty = new EmptyQueueHolder(inflater.inflate(ResourceUtil.getLayoutId("pugpig_audio_empty"), parent, false));
                PugpigAudioPlayer.getUIEventListener().onEmptyQueueCreated(empty);
                return empty;
            default:
                final AudioViewHolder audio = new AudioViewHolder(inflater.inflate(ResourceUtil.getLayoutId("pugpig_audio_item"), parent, false));
                audio.getHandle().setOnTouchListener((handle, event) -> {
                    // A touch on the handle starts a drag at once. Returning false leaves the
                    // event to other handlers. Binding hides the handle on history rows.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) dragger.startDrag(audio);
                    return false;
                });
                if (viewType == Queued) PugpigAudioPlayer.getUIEventListener().onQueuedAudioCreated(audio);
                else PugpigAudioPlayer.getUIEventListener().onHistoryAudioCreated(audio);
                return audio;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Headers and the empty row have no per-item data to bind.
        if (!(holder instanceof AudioViewHolder)) return;
        AudioViewHolder audio = (AudioViewHolder) holder;
        boolean queued = getItemViewType(position) == Queued;
        // The history index is the position minus the queue rows and both headers. With 2 queued,
        // row 4 gives 4 - 2 - 2 = 0; with an empty queue, row 3 gives 3 - 0 - 2 - 1 = 0.
        AudioItem item = queued ? queue().get(position - 1) : history().get(position - queue().size() - 2 - (queue().isEmpty() ? 1 : 0));
        audio.getTitle().setText(item.getTitle());
        audio.getSubtitle().setText(item.getSubtitle());
        // A track without a duration shows no time and no separator.
        boolean timed = item.getDuration() != AudioItem.NO_DURATION;
        audio.getDuration().setText(timed ? formatTime(item.getDuration()) : "");
        audio.getSeparator().setVisibility(timed ? View.VISIBLE : View.GONE);
        if (item.getImage() != null) ((ImageView) audio.getArt()).setImageBitmap(item.getImage());
        // Download icons are shown only on queued rows, and only while offline availability is on.
        boolean offline = queued && AudioPlayerService.availableOffline();
        audio.getDownloading().setVisibility(offline && AudioPlayerService.isDownloading(item) ? View.VISIBLE : View.GONE);
        audio.getDownload().setVisibility(offline && AudioPlayerService.isDownloaded(item) ? View.VISIBLE : View.GONE);
        audio.getHandle().setVisibility(queued ? View.VISIBLE : View.GONE);
    }

    /**
     * Minutes and seconds, with hours when there are any: 65000 gives 1:05.
     */
    public static String formatTime(long milliseconds) {
        // A negative input counts as zero. 3725000 ms is 3725 s, which gives 1:02:05. Locale.US
        // keeps the digits ASCII.
        long seconds = Math.max(0, milliseconds) / 1000;
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
