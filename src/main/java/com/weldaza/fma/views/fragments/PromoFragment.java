/*
 * Shows one promo that arrives as a serialized fragment argument, with its title as a caption and
 * its image downloaded by URL through the shared image loader. Tapping the image logs an analytics
 * event and pushes a browser fragment for the promo's link onto the navigation stack.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.util.ImageDownloadListener;
import com.weldaza.fma.util.ObservableNetworkImageView;
import com.weldaza.fma.views.MainNavigationActivity;
import com.flurry.android.FlurryAgent;
import com.galrelor.data.services.http.services.MbDataService;

import java.util.Map;

public class PromoFragment extends FMAFragment{

    private static final String ARGS_PROMO = "PromoFragment.ARGS_PROMO";

    private ObservableNetworkImageView mPromoImage;
    private TextView mPromoCaption;
    private ProgressBar mLoading;

    private Promo promo;

    /**
     * The promo is stored in the arguments so a recreated fragment gets it back; onCreateView
     * reads it.
     */
    public static Fragment getFragment(Promo promo) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_PROMO, promo);
        Fragment promoFragment = new PromoFragment();
        promoFragment.setArguments(args);
        return promoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_promo, container, false);
        mPromoCaption = (TextView) v.findViewById(R.id.promo_caption);
        mPromoImage = (ObservableNetworkImageView) v.findViewById(R.id.promo_image);
        mLoading = (ProgressBar) v.findViewById(R.id.loading);

        Bundle args = getArguments();
        if (args != null) {
            promo = (Promo) args.get(ARGS_PROMO);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a promo, nothing is bound: no click listener, no caption and no image load.
        if (promo != null) {
            mPromoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPromoClick();
                }
            });
            // The caption is hidden when the title is null or empty.
            if (promo.getTitle() != null && !promo.getTitle().isEmpty()) {
                mPromoCaption.setVisibility(View.VISIBLE);
                mPromoCaption.setText(promo.getTitle());
            } else {
                mPromoCaption.setVisibility(View.GONE);
            }
            loadPromoImage();
        }
    }

    private void loadPromoImage() {
        String thumbUrl = promo.getUrl();
        // The spinner is shown before the request and is hidden only by the success callback.
        mLoading.setVisibility(View.VISIBLE);
        mPromoImage.setResponseListener(new ImageDownloadListener() {
            @Override
            public void downloadSucceded() {
                mLoading.setVisibility(View.GONE);
            }

            @Override
            public void downloadFinishedWithError() {

            }
        });
        mPromoImage.setImageUrl(thumbUrl, MbDataService.getServiceInstance().getImageLoader());
    }

    private void onPromoClick() {
        String link = promo.getLink();

        // A promo with no link ignores the tap, and nothing is logged.
        if (link == null || "".equals(link)) {return;}

        // The event carries the app-wide parameters, plus an Identifier entry when the promo has a
        // non-empty one.
        Map<String,String> parameters = getFMAApplication().getFlurryParameters();
        String flurryIdentifier = promo.getFlurryIdentifier();
        if (flurryIdentifier != null && !"".equals(flurryIdentifier)) {
            parameters.put("Identifier", flurryIdentifier);
        }
        FlurryAgent.logEvent("PromoClick", parameters);

        ((MainNavigationActivity) getActivity()).addFragmentToStack(BrowserFragment.getFragment(link));
    }
}
