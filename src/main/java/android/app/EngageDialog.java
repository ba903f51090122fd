/*
 * Builds themed alert dialogs whose header is a custom title view. The Builder collects a title, a
 * dialog type, an optional icon, a header color and a share listener, and create() turns them into
 * a dialog. create() first lets the type fill in the default header color and icon, then paints
 * the header with a rounded-top solid fill, shows or hides the icon strip and share button, and
 * hands the view to the platform builder. Once the dialog is shown, a show listener restyles the
 * framework's own panels, message and buttons, so that styling only takes effect after show().
 */
package android.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.joanzapata.android.iconify.Iconify;

/**
 * Dialog subclass that only fixes the theme; the Builder below produces the styled dialogs, and
 * its create() returns a plain AlertDialog rather than an EngageDialog.
 */
public class EngageDialog extends AlertDialog {

    public EngageDialog(Context context) {
        super(context, R.style.FMAAlertDialogTheme);
    }

    public static class Builder extends AlertDialog.Builder {
        /**
         * DEFAULT unless setType is called, and for DEFAULT create() clears any icon, so the
         * header strip is hidden.
         */
        private EngageDialogType type = EngageDialogType.DEFAULT;
        /**
         * Context used for resources, string lookup and inflating the header; through the
         * one-argument constructor it carries the dialog theme.
         */
        private Context mContext;
        /**
         * Kept separately because the title is drawn in the custom header view, which create()
         * fills from this field.
         */
        private CharSequence mTitle;
        private OnShareButtonClickListener shareButtonListener;
        private Iconify.IconValue titleIcon;
        /**
         * Color int; it stays 0 until set, and 0 is then what the header fill and the text-color
         * choice use for CUSTOM dialogs without a color.
         */
        private int titleBackgroundColor;

        /**
         * Wraps the given context in the dialog theme for both the platform builder and mContext,
         * so the inflated header picks up the same theme as the dialog.
         */
        public Builder(Context p_ctx) {
            super(new ContextThemeWrapper(p_ctx, R.style.FMAAlertDialogTheme));
            mContext = new ContextThemeWrapper(p_ctx, R.style.FMAAlertDialogTheme);
        }

        /**
         * Uses the caller's context as is for mContext, so the header layout inflates with that
         * context's theme.
         */
        public Builder(Context context, int p_style) {
            super(context, p_style);
            mContext = context;
        }

        @Override
        public EngageDialog.Builder setTitle(CharSequence p_title) {
            super.setTitle(p_title);
            mTitle = p_title;
            return this;
        }

        /**
         * Resolves the resource string right away, since create() only reads mTitle.
         */
        @Override
        public EngageDialog.Builder setTitle(int p_title) {
            super.setTitle(p_title);
            mTitle = mContext.getString(p_title);
            return this;
        }

        /**
         * Builds the dialog with a custom title view showing the title text
         * and, when an icon is set, the colored iconography header.
         */
        @Override
        @SuppressLint("InflateParams")
        public AlertDialog create() {
            final Resources res = mContext.getResources();
            //The layout's title view uses android.R.id.title as its id
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because setCustomTitle attaches the view later, which is why
            // the inflate lint warning is suppressed.
            final View customTitleView = inflater.inflate(R.layout.dialog_layout,
                    null, false);
            final View iconographyLayout = customTitleView
                    .findViewById(R.id.iconographyLayout);
            final TextView titleView = (TextView) customTitleView.findViewById(
                    android.R.id.title);
            final IconTextView titleIconView = (IconTextView) customTitleView
                    .findViewById(R.id.dialog_icon);
            final IconButton shareButton = (IconButton) customTitleView
                    .findViewById(R.id.share_button);
            // Typed dialogs always override the header color but keep an icon the caller already
            // set; e.g. setType(ERROR_DIALOG) with no icon yields the cancelAction color and the
            // fa_ban icon.
            switch (type) {
                case SUCCESS_DIALOG:
                    setTitleBackgroundColor(res.getColor(R.color
                            .successAction));
                    if (titleIcon == null) {
                        setTitleIcon(Iconify.IconValue.fa_check_circle);
                    }
                    break;
                case ERROR_DIALOG:
                    setTitleBackgroundColor(res.getColor(R.color
                            .cancelAction));
                    if (titleIcon == null) {
                        setTitleIcon(Iconify.IconValue.fa_ban);
                    }
                    break;
                case WARNING_DIALOG:
                    setTitleBackgroundColor(res.getColor(R.color
                            .neutralAction));
                    if (titleIcon == null) {
                        setTitleIcon(Iconify.IconValue.fa_warning);
                    }
                    break;
                // CUSTOM_DIALOG uses whatever color and icon the caller set.
                case CUSTOM_DIALOG: break;
                default:
                    // DEFAULT drops any icon, so the iconography strip is hidden below even if
                    // setTitleIcon was called.
                    setTitleIcon(null);
            }
            // ColorHelper picks the text color against the header color; it is used for the icon
            // and, when the strip shows, the share button.
            final int textColor = ColorHelper.textColorForBackground(titleBackgroundColor);
            titleView.setText(mTitle);
            titleIconView.setTextColor(textColor);
            // Three identical stops make the gradient a solid fill; a GradientDrawable is used so
            // the corners can be rounded.
            final GradientDrawable titleBackgroundDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] { titleBackgroundColor, titleBackgroundColor,
                            titleBackgroundColor });
            iconographyLayout.setBackgroundDrawable(titleBackgroundDrawable);
            float cornerRadius = res.getDimension(R.dimen.froasted_box_radio);
            // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the two top corners are rounded.
            titleBackgroundDrawable.setCornerRadii(new float[] { cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0
            });
            if (titleIcon != null) {
                iconographyLayout.setVisibility(View.VISIBLE);
                shareButton.setTextColor(textColor);
                titleIconView.setText(titleIcon.formattedName());
            } else {
                // Without an icon the share button sits on the plain dialog background, so it
                // takes the primary text color instead.
                iconographyLayout.setVisibility(View.GONE);
                shareButton.setTextColor(res.getColor(R.color
                        .menuPrimaryText));
            }

