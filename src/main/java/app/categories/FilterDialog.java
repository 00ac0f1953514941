/*
 * Bottom sheet offering four filter choices, each reported to the host as an int through
 * FilterListener.onFilterSelected. Two choices are list rows, categories at 0 and unread at 1,
 * whose taps reach a gesture detector through the RecyclerView's intercept hook. The other two are
 * fixed layouts: readtime_layout reports 2 and saveddate_layout reports 3. Each choice dismisses
 * the sheet only when a listener is attached, and onAttach picks the parent fragment or else the
 * host activity as that listener.
 */
package app.categories;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyratix.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.GestureDetectorCompat;

public class FilterDialog extends BottomSheetDialogFragment implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private FilterListener listener;

    public static FilterDialog newInstance() {
        return new FilterDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built before onViewCreated registers the touch listener, since onInterceptTouchEvent
        // uses it without a null check.
        gestureHelper = new GestureDetectorCompat(getContext(), new FilterTapListener());
        return inflater.inflate(R.layout.fragment_filteritem_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.filteritem_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final List<FilterItem> items = new ArrayList<>();
        ImageView icon = view.findViewById(R.id.filterlist_image);
        // The order of these adds fixes the codes sent to the listener, categories 0 and unread 1,
        // and must match the position checks in onBindViewHolder.
        items.add(new FilterItem(getString(R.string.categories), icon));
        items.add(new FilterItem(getString(R.string.unread), icon));
        recyclerView.addOnItemTouchListener(this); //for forwarding gestures
        // The row count is the list size, so every bound position has an item.
        recyclerView.setAdapter(new FilterAdapter(items.size(), items));

        // The fixed layouts continue the numbering after the two list rows; both ids must exist in
        // the inflated layout, or findViewById returns null and setOnClickListener throws.
        RelativeLayout rel = view.findViewById(R.id.readtime_layout);
        rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Nothing is reported and the sheet stays open when no listener is attached.
                    listener.onFilterSelected(2);
                    dismiss();
                }
            }
        });

        rel = view.findViewById(R.id.saveddate_layout);
        rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFilterSelected(3);
                    dismiss();
                }
            }
        });

    }

    @Override  //the listener is the parent fragment if there is one, else the host activity
    public void onAttach(Context context) {
        super.onAttach(context);

        final Fragment fragment = getParentFragment();
        if (fragment != null) {
            // Either cast throws ClassCastException when the chosen host does not implement
            // FilterListener.
            listener = (FilterListener) fragment;
        } else {
            listener = (FilterListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that taps after detach are dropped by the null checks.
        listener = null;
        super.onDetach();
    }

    @Override   //not used
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    GestureDetectorCompat gestureHelper = null;
    /**
     * Returning false leaves the event to the RecyclerView; the detector only observes.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) { //forward the event to the gesture detector
        gestureHelper.onTouchEvent(event);
        return false;
    }

    @Override    // not used
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface FilterListener { //Should be implemented by activity (or fragment if presented from fragment)
        void onFilterSelected(int position);
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        private final int itemCount;
        private final List<FilterItem> items;

        FilterAdapter(int itemCount, List<FilterItem> items ) {
            this.itemCount = itemCount;
            this.items = items;
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FilterViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            FilterItem item = items.get(position);
            holder.labelText.setText(item.getLabel());
            // Icons are chosen by position, not by item, so a row beyond position 1 would keep
            // whatever drawable its view already had.
            if (position == 0)
                holder.iconView.setImageDrawable(FilterDialog.this.getResources().getDrawable(R.drawable.ic_categories));
            else if (position == 1)
                holder.iconView.setImageDrawable(FilterDialog.this.getResources().getDrawable(R.drawable.ic_unread));
        }


        @Override
        public int getItemCount() {
            return itemCount;
        }
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {

        final TextView labelText;
        final ImageView iconView;

        FilterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_filteritem_list_dialog_item, parent, false));

            labelText = itemView.findViewById(R.id.filteritem);
            iconView = itemView.findViewById(R.id.filterlist_image);
        }
    }

    private class FilterTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) { //respond to tap
            // Null when the tap lands outside any row.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                // Can be RecyclerView.NO_POSITION, -1, which is reported as is.
                int position = recyclerView.getChildAdapterPosition(view);
                if (listener != null) {
                    listener.onFilterSelected(position);
                    dismiss();
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Only the label is read; the adapter picks icons by position instead.
     */
    private class FilterItem {
        private ImageView icon;
        private String label;

        public FilterItem(String label, ImageView icon) {
            this.label = label;
            this.icon = icon;
        }

        public String getLabel() {
            return label;
        }
    }
}
