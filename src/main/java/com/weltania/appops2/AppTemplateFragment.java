/*
 * Template editing screen: a plain ListView of every app op with its template mode. Rows come from
 * TemplateManager.getTemplateItems. A tap on an op row moves it to the mode
 * TemplateManager.nextMode gives and redraws the list, while header rows ignore taps. Changes live
 * only in items until the hosting activity calls onHostDestroy, which saves them.
 */
package com.weltania.appops2;

import android.app.AppOpsManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltania.appops2.bean.AppOp;
import com.weltania.appops2.bean.OpSticky;

import java.util.List;

public class AppTemplateFragment extends Fragment {

    /**
     * Shared by the adapter and the click listener, so a mode changed on an item shows on the next
     * redraw; null until the view is created.
     */
    public List<OpListItem> items;
    public ArrayAdapter<OpListItem> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        items = TemplateManager.getTemplateItems(inflater.getContext());
        adapter = new ArrayAdapter<OpListItem>(inflater.getContext(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                OpListItem item = getItem(position);
                // Header rows show only their label, and op rows add the platform's name for the
                // mode, so CAMERA at MODE_ALLOWED reads "CAMERA: allow". The cast holds because
                // every row that is not a header is an AppOp.
                view.setText(OpSticky.isSticky(item) ? item.label
                        : item.label + ": " + AppOpsManager.modeToName(((AppOp) item).mode));
                return view;
            }
        };
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(adapter);
        // The position indexes items directly because the ListView has no header views.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            OpListItem item = items.get(position);
            if (OpSticky.isSticky(item)) return;
            AppOp op = (AppOp) item;
            op.mode = TemplateManager.nextMode(op, op.mode);
            // items is the adapter's backing list, so this notification redraws the row with its
            // new mode.
            adapter.notifyDataSetChanged();
        });
        return listView;
    }

    /**
     * The activity is destroyed: keep the template.
     */
    public void onHostDestroy() {
        // Null when onCreateView never ran, in which case nothing is written and the saved
        // template stays as it was.
        if (items != null) TemplateManager.saveTemplate(items);
    }

}