            // Must run before super.create(), which builds the dialog from the builder's stored
            // settings including this title view.
            setCustomTitle(customTitleView);
            final AlertDialog d = super.create();
            // The share button is wired after create so its click handler can pass the built
            // dialog d.
            if (shareButtonListener != null) {
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read again at click time, because the handler reads the builder's field,
                        // which setShareButtonListener can replace or clear after create().
                        if (shareButtonListener != null) {
                            shareButtonListener.onShareButtonClick(d);
                        }
                    }
                });
            } else {
                shareButton.setVisibility(View.GONE);
            }
            // The framework panels exist only once the dialog window is set up, so their lookups
            // and restyling wait for onShow.
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog mDialog = (AlertDialog) dialog;
                    // Framework ids are looked up by name at run time; a name the platform lacks
                    // yields 0, and every view found below is null-checked before use.
                    final int titleDividerId = res.getIdentifier("titleDivider",
                            "id",
                            "android");
                    final int parentPanelId = res.getIdentifier("parentPanel",
                            "id",
                            "android");
                    final int messageViewId = res.getIdentifier("message",
                            "id",
                            "android");
                    final int contentPanelId = res.getIdentifier("contentPanel",
                            "id",
                            "android");
                    final int customPanelId = res.getIdentifier("customPanel",
                            "id",
                            "android");
                    final int topPanelId = res.getIdentifier("topPanel",
                            "id",
                            "android");
                    final int buttonPanelId = res.getIdentifier("buttonPanel",
                            "id",
                            "android");

                    final TextView messageView = (TextView) mDialog
                            .findViewById(messageViewId);
                    final View topPanel = mDialog.findViewById(topPanelId);
                    final View titleDivider = mDialog
                            .findViewById(titleDividerId);
                    final View parentPanel = mDialog
                            .findViewById(parentPanelId);
                    final View contentPanel = mDialog
                            .findViewById(contentPanelId);
                    final View customPanel = mDialog
                            .findViewById(customPanelId);
                    final View buttonPanel = mDialog
                            .findViewById(buttonPanelId);

                    // Hides the line the platform draws under the title so the colored header
                    // meets the body directly.
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.GONE);
                    }

                    // Only on KitKat and older are the panel paddings and backgrounds reset and
                    // dialog_bg placed on the parent panel; newer versions keep the themed look.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        if (parentPanel != null) {
                            parentPanel.setPadding(0, 0, 0, 0);
                            parentPanel.setBackgroundResource(R.drawable.dialog_bg);
                        }
                        if (topPanel != null) {
                            topPanel.setPadding(0, 0, 0, 0);
                            topPanel.setBackgroundColor(res.getColor(android.R.color.transparent));
                        }
                        if (contentPanel != null) {
                            contentPanel.setPadding(0, 0, 0, 0);
                            contentPanel.setBackgroundColor(res.getColor
                                    (android.R.color.transparent));
                        }
                        if (customPanel != null) {
                            customPanel.setPadding(0, 0, 0, 0);
                            customPanel.setBackgroundColor(res.getColor(android.R.color.transparent));
                        }
                        if (buttonPanel != null) {
                            final int padding = (int) res.getDimension(R.dimen
                                    .dialog_button_margin);
                            // Margin on the sides and double it at the bottom; e.g. an 8 px margin
                            // gives 8 left and right and 16 below.
                            buttonPanel.setPadding(padding, 0, padding, padding * 2);
                            buttonPanel.setBackgroundColor(res.getColor(android.R.color.transparent));
                        }
                    }
                    if (messageView != null) {
                        messageView.setTextColor(res.getColor(R.color.menuPrimaryText));
                        messageView.setGravity(Gravity.CENTER);
                        // Lets links in the message text respond to taps.
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    }

                    // Each button found gets the button_height dimension and an action color:
                    // negative cancelAction, positive successAction, neutral neutralAction.
                    Button b = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (b != null) {
                        // The cast requires the button's parent to give it MarginLayoutParams.
                        final ViewGroup.MarginLayoutParams mParams = (ViewGroup
                                .MarginLayoutParams)
                                b.getLayoutParams();
                        mParams.height = (int) res.getDimension(R.dimen.button_height);
                        b.setLayoutParams(mParams);
                        FMAButtonHelper.setButtonBackgroundColor(b, res.getColor(R.color
                                .cancelAction));
                    }
                    b = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (b != null) {
                        final ViewGroup.MarginLayoutParams mParams = (ViewGroup
                                .MarginLayoutParams)b.getLayoutParams();
                        mParams.height = (int) res.getDimension(R.dimen.button_height);
                        b.setLayoutParams(mParams);
                        FMAButtonHelper.setButtonBackgroundColor(b, res.getColor(R.color
                                .successAction));
                    }
                    b = mDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (b != null) {
                        final ViewGroup.MarginLayoutParams mParams = (ViewGroup
                                .MarginLayoutParams)b.getLayoutParams();
                        mParams.height = (int) res.getDimension(R.dimen.button_height);
                        b.setLayoutParams(mParams);
                        FMAButtonHelper.setButtonBackgroundColor(b, res.getColor(R.color
                                .neutralAction));
                    }
                }
            });
            // Returned unshown; calling show() triggers the panel and button styling above.
            return d;
        }

        public OnShareButtonClickListener getShareButtonListener() {
            return shareButtonListener;
        }

        /**
         * A non-null listener makes create() show the share button; on click it receives the
         * created dialog.
         */
        public EngageDialog.Builder setShareButtonListener(OnShareButtonClickListener
                p_shareButtonListener) {
            shareButtonListener = p_shareButtonListener;
            return this;
        }

        public Iconify.IconValue getTitleIcon() {
            return titleIcon;
        }

        /**
         * For SUCCESS, ERROR and WARNING types this icon replaces the type's default; for DEFAULT
         * create() discards it.
         */
        public EngageDialog.Builder setTitleIcon(Iconify.IconValue p_titleIcon) {
            titleIcon = p_titleIcon;
            return this;
        }

        public int getTitleBackgroundColor() {
            return titleBackgroundColor;
        }

        /**
         * For SUCCESS, ERROR and WARNING types create() sets its own color over this one.
         */
        public EngageDialog.Builder setTitleBackgroundColor(int p_titleBackgroundColor) {
            titleBackgroundColor = p_titleBackgroundColor;
            return this;
        }

        /**
         * Resolves a color resource through ContextCompat with the builder context, then stores it
         * as setTitleBackgroundColor does.
         */
        public EngageDialog.Builder setTitleBackgroundColorResource (
                int l_backgroundColorResource) {
            return setTitleBackgroundColor(ContextCompat.getColor(mContext,
                    l_backgroundColorResource));
        }

        public EngageDialogType getType() {
            return type;
        }

        /**
         * The type is read in create(), so it must be set before that call; a null type would make
         * the switch there throw.
         */
        public EngageDialog.Builder setType(EngageDialogType p_type) {
            this.type = p_type;
            return this;
        }
    }

    /**
     * Receives the dialog whose header share button was tapped.
     */
    public interface OnShareButtonClickListener {
        void onShareButtonClick(DialogInterface dialogInterface);
    }

    /**
     * SUCCESS, WARNING and ERROR supply header color and default icon; CUSTOM keeps the caller's
     * settings; DEFAULT shows no icon strip.
     */
    public enum EngageDialogType {
        SUCCESS_DIALOG,
        WARNING_DIALOG,
        ERROR_DIALOG,
        CUSTOM_DIALOG,
        DEFAULT
    }
}
