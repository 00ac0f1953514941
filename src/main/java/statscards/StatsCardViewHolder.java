/*
 * Every stats card holder runs this constructor first, so each one looks for a share button under
 * R.id.button. getCard returns the root item view itself, not a child of it.
 */
package statscards;

import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.cyratix.R;

/**
 * Base of the stats card holders: the card (the item's root view) and its share button, which
 * cards without sharing do not have (null).
 */
public abstract class StatsCardViewHolder extends RecyclerView.ViewHolder {
    private ImageButton shareButton;

    public StatsCardViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null when the layout lacks this id, so the cast then passes null
        // through without throwing.
        shareButton = (ImageButton) itemView.findViewById(R.id.button);
    }

    public View getCard() {
        return itemView;
    }

    public ImageButton getShareButton() {
        return shareButton;
    }
}
