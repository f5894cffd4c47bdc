/*
 * Flattens the reason list into rows: each reason takes one header row, followed by one row per
 * photo type. locate finds a row by walking the reasons in order, and getItemCount,
 * getItemViewType and onBindViewHolder all rely on the same arithmetic. A click reports the row
 * position together with the reason index and photo type index to the ItemClickListener. The list
 * is held by reference, so whoever changes it must also notify the adapter.
 */
package com.calbeza.eurotaxi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.model.ReportReason;
import com.calbeza.eurotaxi.orderlist.ItemClickListener;

import java.io.File;
import java.util.List;

/**
 * Lists each report reason as a header row followed by a row for each of its photo types: the
 * type's name, whether a photo is attached, and a thumbnail of the local photo or, without one,
 * of the server's photo. Works on the live reason list, so it follows the store's changes.
 */
public class ReportReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * HEADER matches the -1 type index that locate gives for a reason's own row.
     */
    static final int HEADER = 0;
    static final int PHOTO_TYPE = 1;

    private List<ReportReason> reportReasons;
    private String serverUrl = "";
    private ItemClickListener onItemClickListener;

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setReportReasons(List<ReportReason> reportReasons) {
        this.reportReasons = reportReasons;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * The reason index and the photo type index (-1 for a header row) of an adapter position.
     */
    int[] locate(int position) {
        // row is the position of the current reason's header.
        int row = 0;
        for (int reasonIndex = 0; reasonIndex < reportReasons.size(); reasonIndex++) {
            int types = reportReasons.get(reasonIndex).getPhotoTypeList().size();
            // Example with reasons of 2 and 1 types: rows 0 to 2 are A's header and types, 3 is
            // B's header, 4 is B's type. For position 4, A fails (4 <= 0+2 is false), so row
            // becomes 3. B matches (4 <= 3+1), giving {1, 4-3-1} = {1, 0}. Position 3 gives {1,
            // -1}, a header.
            if (position <= row + types) {
                return new int[]{reasonIndex, position - row - 1};
            }
            row += types + 1;
        }
        // Reached only for a position at or past the last row.
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public int getItemCount() {
        // Before setReportReasons is called, the adapter shows no rows.
        if (reportReasons == null) {
            return 0;
        }
        int count = 0;
        for (ReportReason reason : reportReasons) {
            // A reason with no photo types still takes its header row.
            count += 1 + reason.getPhotoTypeList().size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? HEADER : PHOTO_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == HEADER ? R.layout.report_reason_header : R.layout.report_photo_type_item;
        // The holder is an anonymous subclass because RecyclerView.ViewHolder is abstract. Views
        // are looked up on each bind rather than kept in the holder.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final int[] indexes = locate(position);
        ReportReason reason = reportReasons.get(indexes[0]);
        if (indexes[1] < 0) {
            ((TextView) holder.itemView.findViewById(R.id.reasonNameTextView)).setText(reason.getName());
            return;
        }
        PhotoType type = reason.getPhotoTypeList().get(indexes[1]);
        // Attached means a non-empty local path; a server photo alone does not count.
        boolean attached = type.getLocalPath() != null && !type.getLocalPath().isEmpty();
        ((TextView) holder.itemView.findViewById(R.id.photoTypeNameTextView)).setText(type.getName());
        ((TextView) holder.itemView.findViewById(R.id.photoStateTextView))
                .setText(attached ? R.string.photo_attached : R.string.photo_not_attached);
        ImageView thumbnail = holder.itemView.findViewById(R.id.thumbnailImageView);
        // The local photo takes priority over the server's. When neither exists, the placeholder
        // is set directly.
        if (attached) {
            // The file name is kept when a photo is taken again: its save time (to the millisecond) tells the two apart.
            Glide.with(thumbnail.getContext().getApplicationContext()).load(new File(type.getLocalPath()))
                    .signature(new StringSignature(String.valueOf(type.getLastUpdateDate() == null ? 0 : type.getLastUpdateDate().getTime())))
                    .placeholder(R.drawable.ic_photo_placeholder).into(thumbnail);
        } else if (type.getRemotePath() != null) {
            // remotePath is joined to serverUrl by plain concatenation, with no separator added.
            Glide.with(thumbnail.getContext().getApplicationContext()).load(serverUrl + type.getRemotePath())
                    .placeholder(R.drawable.ic_photo_placeholder).into(thumbnail);
        } else {
            thumbnail.setImageResource(R.drawable.ic_photo_placeholder);
        }
        // Each bind sets a new listener, replacing the recycled row's old one. The position is
        // read when the click happens, while the reason and type indexes are the ones computed at
        // bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, holder.getAdapterPosition(), indexes[0], indexes[1]);
                }
            }
        });
    }
}
