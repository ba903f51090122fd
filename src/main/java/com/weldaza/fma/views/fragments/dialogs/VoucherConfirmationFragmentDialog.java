/*
 * Builds a confirmation dialog for redeeming a Perk. newInstance places the title resource, the
 * user's PKVEntity and the Perk in the arguments and keeps the confirm listener in a field.
 * onCreateDialog reads them back to show the perk, its cost and the balance left after redeeming.
 * The message and the balance colour depend on whether that balance would fall below zero.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;

/**
 * A class to handle the screen when a voucher is being redeemed and shows
 * if user entity has enough points to redeem it or not.
 */
public class VoucherConfirmationFragmentDialog extends DialogFragment {
    private static final String PERK = "perk";
    private static final String TITLE = "title";
    private static final String ENTITY = "entity";
    /**
     * Receives the confirm button click. It is set only through newInstance and is not stored in
     * the arguments.
     */
    private DialogInterface.OnClickListener mOnClickListener;

    /**
     * title is a string resource ID that is later passed to setTitle. Both model objects are
     * stored as Serializable.
     */
    public static VoucherConfirmationFragmentDialog newInstance(int title, PKVEntity userEntity, Perk item, DialogInterface.OnClickListener listener) {
        VoucherConfirmationFragmentDialog frag = new VoucherConfirmationFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putSerializable(ENTITY, userEntity);
        args.putSerializable(PERK, item);
        frag.setArguments(args);
        frag.mOnClickListener = listener;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PKVEntity userEntity;
        Perk perk;
        int messageResourceID, remainingBalance;

        Bundle bundle = getArguments();

        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(getActivity());

        Resources res = getActivity().getResources();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View confirmationView = inflater.inflate(R.layout.pkv_voucher_confirmation_dialog, (ViewGroup) getView(), false);
        // Both objects come back from the arguments and are dereferenced without null checks, so
        // newInstance must have been given non-null values.
        perk = (Perk) bundle.getSerializable(PERK);
        userEntity = (PKVEntity) bundle.getSerializable(ENTITY);
        TextView messageView = (TextView) confirmationView.findViewById(R.id.message);
        TextView perkTitleView = (TextView) confirmationView.findViewById(R.id.pkv_redeem_title);
        TextView perkPointsView = (TextView) confirmationView.findViewById(R.id.pkv_redeem_perk_point);
        TextView balanceView = (TextView) confirmationView.findViewById(R.id.pkv_redeem_remaining_balance);

        //to calculate remaining balance after redeeming voucher
        remainingBalance = userEntity.getBalance() - perk.getPoints();

        //set voucher message resource id to be shown based on whether or not has enough points
        if (remainingBalance >= 0) {
            messageResourceID = R.string.pkv_voucher_message_enough;
        } else {
            messageResourceID = R.string.pkv_voucher_message_not_enough;
        }

        //set views with correct values
        messageView.setText(messageResourceID);

        // Message text uses the primary menu text colour, passed through ColorHelper.adjustAlpha
        // with factor 0.8f.
        int textColor = ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(), R.color.menuPrimaryText), 0.8f);
        messageView.setTextColor(textColor);

        perkTitleView.setText(perk.getTitle());
        // The cost is shown negated, as a deduction: a 200-point perk is formatted through
        // pkv_perks_pts with -200.
        perkPointsView.setText(res.getString(R.string.pkv_perks_pts, String.valueOf(-perk.getPoints())));
        balanceView.setText(res.getString(R.string.pkv_perks_pts, String.valueOf(remainingBalance)));

        //show a negative remaining balance in red
        balanceView.setTextColor(remainingBalance < 0 ? Color.RED :
                ContextCompat.getColor(getContext(), R.color.menuPrimaryText));

        // Confirm is offered whatever the balance, and the listener from newInstance receives its
        // click. Cancel is registered with no listener.
        builder.setTitle(bundle.getInt(TITLE))
                .setPositiveButton(R.string.confirm, mOnClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .setView(confirmationView);
        return builder.create();
    }

}
