/*
 * Pops up a frameless menu dialog anchored below a given view, listing icon-and-label rows in a
 * RecyclerView. Callers chain addItem calls and then call showAt, which records the anchor and
 * shows the dialog; the window is moved under the anchor when the view is created, on resume and
 * on configuration change. Tapping a row dismisses the dialog and runs that row's action. The
 * dialog also dismisses itself when paused.
 */
package com.syvafen.arcompass;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MenuDialogFragment extends AppCompatDialogFragment {
    /**
     * Reused buffer that getLocationOnScreen fills with the anchor's [x, y] in screen pixels.
     */
    private final int[] anchorPosition = new int[]{0, 0};
    private View anchor;
    private MenuAdapter adapter;

    public MenuDialogFragment() {
        // The adapter exists from construction, so addItem can be chained before showAt.
        adapter = new MenuAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        repositionWindow();
        return recyclerView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause closes the menu whenever the screen goes to the background, so it
        // does not reappear on return.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        repositionWindow();
    }

    MenuDialogFragment addItem(int iconId, String text, MenuAction action) {
        adapter.items.add(new MenuItem(iconId, text, action));
        return this;
    }

    // Places the dialog window directly below the anchor view.
    void repositionWindow() {
        // Each guard returns quietly while the dialog or window isn't ready yet. The call is
        // repeated from onCreateView, onResume and configuration changes, so the anchor's position
        // is read again after it moves.
        Dialog dialog = getDialog();
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        if (getView() == null) return;
        if (window.getWindowManager().getDefaultDisplay() == null) return;

        // anchor comes from showAt. With an anchor at (40, 300) that is 96 px tall, the window's
        // top-left lands at (40, 396).
        anchor.getLocationOnScreen(anchorPosition);

        // With gravity TOP|LEFT, params.x and params.y act as offsets from the top-left edge of
        // the window's area.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = anchorPosition[0];
        params.y = anchorPosition[1] + anchor.getHeight();
        window.setAttributes(params);
    }

    public void showAt(Fragment owner, View anchor) {
        this.anchor = anchor;
        // Links the dialog to the owner fragment with request code 0 and shows it in the owner's
        // fragment manager under this class's name as tag.
        setTargetFragment(owner, 0);
        show(owner.getParentFragmentManager(), MenuDialogFragment.class.getName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        repositionWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame, leaving the look to MenuDialogStyle.
        setStyle(STYLE_NO_FRAME, R.style.MenuDialogStyle);
    }

    public interface MenuAction {
        public void onSelected();
    }

    public final class MenuItem {
        String label;
        int iconResId;
        MenuAction action;

        MenuItem(int res, String label, MenuAction action) {
            this.iconResId = res;
            this.label = label;
            this.action = action;
        }
    }

    public final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> implements View.OnClickListener {
        ArrayList<MenuItem> items;

        MenuAdapter() {
            super();
            items = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onClick(View view) {
            // The dialog is dismissed before the action runs, so the action executes after the
            // close has been requested.
            dismiss();
            ((MenuAction) view.getTag()).onSelected();
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            MenuItem item = items.get(position);

            // Icon ids of 0 or less skip setting an image, for rows that have no icon.
            if (item.iconResId > 0)
                holder.iconView.setImageResource(item.iconResId);
            holder.labelView.setText(item.label);
            // The action rides on the row view's tag, which onClick casts back to MenuAction.
            holder.itemView.setTag(item.action);
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.context_menu_row, parent, false));
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView labelView;

            MenuViewHolder(View view) {
                super(view);
                labelView = view.findViewById(R.id.text);
                iconView = view.findViewById(R.id.icon);
                // Every row shares the adapter as its single click listener.
                itemView.setOnClickListener(MenuAdapter.this);
            }
        }
    }
}
