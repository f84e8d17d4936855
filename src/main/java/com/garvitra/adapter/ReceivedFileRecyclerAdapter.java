/*
 * Shows received files in a RecyclerView, one row per ReceivedFile with the file's name and an
 * icon chosen from its extension. The caller's list is kept by reference and read at bind time, so
 * each row shows what the list holds when it is bound, and getItemCount reads its size on every
 * call.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvitra.model.ReceivedFile;
import com.garvitra.ui.R;

import java.util.ArrayList;

public class ReceivedFileRecyclerAdapter extends RecyclerView.Adapter<ReceivedFileRecyclerAdapter.ViewHolder> {

    /**
     * Read by position in onBindViewHolder and sized in getItemCount; the adapter itself never
     * adds to or removes from it.
     */
    private ArrayList<ReceivedFile> data;   // the data of the recycler
    private Context context;                // the context which the recycler presenting to

    public ReceivedFileRecyclerAdapter(Context context, ArrayList<ReceivedFile> data){
        this.context = context;
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the stored context; the holder's view fields stay empty until
        // onBindViewHolder fills them.
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_received_file, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // The view references are looked up again on every bind, so they are always set before the
        // text and icon are written.
        viewHolder.img = viewHolder.itemView.findViewById(R.id.img);
        viewHolder.txt = viewHolder.itemView.findViewById(R.id.txt);

        ReceivedFile file = data.get(i);
        viewHolder.txt.setText(file.getFileName());

        // The extension is lowercased first, so "DOCX" and "docx" both get the doc icon; any
        // extension not listed, such as "jpeg" or "gif", gets the default icon.
        switch(file.getFileExt().toLowerCase()){
            case "pdf":
                viewHolder.img.setBackgroundResource(R.drawable.pdf);
                break;
            case "doc":
            case "docx":
                viewHolder.img.setBackgroundResource(R.drawable.doc);
                break;
            case "xls":
            case "xlsx":
                viewHolder.img.setBackgroundResource(R.drawable.xls);
                break;
            case "ppt":
            case "pptx":
                viewHolder.img.setBackgroundResource(R.drawable.ppt);
                break;
            case "jpg":
                viewHolder.img.setBackgroundResource(R.drawable.jpg);
                break;
            default:
                viewHolder.img.setBackgroundResource(R.drawable.png);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        ImageView img;
        TextView txt;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
