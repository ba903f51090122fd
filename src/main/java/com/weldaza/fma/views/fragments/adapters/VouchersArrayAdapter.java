/*
 * Builds the sectioned list rows for vouchers. Each row shows the perk title rendered from HTML,
 * the location, the code, a short-style expiry date, the status, the fine print and a barcode
 * image drawn with ZXing. The barcode format comes from the gym settings and decides how
 * getDataString pads the code before it is encoded. createItemViewHolder stores a VoucherHolder in
 * each row's tag, and bindItemView reads it back. Unused vouchers get active colors and all others
 * get muted ones, and every bind resets these so recycled rows show the right state.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.fma.util.ColorHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.DateFormat;
import java.util.List;

public class VouchersArrayAdapter extends SectionArrayAdapter<PKVVoucher> {
	
	/**
	 * Holds the child views found once per row view; bindItemView casts the row's tag to this
	 * type, so a row must have gone through createItemViewHolder before it is bound.
	 */
	private class VoucherHolder {
		View row;
		TextView title;
		ImageView barcode;
		TextView status; 
		TextView location;
		TextView expirationDate;
		TextView voucherID;
		TextView finePrint;
	}
	
	/**
	 * Short date style in the device's default locale; one instance is shared by all rows of this
	 * adapter.
	 */
	private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

    public VouchersArrayAdapter(Context context, List<PKVVoucher> vouchers) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, vouchers, null);

    }

    @Override
    protected int getItemResource(int viewType) {
        return R.layout.voucher_row;
    }

    @Override
    protected void createItemViewHolder(int viewType, View row) {
        VoucherHolder holder = new VoucherHolder();
        holder.row = row;
        holder.status = (TextView) row.findViewById(R.id.voucher_status);
        holder.title = (TextView) row.findViewById(R.id.voucher_title);
        holder.location = (TextView) row.findViewById(R.id.voucher_location);
        holder.expirationDate = (TextView) row.findViewById(R.id.voucher_expiration_date);
        holder.voucherID = (TextView) row.findViewById(R.id.voucher_id);
        holder.barcode = (ImageView) row.findViewById(R.id.voucher_barcode);
        holder.finePrint = (TextView) row.findViewById(R.id.voucher_fine_print);

        row.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int realIndex) {
        PKVVoucher item = getItem(position);
        CredentialsManager CM = CredentialsManager.getInstance(getContext());
        VoucherHolder holder = (VoucherHolder) convertView.getTag();
        // The perk title is parsed as HTML, so markup inside it shows as styled text rather than
        // raw tags.
        holder.title.setText(Html.fromHtml(item.getPerkTitle()));

        // With no gym info or no settings the format falls back to CODE_39; otherwise the
        // configured type drives both the padding in getDataString and the encoder.
        GymSettings gymSettings = CM.getGymInfo() == null ? null : CM.getGymInfo().getSettings();
        BarcodeFormat barcodeFormat = gymSettings == null ? BarcodeFormat.CODE_39 : gymSettings.getBarcodeType();
        String idString = getDataString(item.getVoucherCode(), barcodeFormat);
        holder.location.setText(item.getLocationName());
        // The label shows the raw voucher code, while the barcode encodes the padded string, so
        // for EAN formats the two can differ.
        holder.voucherID.setText(item.getVoucherCode());
        holder.expirationDate.setText(dateFormatter.format(item.getExpireDate()));
        holder.status.setText(item.getVoucherStatus());
        holder.finePrint.setText(item.getFinePrint());

        // The barcode is regenerated on every bind because row views are reused for other
        // vouchers.
        generateBarCode(idString, holder.barcode, barcodeFormat);

        // One of the two color states is applied on every bind; skipping it would leave a recycled
        // row with the previous voucher's colors.
        if (item.isUnused())
            setActiveCell(holder);
        else
            setInactiveCell(holder);
    }

    /**
     * The status label is left out here because the two callers give it a different color from the
     * other labels.
     */
    private void setLabelColors(VoucherHolder viewHolder, int color) {
        viewHolder.title.setTextColor(color);
        viewHolder.location.setTextColor(color);
        viewHolder.expirationDate.setTextColor(color);
        viewHolder.voucherID.setTextColor(color);
    }

	private void setActiveCell(VoucherHolder viewHolder){

        // Index 1 of getCompoundDrawables is the top drawable; mutate gives this view its own
        // drawable state, so clearing the filter does not change other views built from the same
        // resource.
        Drawable drawable = viewHolder.status.getCompoundDrawables()[1];
        if (drawable != null) {
            drawable.mutate();
            drawable.clearColorFilter();
        }
        int primaryTextColor = ContextCompat.getColor(getContext(), R.color.menuPrimaryText);
        int statusTextColor = ContextCompat.getColor(getContext(), R.color.successAction);
        viewHolder.status.setTextColor(statusTextColor);
        setLabelColors(viewHolder, primaryTextColor);

        // The row background must be a LayerDrawable whose layer with id background is a
        // GradientDrawable, or these casts fail; mutate keeps the new color on this row only.
        GradientDrawable bgDrawable = (GradientDrawable) ((LayerDrawable) viewHolder.row.getBackground().mutate()).findDrawableByLayerId(R.id.background);
        int frostBackgroundColor = ContextCompat.getColor(getContext(), R.color.menuBackgroundFrost);
        bgDrawable.setColor(frostBackgroundColor);
	}
	
	private void setInactiveCell(VoucherHolder viewHolder){
		Resources res = this.getContext().getResources();

        Drawable drawable = viewHolder.status.getCompoundDrawables()[1];
        if (drawable != null) {
            drawable.mutate();
            // SRC_ATOP paints the primary text color over the icon's drawn pixels and keeps its
            // transparent ones, so the icon matches the muted labels.
            drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.menuPrimaryText), PorterDuff.Mode.SRC_ATOP);
        }

        // Unlike the active state, where the status uses successAction, here the status and all
        // labels share one color: the primary text color passed through adjustAlpha with 0.75.
        int mutedColor = ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(), R.color.menuPrimaryText), 0.75f);
        viewHolder.status.setTextColor(mutedColor);
        setLabelColors(viewHolder, mutedColor);

        GradientDrawable bgDrawable = (GradientDrawable) ((LayerDrawable) viewHolder.row.getBackground().mutate()).findDrawableByLayerId(R.id.background);
        // The background gets the same frost color as the active state, passed through adjustAlpha
        // with 0.85.
        int mutedColor2 = ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(), R.color.menuBackgroundFrost), 0.85f);
        bgDrawable.setColor(mutedColor2);
	}

	@Override
	protected CharSequence getEmptySectionText() {
		return null;
	}

    // Left-pads with zeros and keeps the last 13 (EAN-13) or 8 (EAN-8) characters
    private String getDataString(String desiredString, BarcodeFormat format) {
        // Formats other than EAN_13 and EAN_8, such as the CODE_39 default, keep the code
        // unchanged.
        String dataString = desiredString;
        switch(format) {
            case EAN_13:
                // Example: "12345" gives a 18-character string, and substring(5) leaves
                // "0000000012345"; a code longer than 13 characters keeps only its last 13.
                dataString = ("0000000000000" + desiredString).substring(desiredString.length()).substring(0, 13);
                break;
            case EAN_8:
                dataString = ("00000000" + desiredString).substring(desiredString.length()).substring(0, 8);
                break;
            default:
                break;
        }

        return dataString;
    }
	
    public void generateBarCode(String data, ImageView view, BarcodeFormat format){
    	
    	Resources res = this.getContext().getResources();
    	// The bitmap is 90 percent of the configured dimensions, cut down to whole pixels by the
    	// int cast.
    	int height = (int) (res.getDimension(R.dimen.perkville_voucher_barcode_height) * 0.9f);
    	int width = (int) (res.getDimension(R.dimen.perkville_voucher_barcode_width) * 0.9f);
    	
        Bitmap mBitmap = null;
        Writer writer = new MultiFormatWriter();
        try {
            // ZXing throws WriterException or IllegalArgumentException when the data does not fit
            // the format, such as non-digit characters for EAN; both are caught below.
            BitMatrix bm = writer.encode(data, format, width, height);
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int blackPixel = Color.BLACK;
            int whitePixel = Color.WHITE;
            // The matrix is copied one pixel at a time, set bits black and clear bits white,
            // reading only the requested width by height area.
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    mBitmap.setPixel(i, j, bm.get(i, j) ? blackPixel : whitePixel);
                }
            }
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            view.setImageDrawable(null);
        }
        

        // When encoding fails the ImageView is cleared, so a recycled row does not keep its
        // previous bitmap.
        if (mBitmap != null) {
        	view.setImageBitmap(mBitmap);
        }
    }
}
