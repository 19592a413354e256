/*
 * Binds a list of share strings to rows of listview_row_share, showing each string as a title plus
 * extra text, with a button on each row that passes the full string to WeightUtils.shareText.
 */
package com.garrania.weighttracker.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrania.weighttracker.R;
import com.garrania.weighttracker.util.WeightUtils;

import java.util.ArrayList;

public class ShareListAdapter extends ArrayAdapter<String>{

    private ArrayList<String> items;
    Context context;

    public ShareListAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new row is inflated only when none is given.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listview_row_share, null);
        }
        TextView text1 = (TextView) v.findViewById(R.id.tvShareTitle);
        TextView text2 = (TextView) v.findViewById(R.id.tvShareAdditionalInfo);
        ImageButton imgButton = (ImageButton) v.findViewById(R.id.buttonShare);
        final String item = items.get(position);
        if (item != null) {
            // The text before the first '#' becomes the title and the next part the extra text.
            // With no '#', the extra text is cleared so that a recycled row does not keep stale
            // text.
            String[] text = item.split("#");

            if(text[0] != null) text1.setText(text[0]);
            else text1.setText("");

            if(text.length > 1 && text[1] != null) text2.setText(text[1]);
            else text2.setText("");
        }

        // The listener is replaced on every bind, so a recycled row shares the item at its current
        // position.
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeightUtils.shareText(items.get(position), position, context);
            }
        });
        return v;
    }
}
