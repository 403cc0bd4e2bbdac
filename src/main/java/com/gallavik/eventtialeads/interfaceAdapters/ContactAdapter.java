/*
 * Binds a list of leads to RecyclerView rows. onCreateViewHolder inflates a row and keeps its
 * three views in a ViewHolder, onBindViewHolder fills them from the lead at that position, and
 * getItemCount reads the list's size. animateTo brings the list to a new set of leads in three
 * passes: removals, then insertions, then moves. It notifies the RecyclerView after each single
 * change, so every notification matches the list as it is at that moment.
 */
package com.gallavik.eventtialeads.interfaceAdapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.eventtialeads.R;
import com.gallavik.eventtialeads.models.Lead;

import java.util.List;

/**
 * Shows each lead with its name, company and priority colour. It works on the very list it is
 * given, so animateTo changes that list as well.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {

    private List<Lead> leads;
    private Context context;

    public ContactAdapter(List<Lead> leads, Context context) {
        this.leads = leads;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.contact_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Lead lead = leads.get(position);
        holder.name.setText(lead.getName());
        holder.company.setText(lead.getCompany());
        // The lead gives its priority colour as a string that Color.parseColor must accept, such
        // as "#FB101A".
        holder.priority.setBackgroundColor(Color.parseColor(lead.getPriorityColor()));
    }

    @Override
    public int getItemCount() {
        return leads.size();
    }

    /**
     * Leaves exactly the given leads in the list, in their order: removes, adds and moves rows.
     */
    public void animateTo(List<Lead> models) {
        // Walks backwards so that removing index i leaves the indices still to be checked
        // unchanged. Leads are matched with contains, so by equals.
        for (int i = leads.size() - 1; i >= 0; i--) {
            if (!models.contains(leads.get(i))) {
                leads.remove(i);
                notifyItemRemoved(i);
            }
        }
        for (int i = 0; i < models.size(); i++) {
            if (!leads.contains(models.get(i))) {
                leads.add(i, models.get(i));
                notifyItemInserted(i);
            }
        }
        // Example: the list is [A, B, C] and the target is [C, A]. The first pass removes B,
        // giving [A, C], and the second adds nothing. Here, at toPosition 1, A is found at 0, so
        // it is taken out and put back at 1, giving [C, A] and notifyItemMoved(0, 1).
        for (int toPosition = models.size() - 1; toPosition >= 0; toPosition--) {
            int fromPosition = leads.indexOf(models.get(toPosition));
            if (fromPosition != toPosition) {
                leads.add(toPosition, leads.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView name, company;
        private View priority;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lead_name);
            company = (TextView) view.findViewById(R.id.lead_company);
            priority = view.findViewById(R.id.lead_priority);
        }
    }
}
