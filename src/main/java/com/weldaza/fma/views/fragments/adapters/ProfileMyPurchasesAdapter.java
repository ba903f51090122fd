/*
 * Read-only list adapter of SaleItem purchases. The constructor builds one currency formatter from
 * the studio's settings held by the CredentialsManager. getView uses it with a short date format
 * to fill each row's HTML description, sale date, quantity and amount, reusing rows through a
 * holder kept in the tag. Rows are disabled, so they are not clickable.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.util.CurrencyHelper;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * The client's purchases: what was bought, when, how many, and the amount paid in the studio's
 * currency.
 */
public class ProfileMyPurchasesAdapter extends ArrayAdapter<SaleItem> {

    private final LayoutInflater inflater;
    private final NumberFormat currencyFormatter;
    /**
     * Default locale's short date style, built once and reused for every row.
     */
    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

    public ProfileMyPurchasesAdapter(Context context, CredentialsManager credentialsManager, List<SaleItem> purchases) {
        super(context, R.layout.row_profile_mypurchases, purchases);
        inflater = LayoutInflater.from(context);
        // Settings are read once, so an adapter built before they exist keeps the US-dollar
        // formatter for its whole life.
        LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
        // Amounts use the studio's locale and currency, or US dollars before the settings load.
        currencyFormatter = mboSettings != null
                ? CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency())
                : CurrencyHelper.getFormatterFromLocaleCode("en-US");
    }

    @Override
    public boolean isEnabled(int position) {
        // a purchase opens nothing
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        PurchaseHolder holder;
        // Views are looked up only for a newly inflated row; recycled rows take their holder from
        // the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.row_profile_mypurchases, parent, false);
            holder = new PurchaseHolder();
            holder.description = (TextView) view.findViewById(R.id.purchase_description);
            holder.date = (TextView) view.findViewById(R.id.purchase_date);
            holder.quantity = (TextView) view.findViewById(R.id.purchase_quantity);
            holder.amount = (TextView) view.findViewById(R.id.purchase_amount);
            view.setTag(holder);
        } else {
            holder = (PurchaseHolder) view.getTag();
        }

        SaleItem item = getItem(position);
        // A null description or date sets null text, which clears the value a recycled row showed
        // before instead of leaving it.
        holder.description.setText(item.getDescription() != null ? Html.fromHtml(item.getDescription()) : null);
        holder.date.setText(item.getSaleDateTime() != null ? dateFormatter.format(item.getSaleDateTime()) : null);
        // A missing quantity counts as 1, so every row shows a quantity.
        int quantity = item.getQuantity() != null ? item.getQuantity() : 1;
        holder.quantity.setText(getContext().getString(R.string.views_purchase_quantity, quantity));
        // The amount paid, or the price when the payment is not known.
        Double amount = item.getAmountPaid() != null ? item.getAmountPaid() : item.getPrice();
        // Example: amount paid null and price 12.5 shows 12.5 in the studio's currency format;
        // when both are null the amount text is cleared.
        holder.amount.setText(amount != null ? currencyFormatter.format(amount) : null);
        return view;
    }

    private static class PurchaseHolder {
        TextView description;
        TextView date;
        TextView quantity;
        TextView amount;
    }
}
