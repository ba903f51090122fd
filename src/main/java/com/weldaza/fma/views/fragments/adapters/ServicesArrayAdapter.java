/*
 * Shows services for sale grouped under upper-cased type-group headers, with prices in the
 * studio's currency, a struck-through original price when a promotion applies, a truncated tax
 * amount and optional quantity buttons. Checked rows are tracked by position in selectedItems,
 * which toggleItemAtPosition, clearSelections and resetSelectedItems change and bindItemView
 * reads. The quantity buttons change the bound Service object in place and report it to the
 * listener given to the constructor; the row's quantity text and colors follow on the next bind.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.views.layouts.CheckableRelativeLayout;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

public class ServicesArrayAdapter extends SectionArrayAdapter<Service> {

    /**
     * Keys are adapter positions, so a check mark belongs to a position rather than to a service;
     * a position never stored reads as unchecked.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    private final NumberFormat formatter;
    private boolean showQuantityControl;
    private ServiceQuantityControlListener quantityControlListener;

    public ServicesArrayAdapter(Context context, CredentialsManager credentialManager, List<Service> objects) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, objects, new Sectionizer<Service>() {
            @Override
            public String getSection(Service item) {
                return item.getTypeGroup() != null ? item.getTypeGroup().toUpperCase() : "";
            }
        });

        LocationMBOSettings mboSettings = credentialManager.getMBOSettings();
        // Built once from the studio's locale and region-currency setting and used for the price,
        // the original price and the tax.
        formatter = CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency());
    }

    /**
     * Quantity controls start out visible only when a listener is given.
     */
    public ServicesArrayAdapter(Context context, CredentialsManager credentialManager, List<Service> objects, ServiceQuantityControlListener quantityControlListener) {
        this(context, credentialManager, objects);
        this.showQuantityControl = quantityControlListener != null;
        this.quantityControlListener = quantityControlListener;
    }

    /**
     * Unlike resetSelectedItems, this also notifies the list, so rows redraw without their check
     * marks.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public boolean isEnabled(int position) {
        // When checkout is turned off by the customization constant, every row is disabled
        // whatever the base class would answer.
        if (ApplicationConstants.CUSTOMIZATIONS_DISABLE_CHECKOUT) {
            // view should be disabled
            return false;
        }

        return super.isEnabled(position);
    }

    public void resetSelectedItems() {
        selectedItems.clear();
    }

    /**
     * The first toggle of a position stores true, since a missing key reads as false.
     */
    public void toggleItemAtPosition(int position) {
        boolean value = selectedItems.get(position, false);
        selectedItems.put(position, !value);
        notifyDataSetInvalidated();
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.services_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        ServiceHolder holder = new ServiceHolder();
        holder.row = (CheckableRelativeLayout) convertView.findViewById(R.id.row_bg);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.originalPrice = (TextView) convertView.findViewById(R.id.original_price);
        holder.taxes = (TextView) convertView.findViewById(R.id.taxes);
        holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
        holder.quantityControl = (ViewGroup) convertView.findViewById(R.id.quantity_control);
        holder.quantityUp = (Button) convertView.findViewById(R.id.quantity_up);
        holder.quantityDown = (Button) convertView.findViewById(R.id.quantity_down);
        // OR keeps any flags the view already has while adding strike-through; this is done once
        // per view, not on each bind.
        holder.originalPrice.setPaintFlags(holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        convertView.setTag(holder);

    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        final Service item = getItem(position);
        final ServiceHolder holder = (ServiceHolder) convertView.getTag();

        holder.name.setText(Html.fromHtml(item.getName()));
        holder.quantityControl.setVisibility(showQuantityControl ? View.VISIBLE : View.GONE);

        double onlinePrice = item.getOnlinePrice();
        double appliedPrice = onlinePrice;
        // With a promotion, the online price is shown struck through and the promotional price
        // becomes the one displayed and taxed.
        if (item.getAppliedPromo() != null) {
            holder.originalPrice.setVisibility(View.VISIBLE);
            holder.originalPrice.setText(formatter.format(onlinePrice));
            appliedPrice = item.getPriceWithPromo();
        } else {
            holder.originalPrice.setVisibility(View.GONE);
        }

        holder.price.setText(formatter.format(appliedPrice));

        // A missing tax rate counts as zero and hides the tax line.
        double taxRate = item.getTaxRate() != null ? item.getTaxRate() : 0.0;

        if (taxRate == 0.0) {
            holder.taxes.setVisibility(View.GONE);
        } else {
            holder.taxes.setVisibility(View.VISIBLE);

            // Tax is taken on the applied price and truncated, not rounded, to two decimals: a
            // rate of 0.08 on 19.99 gives 1.5992, shown as 1.59.
            double number = taxRate * appliedPrice;
            BigDecimal bdNumber = new BigDecimal(number);
            // setScale returns a new instance, so the truncated value is reassigned
            bdNumber = bdNumber.setScale(2, BigDecimal.ROUND_DOWN);
            number = bdNumber.doubleValue();
            holder.taxes.setText(formatter.format(number));
        }

        // Listeners are replaced on every bind so a reused view's buttons act on the service now
        // at this position.
        holder.quantityUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increments without an upper bound and enables the row at once; the quantity text
                // is not refreshed here.
                item.setQuantity(item.getQuantity() + 1);
                holder.row.setEnabled(true);

                if (quantityControlListener != null) {
                    quantityControlListener.quantityControlUpdated(item);
                }
            }
        });

        holder.quantityDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quantity never drops below zero; a tap at zero still stores zero and still
                // notifies the listener.
                if (item.getQuantity() > 0) {
                    item.setQuantity(item.getQuantity() - 1);
                } else {
                    item.setQuantity(0);
                }

                if (quantityControlListener != null) {
                    quantityControlListener.quantityControlUpdated(item);
                }
            }
        });

        // Rows with a positive quantity get the service background and the label color list;
        // others have their text passed through ColorHelper.adjustAlpha with factor 0.7 of the
        // normal label color.
        if (item.getQuantity() > 0) {
            holder.row.setBackgroundResource(R.drawable.service_background);
            ColorStateList labelColor = ContextCompat.getColorStateList(getContext(), R.color.service_label);
            holder.name.setTextColor(labelColor);

            holder.price.setTextColor(labelColor);
            holder.originalPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.cancelAction));
            holder.taxes.setTextColor(labelColor);

            holder.quantity.setTextColor(labelColor);
            holder.quantityDown.setTextColor(labelColor);
        } else {
            int disabledTextColor = ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(), R.color.serviceLabelNormal), .7f);
            holder.name.setTextColor(disabledTextColor);

            holder.price.setTextColor(disabledTextColor);
            holder.originalPrice.setTextColor(disabledTextColor);
            holder.taxes.setTextColor(disabledTextColor);

            holder.quantity.setTextColor(disabledTextColor);
            holder.quantityDown.setTextColor(disabledTextColor);
        }

        holder.quantity.setText(String.valueOf(item.getQuantity()));

        // Check state comes from selectedItems, defaulting to unchecked for positions never
        // toggled.
        boolean value = selectedItems.get(position, false);
        holder.row.setChecked(value);
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }

    /**
     * Unlike the constructor, this can show the controls with no listener set, in which case taps
     * change the quantity but notify no one.
     */
    public void showQuantityControls(boolean showQuantityControl) {
        this.showQuantityControl = showQuantityControl;
        setNotifyDataChanged(true);
    }

    /**
     * Called after each quantity button tap with the service whose quantity was changed, including
     * down taps that leave it at zero.
     */
    public interface ServiceQuantityControlListener {
        void quantityControlUpdated(Service service);
    }

    private class ServiceHolder {
        CheckableRelativeLayout row;
        TextView name;
        TextView originalPrice;
        TextView price;
        TextView taxes;
        Button quantityUp;
        TextView quantity;
        Button quantityDown;
        ViewGroup quantityControl;
    }
}
