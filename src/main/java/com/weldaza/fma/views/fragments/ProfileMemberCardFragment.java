/*
 * Builds a member card from the stored client, the signed-in user and the gym info: the studio
 * title, a name, the client id as text and the id as a barcode image. The barcode format comes
 * from the gym settings, with CODE_39 when there are none. getBarcodeData pads the id for EAN
 * formats, and createBarcode draws it with ZXing's MultiFormatWriter at a size converted from dp
 * to pixels. The barcode image is hidden when there is no client id or when encoding fails.
 */
package com.weldaza.fma.views.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.User;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import timber.log.Timber;

/**
 * The member card: the studio, the client's name and client id, and the id as a barcode of the
 * studio's barcode type for scanning at the front desk.
 */
public class ProfileMemberCardFragment extends FMAFragment {

    /**
     * Requested barcode size in dp; dpToPx turns it into pixels for the screen's density, so the
     * code keeps the same physical size on every screen, e.g. 560 by 200 px at density 2.0.
     */
    private static final int BARCODE_WIDTH_DP = 280;
    private static final int BARCODE_HEIGHT_DP = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_member_card, container, false);

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        Client client = credentialsManager.getClient();
        User user = MBAuth.getUser();
        GymInfo gymInfo = credentialsManager.getGymInfo();
        Contact contact = gymInfo != null ? gymInfo.getContact() : null;
        GymSettings settings = gymInfo != null ? gymInfo.getSettings() : null;

        TextView studio = (TextView) v.findViewById(R.id.member_card_studio);
        // With no gym info or no contact, the text is set to null, which a TextView shows as
        // empty.
        studio.setText(contact != null ? contact.getTitle() : null);

        String name;
        if (client != null) {
            // The client record's name is preferred; the signed-in user's full name is used only
            // when there is no client.
            name = client.getFirstName() + " " + client.getLastName();
        } else {
            name = user != null ? user.getFullName() : null;
        }
        ((TextView) v.findViewById(R.id.member_card_name)).setText(name);

        TextView idView = (TextView) v.findViewById(R.id.member_card_id);
        ImageView barcodeView = (ImageView) v.findViewById(R.id.member_card_barcode);
        String clientId = client != null ? client.getId() : null;
        if (clientId == null) {
            // Without a client record at this studio there is no card number.
            idView.setText(R.string.member_card_no_client);
            // No id means nothing to encode, so the barcode image is removed from the layout
            // rather than left blank.
            barcodeView.setVisibility(View.GONE);
        } else {
            idView.setText(getString(R.string.member_card_id, clientId));
            // Without gym settings the card uses CODE_39, a format that can hold letters as well
            // as digits.
            BarcodeFormat format = settings != null ? settings.getBarcodeType() : BarcodeFormat.CODE_39;
            Bitmap barcode = createBarcode(getBarcodeData(clientId, format), format);
            if (barcode != null) {
                barcodeView.setImageBitmap(barcode);
            } else {
                barcodeView.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * EAN codes are numbers of fixed length: the id is left-padded with zeros to the digits before
     * the check digit, which the writer adds.
     */
    private static String getBarcodeData(String clientId, BarcodeFormat format) {
        // Only EAN formats are padded; any other format encodes the id unchanged. Example: id
        // "4521" with EAN_13 becomes "000000004521" (12 digits) and with EAN_8 becomes "0004521"
        // (7 digits).
        switch (format) {
            case EAN_13:
                return padLeft(clientId, 12);
            case EAN_8:
                return padLeft(clientId, 7);
            default:
                return clientId;
        }
    }

    private static String padLeft(String value, int length) {
        StringBuilder padded = new StringBuilder(value);
        // Adds zeros at the front until the length is reached; a value that is already that long
        // or longer is returned as is, e.g. "123" padded to 5 gives "00123".
        while (padded.length() < length) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    /**
     * @return the barcode, or null when the id cannot be written in the format
     */
    private Bitmap createBarcode(String data, BarcodeFormat format) {
        int width = dpToPx(BARCODE_WIDTH_DP);
        int height = dpToPx(BARCODE_HEIGHT_DP);
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(data, format, width, height);
            // The bitmap is sized from the returned matrix rather than the requested width and
            // height, so every module the writer produced is copied.
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    // Each set module becomes a black pixel and every other one white, giving an
                    // opaque image.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            // The writers reject contents their format cannot hold, e.g. letters in an EAN code.
            Timber.e(e, "Member card barcode failed for format " + format);
            // Returning null tells onCreateView to hide the image view instead of showing a broken
            // barcode.
            return null;
        }
    }

    private int dpToPx(int dp) {
        // applyDimension multiplies the dp value by the display density, and the cast drops the
        // fraction, e.g. 100 dp at density 1.5 gives 150 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
