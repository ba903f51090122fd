/*
 * Models one purchasable catalog entry and derives most of its details from the metadata of its
 * "Series" template, which CartItemUtil finds and reads. Every metadata getter goes through
 * getMetadataFromSeriesTemplate, so an item without that template reads as null or the getter's
 * default. Prices come from CartItemUtil's discount and online prices, and these feed
 * isDiscounted, isDeal and the Comparison sorter. The nested enums turn metadata strings into
 * Android string or plural resources, and DurationType can also shift a Calendar.
 */
package com.galrelor.domain.pos;

import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.galrelor.connect.utils.TimeUtils;
import com.galrelor.connect.utils.time.DateFormatUtils;
import com.galrelor.domain.ProgramType;
import com.galrelor.domain.pos.util.CartItemUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class CatalogItem {

    public static final String OFFER_TYPE_NEW = "NewConsumer";
    public static final String OFFER_TYPE_NEW_AND_RETURNING = "NewAndReturningConsumer";

    public static final String SESSION_COUNT_KEY = "SessionCount";
    public static final String EXPIRATION_DATE_KEY = "ExpirationDate";

    public String Id;
    public String Name;
    public String Description;
    public String Image;

    public String Type;
    public String ItemReferenceId;
    public ItemOption[] Options;
    public ItemLink[] Links;        // Provides links to related items in the catalog
    public ItemRule[] Rules;        // Rules can be used to determine fully translation strings based on part of the metadata included in the item
    public PriceMetadata PriceMetadata;
    public ItemMetadataTemplate[] Templates;

    /**
     * Transient fields set by callers instead of read from the template; a programId of 0 counts
     * as unset.
     */
    private transient int programId;
    /**
     * Starts at -1, which stands until setAppointmentTypeId is called.
     */
    private transient int appointmentTypeId = -1;

    /**
     * True only when a Series template exists and its IntroOfferType value is present and not
     * "None" in any letter case. The metadata is looked up twice.
     */
    public boolean isIntroOffer() {
        return getMetadataFromSeriesTemplate("IntroOfferType") != null && !getMetadataFromSeriesTemplate("IntroOfferType").equalsIgnoreCase("None");
    }

    public IntroOfferType getIntroOfferType() {
        final IntroOfferType intro;

        if (!isIntroOffer()) {
            intro = IntroOfferType.None;
        } else {
            // Matching here is case-sensitive, so a value that passed isIntroOffer but differs in
            // case from both constants falls to None.
            switch (getMetadataFromSeriesTemplate("IntroOfferType")) {
                case OFFER_TYPE_NEW_AND_RETURNING:
                    intro = IntroOfferType.NewAndExisting;
                    break;
                case OFFER_TYPE_NEW:
                    intro = IntroOfferType.FirstTime;
                    break;
                default:
                    intro = IntroOfferType.None;
                    break;
            }
        }

        return intro;
    }

    public boolean isDiscounted() {
        // With no discount price, the sale price equals the online price and the item is not
        // discounted. With no online price it is never discounted.
        final Double onlinePrice = CartItemUtil.getItemOnlinePrice(this);
        return onlinePrice != null && getSalePrice() < onlinePrice;
    }

    public boolean isDeal() {
        return isIntroOffer() || isDiscounted();
    }

    public double getSalePrice() {
        // The discount price wins; otherwise the online price is used, and 0 when neither exists.
        // For example, a null discount and an online price of 20.0 give 20.0.
        Double price = CartItemUtil.getItemDiscountPrice(this);
        if (price == null) {
            price = CartItemUtil.getItemOnlinePrice(this);
        }
        return price == null ? 0d : price;
    }

    public String getServiceCategoryType() {
        return getMetadataFromSeriesTemplate("ServiceCategoryType");
    }

    public String getProductNotes() {
        return getMetadataFromSeriesTemplate("ProductNotes");
    }

    public int getServiceCategoryId() {
        final String id = getMetadataFromSeriesTemplate("ServiceCategoryId");

        // Returns -1 when the key is missing; a non-numeric value makes parseInt throw
        // NumberFormatException.
        return id == null ? -1 : Integer.parseInt(id);
    }

    private String getMetadataFromSeriesTemplate(String key) {
        ItemMetadataTemplate seriesTemplate = CartItemUtil.getTemplateFromPurchaseItem(this, "Series");

        if (seriesTemplate != null) {
            return CartItemUtil.getValueFromTemplate(seriesTemplate, key);
        }

        return null;
    }

    public ProgramType getProgramTypeEnum() {
        final String serviceCategoryType = getServiceCategoryType();

        return ProgramType.fromString(serviceCategoryType);
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getProgramId() {
        // Falls back to the template's service category id, which may itself be -1, when no
        // program id was set.
        return programId != 0 ? programId : getServiceCategoryId();
    }

    public void setAppointmentTypeId(int appointmentTypeId) {
        this.appointmentTypeId = appointmentTypeId;
    }

    public int getAppointmentTypeId() {
        return appointmentTypeId;
    }

    public int getSessionCount() {
        final String sessionCount = getMetadataFromSeriesTemplate(SESSION_COUNT_KEY);
        // Returns 0 when the key is missing; a non-numeric value throws from Integer.valueOf.
        return sessionCount == null ? 0 : Integer.valueOf(sessionCount);
    }

    public Date getExpirationDate() {
        final String expirationDate = getMetadataFromSeriesTemplate(EXPIRATION_DATE_KEY);
        if (expirationDate != null) {
            try {
                // A value that cannot be parsed is swallowed, so the method returns null.
                return DateFormatUtils.ISO_DATETIME_FORMAT.parse(expirationDate);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public String getExpirationString() {
        String s = null;
        final String activationType = getMetadataFromSeriesTemplate("ActivationType");

        // Requires ActivationType to be present and to name a constant, since valueOf throws on
        // null or an unknown name.
        final ActivationType type = ActivationType.valueOf(activationType);
        switch (type) {
            case FirstVisit:
                // For example, a DurationValue of "3" and a DurationType of "Months" give the
                // months plural text for 3. An unknown DurationType leaves the result null.
                final int durationValue = Integer.parseInt(getMetadataFromSeriesTemplate("DurationValue"));
                final String durationType = getMetadataFromSeriesTemplate("DurationType");
                final DurationType durType = DurationType.fromString(durationType);
                if (durType != null) {
                    s = durType.craftExpirationString(durationValue);
                }
                break;
            case FixedDate:
            // PurchaseDate and FixedDate both use the formatted ExpirationDate, or null when it is
            // missing or cannot be parsed.
            default:
                final Date expirationDate = getExpirationDate();
                if (expirationDate != null) {
                    s = TimeUtils.SHORT_MONTH_DATE_YEAR_FORMAT.format(expirationDate);
                }
                break;
        }

        return s;
    }

    public String getName() {
        return Name;
    }

    public enum ActivationType {
        FirstVisit,
        PurchaseDate,
        FixedDate
    }

    public enum IntroOfferType {
        /**
         * Each constant holds the string resource that describes which clients the offer targets.
         */
        NewAndExisting(R.string.new_and_existing),
        FirstTime(R.string.first_time_clients),
        None(R.string.for_all_clients);

        private final int stringRes;

        IntroOfferType(@StringRes int stringRes) {
            this.stringRes = stringRes;
        }

        @StringRes
        public int getDescriptionStringRes() {
            return stringRes;
        }
    }


    public enum DurationType {
        Months(R.plurals.expiration_num_months),
        Days(R.plurals.expiration_num_days);

        private final int pluralRes;

        DurationType(@PluralsRes int pluralRes) {
            this.pluralRes = pluralRes;
        }

        /**
         * durationValue both picks the plural form and fills the format argument.
         */
        public String craftExpirationString(int durationValue) {
            return Application.getInstance().getResources().getQuantityString(pluralRes, durationValue, durationValue);
        }

        public static DurationType fromString(String durationType) {
            DurationType type = null;
            try {
                // Catches valueOf's exception, so a null or unknown name yields null.
                type = valueOf(durationType);
            } catch (Exception ignored) {
            }
            return type;
        }

        /**
         * Changes the given Calendar in place, adding months or days of the year.
         */
        public void addToCal(int durationValue, Calendar exp) {
            switch (this) {
                case Months:
                    exp.add(Calendar.MONTH, durationValue);
                    break;
                case Days:
                    exp.add(Calendar.DAY_OF_YEAR, durationValue);
                    break;
            }
        }
    }

    public enum Comparison implements Comparator<CatalogItem> {
        DEAL_PRICE_DESC {
            // Sorts intro offers first, then discounted items, then by ascending sale price. For
            // example, an intro offer at 30.0 sorts before a non-intro discounted item at 10.0.
            @Override
            public int compare(CatalogItem lhs, CatalogItem rhs) {
                final boolean leftIsDeal = lhs.isIntroOffer();
                final boolean rightIsDeal = rhs.isIntroOffer();

                if (leftIsDeal && !rightIsDeal) {
                    return -1;
                } else if (!leftIsDeal && rightIsDeal) {
                    return 1;
                }

                final boolean leftIsDiscounted = lhs.isDiscounted();
                final boolean rightIsDiscounted = rhs.isDiscounted();

                if (leftIsDiscounted && !rightIsDiscounted) {
                    return -1;
                } else if (!leftIsDiscounted && rightIsDiscounted) {
                    return 1;
                }

                // Orders by ascending sale price; equal prices compare as 0.
                return Double.compare(lhs.getSalePrice(), rhs.getSalePrice());
            }
        };
    }
}
