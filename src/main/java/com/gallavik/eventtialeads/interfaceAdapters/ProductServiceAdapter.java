/*
 * Shows products in RecyclerView rows and keeps the set of ticked product ids. Each bind first
 * sets the row's check box from that set. It then attaches a listener that adds or removes the
 * row's id and tells the LeadScreen it has changes. It also joins the product's custom field
 * values into one text and hands the thumbnail address to the shared ImageLoader. The caller reads
 * the result with getSelectedProducts, which returns the same set that the ticks change.
 */
package com.gallavik.eventtialeads.interfaceAdapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.eventtialeads.LeadScreen;
import com.gallavik.eventtialeads.R;
import com.gallavik.eventtialeads.models.ProductService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Lists the stand's products, each with a check box, its thumbnail and its custom field values.
 * Ticking one changes the selection and marks the lead form as changed.
 */
public class ProductServiceAdapter extends RecyclerView.Adapter<ProductServiceAdapter.ViewHolder> {

    private List<ProductService> productServices;
    private HashSet<Long> selectedIds;
    private Context context;
    private LeadScreen leadScreen;

    /**
     * Both the list and the selected ids may be null.
     */
    public ProductServiceAdapter(List<ProductService> productServices, HashSet<Long> selectedIds, Context context, LeadScreen leadScreen) {
        this.productServices = productServices;
        // A set that is passed in is kept and changed in place by the ticks, not copied.
        this.selectedIds = (selectedIds == null) ? new HashSet<Long>() : selectedIds;
        this.context = context;
        this.leadScreen = leadScreen;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.product_service_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductService productService = productServices.get(position);
        final Long id = productService.getProductServiceId();
        // Rows are reused. Without clearing the old listener first, setChecked would fire it and
        // add or remove the id of the product this row showed before, and it would mark the form
        // as changed with no tap.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(selectedIds.contains(id));
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) selectedIds.add(id);
                else selectedIds.remove(id);
                leadScreen.setHasChanges(true);
            }
        });
        // The keys are the fields' positions, "0", "1", ...
        HashMap<String, String> fields = productService.getCustomFieldsHash();
        StringBuilder text = new StringBuilder();
        // Reads keys "0" up to size-1 in order and puts a line break between values, so {"0": "A",
        // "1": "B"} gives "A\nB".
        for (int i = 0; i < fields.size(); i++) {
            text.append(i == 0 ? "" : "\n").append(fields.get("" + i));
        }
        holder.fields.setText(text);
        ImageLoader.getInstance().displayImage(productService.getThumbnailUrl(), holder.image);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never asked for a row of it.
        return (productServices == null) ? 0 : productServices.size();
    }

    /**
     * The ticked product ids; toString() gives them as a JSON array, e.g. "[1, 2]".
     */
    public HashSet<Long> getSelectedProducts() {
        return selectedIds;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox check;
        private ImageView image;
        private TextView fields;

        ViewHolder(View view) {
            super(view);
            check = (CheckBox) view.findViewById(R.id.product_check);
            image = (ImageView) view.findViewById(R.id.product_image);
            fields = (TextView) view.findViewById(R.id.product_fields);
        }
    }
}
