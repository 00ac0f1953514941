/*
 * Bottom sheet that shows a list of categories sorted by name and reports the one the user taps.
 * The caller builds it with newInstance, which packs a row count and the category list into the
 * fragment arguments; onViewCreated reads them back, sorts the list and hands both to the adapter.
 * Touches on the list are fed through onInterceptTouchEvent into a gesture detector. Its confirmed
 * single taps look up the row, turn the row's stored name into a display label with bindCategory,
 * send both to the listener found in onAttach and then dismiss the sheet. The same bindCategory
 * call also sets each row's icon and label while binding.
 */
package app.categories;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyratix.R;

import app.storage.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.content.ContextCompat;

public class CategoryListDialog extends BottomSheetDialogFragment implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private CategoryPickListener listener;
    private Map<String, String> categoryMap = new HashMap<>();

    /**
     * The count and the list are stored separately. The adapter reports the count as its row total
     * and binds with items.get(position), so itemCount must not exceed categories.size() or
     * binding throws IndexOutOfBoundsException.
     */
    public static CategoryListDialog newInstance(int itemCount, ArrayList<CategoryItem> categories) {
        final CategoryListDialog dialog = new CategoryListDialog();
        final Bundle args = new Bundle();
        args.putInt(ARG_ITEM_COUNT, itemCount);
        args.putSerializable("categories", categories);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The sheet is expanded only once the dialog is showing, because the design_bottom_sheet
        // frame that BottomSheetBehavior attaches to is looked up from the shown dialog; without
        // this the sheet opens at its collapsed peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The detector is built here so it exists before onViewCreated registers this fragment as
        // the list's touch listener; onInterceptTouchEvent calls it without a null check.
        gestureHelper = new GestureDetectorCompat(getContext(), new CategoryTapListener()); //detects taps on the list items
        return inflater.inflate(R.layout.fragment_categorylist_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.catlist);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // putSerializable in newInstance requires CategoryItem to be Serializable. The list is
        // sorted in place, ignoring case, so "science" comes before "Society" because "sc" sorts
        // before "so" once case is dropped; a null name would throw here.
        final List<CategoryItem> categories = (List<CategoryItem>) getArguments().getSerializable("categories");
        Collections.sort(categories, new Comparator<CategoryItem>() {
            @Override
            public int compare(CategoryItem category1, CategoryItem category2) {
                return category1.getName().compareToIgnoreCase(category2.getName());
            }
        });
        // Registering this fragment routes every touch on the list through onInterceptTouchEvent,
        // where the gesture detector sees it.
        recyclerView.addOnItemTouchListener(this); //for forwarding gestures
        recyclerView.setAdapter(new CategoryAdapter(getArguments().getInt(ARG_ITEM_COUNT), categories));
    }

    @Override  //the listener is the parent fragment if there is one, else the host activity
    public void onAttach(Context context) {
        super.onAttach(context);
        // Either cast throws ClassCastException when the chosen host does not implement
        // CategoryPickListener.
        final Fragment fragment = getParentFragment();
        if (fragment != null) {
            listener = (CategoryPickListener) fragment;
        } else {
            listener = (CategoryPickListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops a late tap from reaching a host that is gone; the tap
        // handler then neither reports nor dismisses.
        listener = null;
        super.onDetach();
    }

    @Override   //not used
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    GestureDetectorCompat gestureHelper = null;
    /**
     * Returning false keeps the event with the RecyclerView so scrolling still works; the detector
     * only watches the stream.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) { //forward the event to the gesture detector
        gestureHelper.onTouchEvent(event);
        return false;
    }

    @Override    // not used
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface CategoryPickListener { //Should be implemented by activity (or fragment if presented from fragment)
        void onCategoryPicked(int position, String categoryText, String categoryCode);
    }

    /**
     * The row count comes from the constructor argument, not from items.size().
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        private final int itemCount;
        private List<CategoryItem> items;

        CategoryAdapter(int itemCount, List<CategoryItem> items ) {
            this.itemCount = itemCount;
            this.items = items;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            // nameText keeps the raw category name so the tap handler can read it back, while
            // labelText gets the translated label from bindCategory below.
            CategoryItem item = items.get(position);
            String code = item.getName();
            holder.nameText.setText(code);
            Set<String> tags = item.getTags();
            // Categories without tags get gray label text, the others the theme's text colour.
            if (tags.isEmpty())
                holder.labelText.setTextColor(CategoryListDialog.this.getResources().getColor(R.color.ps_gray));
            else
                holder.labelText.setTextColor(ThemeColors.getThemeColor(getActivity(), R.attr.message_text_color));
            bindCategory(code, holder.iconView, holder.labelText);
        }


        @Override
        public int getItemCount() {
            return itemCount;
        }
    }

    /**
     * Maps a category name to its icon and display label. The name is trimmed and matched exactly
     * and case-sensitively, so "  Sports " gets ic_sports and the sports_category string, while
     * "sports" or "Travel" fall to the default with the generic icon and the trimmed name as
     * label. Passing null views skips the view updates, which lets the tap handler use it as a
     * pure label lookup.
     */
    private String bindCategory(String code, ImageView icon, TextView text) {
        code = code.trim();
        switch (code) {
            case "Business & Economy":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_business));
                code = getString(R.string.business_category);
                break;
            case "Lifestyle":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lifestyle));
                code = getString(R.string.lifestyle_category);
                break;
            case "Arts":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_arts));
                code = getString(R.string.arts_category);
                break;
            case "Society":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_society));
                code = getString(R.string.society_category);
                break;
            case "Technology":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_technology));
                code = getString(R.string.technology_category);
                break;
            case "Science":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_science));
                code = getString(R.string.science_category);
                break;
            case "Health":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_health));
                code = getString(R.string.health_category);
                break;
            case "Sports":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_sports));
                code = getString(R.string.sports_category);
                break;
            case "Shopping":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_shopping));
                code = getString(R.string.shopping_category);
                break;
            case "News":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_news));
                code = getString(R.string.news_category);
                break;
            case "Education":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_education));
                code = getString(R.string.education_category);
                break;
            case "Recreation & Activities":
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_recreation));
                code = getString(R.string.recreation_category);
                break;
            // Unknown names keep their trimmed text as the returned label.
            default:
                if (icon != null)
                    icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_category));
        }
        if (text != null)
            text.setText(code);
        return code;
    }

    /**
     * Bundle key shared by newInstance and onViewCreated for the row count.
     */
    private static final String ARG_ITEM_COUNT = "item_count";

    /**
     * Looks up the row's three views once per inflated row; categoryTextCode holds the raw name
     * that taps are resolved from.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder {

        final TextView labelText;
        final ImageView iconView;
        final TextView nameText;

        CategoryViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_categorylist_dialog_item, parent, false));

            labelText = itemView.findViewById(R.id.categoryText);
            iconView = itemView.findViewById(R.id.catlist_image);
            nameText = itemView.findViewById(R.id.categoryTextCode);
        }
    }

    /**
     * Single taps are confirmed only after the detector has ruled out a double tap, so a quick
     * double tap picks nothing.
     */
    private class CategoryTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) { //respond to tap
            // findChildViewUnder returns null for a tap on empty space below the last row, and
            // such taps are ignored.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                // getChildAdapterPosition can give RecyclerView.NO_POSITION, -1, for a row whose
                // adapter position is not known; that value is passed on unchanged.
                int position = recyclerView.getChildAdapterPosition(view);
                if (listener != null) {
                    // The raw name is read rather than the label because bindCategory only
                    // recognises raw names; a translated label would fall to the default case and
                    // come back unchanged.
                    TextView codeText = view.findViewById(R.id.categoryTextCode); //use code not label
                    if (codeText != null) {
                        String code = codeText.getText().toString().trim();
                        String text = bindCategory(code, null, null);
                        // The trimmed raw name goes out as the second argument and the label from
                        // bindCategory as the third.
                        listener.onCategoryPicked(position, codeText.getText().toString().trim(), text);
                    }
                    // The sheet closes whenever a listener is attached, even if the row lacked the
                    // name view and nothing was reported.
                    dismiss();
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    }
}
