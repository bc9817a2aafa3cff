/*
 * Renders each map in the list into a listinfoakun_row view, copying its "iddata", "setkiri" and
 * "setkanan" values into three text views. The list is kept by reference, not copied.
 */
package com.quasarix.otoreport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.otoreport.rajawali.R;

import java.util.ArrayList;
import java.util.HashMap;

public class InfoAkunAdapter extends BaseAdapter {
    private final ArrayList<HashMap<String, String>> items;
    /**
     * Static, so all instances share it, and each constructor replaces it with an inflater from
     * the latest activity.
     */
    private static LayoutInflater inflater = null;

    public InfoAkunAdapter(Activity activity, ArrayList<HashMap<String, String>> itemRiwayat) {
        items = itemRiwayat;
        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused; otherwise a new one is inflated without a parent, which is why
        // InflateParams is suppressed.
        if (convertView == null)
            vi = inflater.inflate(R.layout.listinfoakun_row, null);

        TextView iddata = vi.findViewById(R.id.iddata);
        TextView setkiri = vi.findViewById(R.id.infokiri);
        TextView setkanan = vi.findViewById(R.id.infokanan);

        HashMap<String, String> item = items.get(position);
        iddata.setText(item.get("iddata"));
        setkiri.setText(item.get("setkiri"));
        setkanan.setText(item.get("setkanan"));

        return vi;
    }
}
