/*
 * Builds and shows the app's dialogs on top of one Activity: progress, error, info, success,
 * alert, confirmation and date-wheel pickers. Instance methods are thin wrappers. They fill in the
 * held activity, default titles and button labels, then delegate to the static methods at the
 * bottom. Every builder-based dialog starts from getDialogBuilder, so they all share one theme.
 * Button labels travel as a SparseArray keyed by the DialogInterface BUTTON_ constants, and a
 * single click listener receives every button, telling them apart by its which argument. The only
 * mutable state is the tracked modal progress dialog, which each show call replaces after
 * dismissing the old one.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.EngageDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.android.volley.ServerError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.dialogs.DateWheelDialogFragment;
import com.joanzapata.android.iconify.Iconify;

import java.util.Calendar;

/**
 * Holds one Activity for the instance methods. The static methods take the context or activity as
 * an argument, so they can be called without an instance.
 */
@SuppressWarnings("deprecation")
public class DialogHelper {

    /**
     * The single progress dialog this helper tracks. It is null until the first
     * showModalProgressDialog call and is not cleared after dismissal, which is why the hide
     * method checks isShowing as well as null.
     */
    private Dialog modalProgressDialog;
    /**
     * Host for every instance-method dialog. It is also the target of the MainNavigationActivity
     * checks and the FragmentActivity casts below.
     */
    private Activity activity;

    /**
     * The date-picker instance methods cast this activity, so they additionally require it to be a
     * FragmentActivity.
     */
    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uses the generic loading message resource.
     */
    public void showModalProgressDialog() {
        showModalProgressDialog(R.string.progress_dialog_loading_message);
    }

    @SuppressWarnings("deprecation")
    public void showModalProgressDialog(int messageId) {
        // Dismissing first keeps at most one tracked progress dialog. Without it, the reassignment
        // below would drop the reference to a dialog still on screen, and that dialog could no
        // longer be hidden through this helper.
        hideModalProgressDialog();
        // Passed as not cancelable, so the dialog stays up until hideModalProgressDialog is
        // called.
        modalProgressDialog = DialogHelper.createProgressDialog(activity, messageId, false);
        modalProgressDialog.show();
    }

    /**
     * Does nothing when no dialog was ever shown or it is no longer showing, so callers can call
     * it unconditionally.
     */
    public void hideModalProgressDialog() {
        if (modalProgressDialog != null && modalProgressDialog.isShowing()) {
            modalProgressDialog.dismiss();
        }
    }

    /**
     * Uses the generic error title resource; the message text is extracted from the throwable by
     * createErrorDialogBuilder.
     */
    public void showErrorDialog(Throwable throwable) {
        showErrorDialog(activity.getString(R.string.dialog_error_title), throwable);
    }

    public void showErrorDialog(CharSequence title, Throwable throwable) {
        showErrorDialog(title, throwable, null, null);
    }

    public void showErrorDialog(Throwable throwable, DialogInterface.OnClickListener onClickListener) {
        showErrorDialog(activity.getString(R.string.dialog_error_title), throwable, null, onClickListener);
    }

    public void showErrorDialog(Throwable throwable, SparseArray<CharSequence> buttonLabels,
                                DialogInterface.OnClickListener onClickListener) {
        showErrorDialog(activity.getString(R.string.dialog_error_title), throwable, buttonLabels, onClickListener);
    }

    public void showErrorDialog(CharSequence title, Throwable throwable, SparseArray<CharSequence> buttonLabels,
                                DialogInterface.OnClickListener onClickListener) {
        // Every error overload ends here. The builder is null while the activity is finishing; in
        // that case nothing is shown and the caller is not told.
        EngageDialog.Builder dialogBuilder = DialogHelper.createErrorDialogBuilder(activity, title,
                throwable, buttonLabels,
                onClickListener);
        if (dialogBuilder != null) {
            dialogBuilder.show();
        }
    }

    public void showConnectionErrorDialog() {
        showConnectionErrorDialog(null);
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener onClickListener) {
        // Wrapping the network error text in an ApplicationException sends it through the same
        // message-extraction path as any other error.
        Exception e = new ApplicationException(activity.getString(R.string.network_operation_error));
        EngageDialog.Builder dialogBuilder = DialogHelper.createErrorDialogBuilder(activity,
                activity.getString(R.string.dialog_error_title), e,
                null, onClickListener);
        // the builder is null while the activity is finishing
        if (dialogBuilder != null) {
            // Adds a wifi title icon to mark this error as a connectivity problem.
            dialogBuilder.setTitleIcon(Iconify.IconValue.fa_wifi);
            dialogBuilder.show();
        }
    }

    /**
     * Delegates to the static overload, which skips showing while the activity is finishing.
     */
    public void showInfoDialog(int titleId, int messageId) {
        showInfoDialog(activity, titleId, messageId);
    }

    public void showInfoDialog(CharSequence title, CharSequence message, DialogInterface.OnDismissListener listener) {
        showInfoDialog(activity, title, message, listener);
    }

    public void showInfoDialog(int titleId, int messageId, DialogInterface.OnDismissListener listener) {
        showInfoDialog(activity, titleId, messageId, listener);
    }

    public void showSuccessDialog(int titleResource, int messageResource, DialogInterface.OnClickListener listener) {
        // Resolves both resources on the activity before delegating, so resource and text
        // overloads share one path.
        showSuccessDialog(activity.getString(titleResource), activity.getString(messageResource), listener);
    }

    public void showSuccessDialog(CharSequence message, DialogInterface.OnClickListener listener) {
        // The cast selects the overload taking message, labels, listener and share listener, which
        // then adds the default success title.
        showSuccessDialog(message, (SparseArray<CharSequence>) null, listener, null);
    }

    public void showSuccessDialog(CharSequence message, SparseArray<CharSequence> buttonLabels, DialogInterface.OnClickListener listener) {
        showSuccessDialog(message, buttonLabels, listener, null);
    }

    public void showSuccessDialog(CharSequence message, SparseArray<CharSequence> buttonLabels, DialogInterface.OnClickListener listener,
                                  EngageDialog.OnShareButtonClickListener shareButtonListener) {
        // Fills in the default success title resource.
        showSuccessDialog(activity.getString(R.string.dialog_success_title), message, buttonLabels, listener, shareButtonListener);
    }

    public void showSuccessDialog(CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
        showSuccessDialog(title, message, null, listener);
    }

    public void showSuccessDialog(CharSequence title, CharSequence message, SparseArray<CharSequence> buttonLabels,
                                  DialogInterface.OnClickListener listener) {
        showSuccessDialog(title, message, buttonLabels, listener, null);
    }

    public void showSuccessDialog(CharSequence title, CharSequence message, SparseArray<CharSequence> buttonLabels,
                                  DialogInterface.OnClickListener listener, EngageDialog.OnShareButtonClickListener shareButtonListener) {
        // Every success overload ends here. The SUCCESS_DIALOG type and the optional share
        // listener are applied in the static showDialog.
        showDialog(EngageDialog.EngageDialogType.SUCCESS_DIALOG, activity, title, message, buttonLabels, listener, shareButtonListener);
    }

    public void showAlertDialog(CharSequence title, CharSequence message) {
        showAlertDialog(activity, title, message);
    }

    public void showAlertDialog(int titleId, int messageId) {
        showAlertDialog(activity, titleId, messageId);
    }

    public void showAlertDialog(int titleId, int messageId, DialogInterface.OnDismissListener listener) {
        showAlertDialog(activity, titleId, messageId, listener);
    }

    public void showAlertDialog(CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
        showAlertDialog(title, message, null, listener);
    }

    public void showAlertYesNoDialog(CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
        // Argument order is neutral, positive, negative. This yields Yes on the positive button,
        // No on the negative button and no neutral button, so the listener sees only those two
        // values of which.
        SparseArray<CharSequence> buttonsLabels = DialogHelper.createDialogsButtonsLabelsArray(null, activity.getString(android.R.string.yes), activity.getString(android.R.string.no));
        showAlertYesNoDialog(title, message, buttonsLabels, listener);
    }

    public void showAlertYesNoDialog(CharSequence title, CharSequence message, SparseArray<CharSequence> buttonsLabels,
                                     DialogInterface.OnClickListener listener) {
        // Yes/no dialogs are plain alert dialogs; only their labels differ.
        showAlertDialog(title, message, buttonsLabels, listener);
    }

    public void showAlertDialog(CharSequence title, CharSequence message, SparseArray<CharSequence> buttonLabels,
                                DialogInterface.OnClickListener listener) {
        // Uses the DEFAULT type. With null labels, createAlertDialogBuilder falls back to a single
        // OK neutral button.
        showDialog(EngageDialog.EngageDialogType.DEFAULT, activity, title, message, buttonLabels, listener);
    }

    public void showExpDatePickerDialog(int titleId, DatePickerDialog.OnDateSetListener onDateSetListener) {
        // Defaults the picker to the current date and time.
        showExpDatePickerDialog(titleId, Calendar.getInstance(), onDateSetListener);
    }

    public void showExpDatePickerDialog(int titleId, Calendar defaultDate, DatePickerDialog.OnDateSetListener onDateSetListener) {
        // The cast throws ClassCastException unless the activity is a FragmentActivity. It passes
        // 0 and 15 as minusYears and plusYears, and OR-s the MONTH and YEAR flags into the fields
        // mask.
        showExpDatePickerDialog((FragmentActivity) activity, titleId, 0, 15, defaultDate, DateWheelDialogFragment.MONTH | DateWheelDialogFragment.YEAR, onDateSetListener);
    }

    public void showDatePickerDialog(int titleId, int minusYears, int plusYears, Calendar defaultDate, int fields, DatePickerDialog.OnDateSetListener onDateSetListener) {
        // Takes the same path as the expiry picker but with a caller-chosen range and fields. It
        // is shown under the same fixed tag, so it replaces any expiry picker already up.
        showExpDatePickerDialog((FragmentActivity) activity, titleId, minusYears, plusYears, defaultDate, fields, onDateSetListener);
    }

    public void showMissingRequiredFieldsDialog() {
        // Built straight from getDialogBuilder rather than createAlertDialogBuilder. So there is
        // no finishing check and no default-button fallback, and both buttons are set explicitly
        // here.
        getDialogBuilder(activity).setTitleIcon(Iconify.IconValue.fa_user)
                .setTitleBackgroundColor(ContextCompat.getColor(activity, R.color.neutralAction))
                .setTitle(R.string.dialog_error_title)
                .setMessage(R.string.profile_missing_required_fields)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Navigation only happens when the host is a MainNavigationActivity; in
                        // any other activity the Proceed click does nothing further.
                        if (activity instanceof MainNavigationActivity) {
                            ((MainNavigationActivity) activity).addFragmentToStack(NavigationActivityHelper.getProfileUpdateMyInfoFragment());
                        }

                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void showResendActivationLinkSuccess(String email) {
        // No title is set, so the icon on the success color forms the header. The email is
        // substituted into the message format string.
        getDialogBuilder(activity)
                .setType(EngageDialog.EngageDialogType.CUSTOM_DIALOG)
                .setTitleIcon(Iconify.IconValue.fa_envelope_o)
                .setTitleBackgroundColor(ContextCompat.getColor(activity, R.color.successAction))
                .setMessage(activity.getString(R.string.send_activation_sent, email))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showMissingBillingInformationDialog() {
        // Follows the same pattern as the missing-fields dialog, but Proceed routes to the
        // fragment from getProfileUpdateCCFragment.
        getDialogBuilder(activity).setTitleIcon(Iconify.IconValue.fa_credit_card)
                .setTitleBackgroundColor(ContextCompat.getColor(activity, R.color.neutralAction))
                .setTitle(R.string.dialog_error_title)
                .setMessage(R.string.profile_missing_billing_info)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity instanceof MainNavigationActivity) {
                            ((MainNavigationActivity) activity).addFragmentToStack(NavigationActivityHelper.getProfileUpdateCCFragment());
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Shows the message for a preference key until the user ticks the checkbox and presses OK. The
     * listener runs in both branches, so callers continue the same way whether or not the dialog
     * appeared.
     */
    public void showDoNotShowAgainDialog(int titleStringID, int messageStringID, final String prefName, final DialogInterface.OnDismissListener listener) {
        // Flags are stored in the private FMAPref preferences file, with prefName as the
        // per-dialog key; an absent key reads as false.
        final SharedPreferences preferences = activity.getSharedPreferences("FMAPref", Context.MODE_PRIVATE);
        if (preferences.getBoolean(prefName, false)) {
            if (listener != null) {
                // When the user has opted out, the dialog is skipped and the listener is called at
                // once with a null DialogInterface, so listeners must not rely on that argument.
                listener.onDismiss(null);
            }
        } else {
            // A fresh checkbox is created per call and passed as the dialog's custom view. The OK
            // handler reads its state at click time.
            final CheckBox checkbox = new CheckBox(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            checkbox.setLayoutParams(params);
            checkbox.setGravity(Gravity.CENTER);
            checkbox.setText(R.string.do_not_show_again);
            checkbox.setTextColor(ContextCompat.getColor(activity, R.color.menuPrimaryText));
            Dialog dialogCheck = getDialogBuilder(activity).setTitle(titleStringID)
                    .setMessage(messageStringID)
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Writes the checkbox state rather than a constant. OK with
                                    // the box unticked stores false, so the dialog appears again
                                    // next time; ticked stores true, and later calls take the skip
                                    // branch above.
                                    editor.putBoolean(prefName, checkbox.isChecked());
                                    // commit writes synchronously, so the flag is persisted before
                                    // the listener runs.
                                    editor.commit();
                                    if(listener != null){
                                        // Only the OK click saves the flag and notifies the
                                        // listener. No dismiss or cancel listener is set on this
                                        // dialog.
                                        listener.onDismiss(dialogInterface);
                                    }
                                }
                            }).setView(checkbox).create();

            dialogCheck.show();
        }
    }

    public void showUpgradeAccountDialog(final DialogInterface.OnClickListener onCreateLoginClickListener) {
        String accountTOSTitle = activity.getString(R.string.account_upgrade_terms_conds);
        // The terms title is formatted into the prompt as its second argument, then found again by
        // text so that only that substring becomes a link.
        String upgradePrompt = activity.getString(R.string.account_upgrade_prompt,
                activity.getString(R.string.account_upgrade_accept_title),
                accountTOSTitle);
        // Worked example: if the formatted prompt were "Accept the Terms" and the title "Terms",
        // linkPosition is 11 and the span covers 11 to 16.
        int linkPosition = upgradePrompt.indexOf(accountTOSTitle);
        Spannable spanTerms = Spannable.Factory.getInstance().newSpannable(upgradePrompt);
        spanTerms.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View v) {
                // Opens the terms page through a browser intent built by NavigationActivityHelper.
                Intent tosIntent = NavigationActivityHelper.getBrowserIntent(activity, ApplicationConstants.MINDBODY_LOGIN_TOS_URL);
                activity.startActivity(tosIntent);
            }
        }, linkPosition, linkPosition + accountTOSTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Accept and decline share one listener, so it has to use its which argument to tell them
        // apart.
        getDialogBuilder(activity)
                .setTitleIcon(Iconify.IconValue.fa_bell_o)
                .setType(EngageDialog.EngageDialogType.WARNING_DIALOG)
                .setTitleBackgroundColor(ContextCompat.getColor(activity, R.color.primaryAction))
                .setTitle(R.string.account_upgrade_dialog_title)
                .setMessage(spanTerms)
                .setPositiveButton(R.string.account_upgrade_accept_title, onCreateLoginClickListener)
                .setNegativeButton(R.string.account_upgrade_decline_title, onCreateLoginClickListener).show();
    }

    public void showUserAlreadyExistsDialog(final DialogInterface.OnClickListener onDialogClickListener) {
        // Cancelling is reported to the listener as BUTTON_NEGATIVE, the same as pressing Cancel,
        // so callers handle a single case.
        getDialogBuilder(activity).setTitle(R.string.dialog_error_title)
                .setMessage(R.string.create_account_user_already_exists)
                .setPositiveButton(R.string.login, onDialogClickListener)
                .setNegativeButton(android.R.string.cancel, onDialogClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onDialogClickListener != null) {
                            onDialogClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                }).show();
    }

    public void showSyncFacebookAccountDialog(final DialogInterface.OnClickListener onClickListener) {
        // No title is set; the header is the icon on the brand-colored background. Link and Cancel
        // share onClickListener, which tells them apart by which.
        getDialogBuilder(activity)
                .setType(EngageDialog.EngageDialogType.CUSTOM_DIALOG)
                .setTitleIcon(Iconify.IconValue.fa_facebook_square)
                .setTitleBackgroundColor(ContextCompat.getColor(activity, R.color.facebook))
                .setMessage(R.string.profile_link_facebook_message)
                .setPositiveButton(R.string.profile_link_facebook_link, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).show();
    }

    public void showUserNotVerifiedDialog(final DialogInterface.OnClickListener clickListener) {
        // OK and cancellation both reach the listener as BUTTON_NEUTRAL, so only the resend button
        // needs separate handling.
        getDialogBuilder(activity)
                .setTitleIcon(Iconify.IconValue.fa_ban)
                .setType(EngageDialog.EngageDialogType.WARNING_DIALOG)
                .setTitle(R.string.dialog_attention_title)
                .setMessage(R.string.send_activation_description)
                .setPositiveButton(R.string.resend_activation_button, clickListener)
                .setNeutralButton(android.R.string.ok, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (clickListener != null) {
                            clickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    }
                }).show();
    }

    public void showWarningDialog(CharSequence message, Iconify.IconValue icon, final DialogInterface.OnClickListener onCreateLoginClickListener) {
        // There is only an OK button, and cancelling reaches the listener as BUTTON_NEGATIVE. This
        // lets callers tell an explicit OK from a cancellation.
        getDialogBuilder(activity)
                .setTitleIcon(icon)
                .setType(EngageDialog.EngageDialogType.WARNING_DIALOG)
                .setTitleBackgroundColor(ContextCompat.getColor(activity, R.color.primaryAction))
                .setTitle(R.string.dialog_attention_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onCreateLoginClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onCreateLoginClickListener != null) {
                            onCreateLoginClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                }).show();
    }

    // static methods from this line on

    public static EngageDialog.Builder createErrorDialogBuilder(Activity activity, CharSequence title, Throwable throwable) {
        // With no labels and no listener, the dialog gets the single OK button fallback with no
        // click handler.
        return createErrorDialogBuilder(activity, title, throwable, null, null);
    }

    public static EngageDialog.Builder createErrorDialogBuilder(Activity activity, CharSequence title, Throwable throwable,
                                                                SparseArray<CharSequence> buttonLabels, DialogInterface.OnClickListener onclickListener) {
        EngageDialog.Builder builder = null;
        // Returns null when the activity is finishing, so callers must null-check before showing.
        // Outside that case throwable must not be null, because its message is read.
        if (!activity.isFinishing()) {
            CharSequence message = null;
            // The message is chosen in order: ApplicationException's error message, then the
            // throwable's own message, then a fixed server-data string for a Volley ServerError,
            // and finally the class name. Example: a ServerError with no message shows
            // server_data_error, while an IllegalStateException with no message shows
            // java.lang.IllegalStateException.
            if (throwable instanceof ApplicationException) {
                message = ((ApplicationException) throwable).getErrorMessage();
            }
            if (message == null) {
                message = throwable.getMessage();
            }
            if (message == null) {
                if (throwable instanceof ServerError) {
                    message = Application.getInstance().getString(R.string.server_data_error);
                } else {
                    message = throwable.getClass().getName();
                }
            }
            // The ERROR_DIALOG type is set after the shared alert setup, so title, message and
            // buttons follow the same rules as plain alerts.
            builder = createAlertDialogBuilder(activity, title,
                    message, buttonLabels, onclickListener)
                    .setType(EngageDialog.EngageDialogType.ERROR_DIALOG);
        }

        return builder;
    }

    public static void showInfoDialog(Activity activity, int titleId, int messageId) {
        // Shows an info dialog with only its OK button and no listener.
        if (!activity.isFinishing()) {
            Dialog dialog = createInfoDialog(activity, titleId, messageId);
            dialog.show();
        }
    }

    public static void showInfoDialog(Activity activity, CharSequence title, CharSequence message, DialogInterface.OnDismissListener listener) {
        if (!activity.isFinishing()) {
            Dialog dialog = createInfoDialog(activity, title, message);
            // A null listener leaves the dialog's dismiss listener unset.
            if (listener != null) {
                dialog.setOnDismissListener(listener);
            }
            dialog.show();
        }
    }

    public static void showInfoDialog(Activity activity, int titleId, int messageId, DialogInterface.OnDismissListener listener) {
        if (!activity.isFinishing()) {
            Dialog dialog = createInfoDialog(activity, titleId, messageId);
            if (listener != null) {
                dialog.setOnDismissListener(listener);
            }
            dialog.show();
        }
    }

    public static void showAlertDialog(Activity activity, CharSequence title, CharSequence message) {
        // The null listener means the OK fallback button has no click handler.
        showDialog(EngageDialog.EngageDialogType.DEFAULT, activity, title, message, null);
    }

    public static void showDialog(EngageDialog.EngageDialogType type, Activity activity, CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
        showDialog(type, activity, title, message, null, listener);
    }

    public static void showDialog(EngageDialog.EngageDialogType type, Activity activity, CharSequence title, CharSequence message,
                                  SparseArray<CharSequence> buttonLabels,
                                  DialogInterface.OnClickListener listener) {
        showDialog(type, activity, title, message, buttonLabels, listener, null);
    }

    public static void showDialog(EngageDialog.EngageDialogType type, Activity activity, CharSequence title, CharSequence message,
                                  SparseArray<CharSequence> buttonLabels,
                                  DialogInterface.OnClickListener listener, EngageDialog.OnShareButtonClickListener shareButtonListener) {
        // createAlertDialogBuilder applies message, labels and title; the type and share listener
        // are layered on afterwards. A null share listener is passed to the builder as is.
        if (!activity.isFinishing()) {
            DialogHelper.createAlertDialogBuilder(activity, title, message, buttonLabels, listener)
                    .setType(type)
                    .setShareButtonListener(shareButtonListener)
                    .show();
        }
    }


    public static void showAlertDialog(Activity activity, int titleId, int messageId) {
        if (!activity.isFinishing()) {
            // createAlertDialog returns a builder despite its name. create builds the Dialog so
            // that the overload below can attach a dismiss listener.
            Dialog dialog = createAlertDialog(activity, titleId, messageId).create();
            dialog.show();
        }
    }

    public static void showAlertDialog(Activity activity, int titleId, int messageId, DialogInterface.OnDismissListener listener) {
        if (!activity.isFinishing()) {
            Dialog dialog = createAlertDialog(activity, titleId, messageId).create();
            if (listener != null) {
                dialog.setOnDismissListener(listener);
            }
            dialog.show();
        }
    }

    public static void showFragmentDialog(FragmentActivity activity, DialogFragment dialog) {
        if (!activity.isFinishing()) {
            // Uses one fixed tag, so any dialog shown earlier through this method is looked up and
            // dismissed before the new one is shown.
            DialogHelper.hideFragmentDialog(activity, "dialogFragment");
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            dialog.show(ft, "dialogFragment");
        }
    }

    public static void hideFragmentDialog(FragmentActivity activity, String fragmentTag) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // The fragment found under the tag is cast to DialogFragment, so only DialogFragments may
        // be stored under it.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (prev != null) {
            ft.remove(prev);
            ((DialogFragment) prev).dismiss();
        }
        ft.addToBackStack(null);
    }

    public static void showExpDatePickerDialog(FragmentActivity activity, int titleId, int minusYears, int plusYears, Calendar defaultDate,
                                               int fields,
                                               DatePickerDialog.OnDateSetListener onDateSetListener) {
        // All picker variants share the dialogExpDate tag, which hideExpDatePickerDialog looks up.
        if (!activity.isFinishing()) {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.  We also want to remove any currently showing
            // dialog, so make our own transaction and take care of that here.
            hideExpDatePickerDialog(activity);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // Create and show the dialog.
            DialogFragment newFragment = DateWheelDialogFragment.newInstance(titleId, minusYears, plusYears, defaultDate, onDateSetListener, fields);
            newFragment.show(ft, "dialogExpDate");
        }

    }

    public static void hideExpDatePickerDialog(FragmentActivity activity) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Mirrors hideFragmentDialog with the picker's fixed tag; the fragment found must be a
        // DialogFragment.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialogExpDate");
        if (prev != null) {
            ft.remove(prev);
            ((DialogFragment) prev).dismiss();
        }
        ft.addToBackStack(null);
    }

    public static Dialog createInfoDialog(Context context, int titleId, int messageId) {
        // Resolves both strings from the context, so both ids must be string resources.
        return createInfoDialog(context, context.getString(titleId), context.getString(messageId));
    }

    public static Dialog createInfoDialog(Context context, CharSequence title, CharSequence message) {
        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(context);
        // Info dialogs use the CUSTOM_DIALOG type, with an info icon on the neutral color and a
        // single OK neutral button with no handler.
        builder.setTitleIcon(Iconify.IconValue.fa_info_circle)
                .setTitleBackgroundColor(ContextCompat.getColor(context, R.color.neutralAction))
                .setType(EngageDialog.EngageDialogType.CUSTOM_DIALOG)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null);
        // Returns the built Dialog, not the builder, so callers can attach a dismiss listener
        // before showing.
        return builder.create();
    }

    public static EngageDialog.Builder createAlertDialogBuilder(Context context, CharSequence title, CharSequence message) {
        return createAlertDialogBuilder(context, title, message, null, null);
    }

    public static EngageDialog.Builder createAlertDialogBuilder(Context context, CharSequence title, CharSequence message,
                                                                SparseArray<CharSequence> buttonLabels,
                                                                DialogInterface.OnClickListener onclickListener) {
        // Central builder behind the alert, error and success dialogs.
        EngageDialog.Builder builder = getDialogBuilder(context);
        builder.setMessage(message);
        // With null labels, falls back to one neutral OK button. An empty but non-null array
        // instead yields a dialog with no buttons, since every lookup below returns null.
        if (buttonLabels == null) {
            buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(context.getString(android.R.string.ok), null, null);
        }
        // Every present label gets the same listener. Keys other than the three BUTTON_ constants
        // are ignored.
        CharSequence buttonLabel = buttonLabels.get(DialogInterface.BUTTON_NEGATIVE);
        if (buttonLabel != null) {
            builder.setNegativeButton(buttonLabel, onclickListener);
        }
        buttonLabel = buttonLabels.get(DialogInterface.BUTTON_POSITIVE);
        if (buttonLabel != null) {
            builder.setPositiveButton(buttonLabel, onclickListener);
        }
        buttonLabel = buttonLabels.get(DialogInterface.BUTTON_NEUTRAL);
        if (buttonLabel != null) {
            builder.setNeutralButton(buttonLabel, onclickListener);
        }
        // A null title leaves the builder's title unset, which createAlertDialog(Context, int)
        // relies on.
        if (title != null) {
            builder.setTitle(title);
        }
        return builder;
    }

    public static EngageDialog.Builder createAlertDialog(Context context, int titleId, int messageId) {
        return createAlertDialogBuilder(context, context.getString(titleId), context.getString(messageId));
    }

    public static EngageDialog.Builder createAlertDialog(Context context, int messageId) {
        return createAlertDialogBuilder(context, null, context.getString(messageId));
    }

    /**
     * Returns the dialog unshown; showModalProgressDialog is what shows and tracks it.
     */
    public static Dialog createProgressDialog(final Activity activity, int messageId, boolean cancelable) {
        ProgressDialog d = new ProgressDialog(activity, R.style.FMAAlertDialogTheme);
        // On API 19 and below, the shown dialog's framework layout is restyled by resolving
        // platform view ids by name. On later versions only the theme applies.
        if (Build.VERSION.SDK_INT <= 19) {
            final Resources res = activity.getResources();
            d.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    alterProgressDialog((ProgressDialog) dialog);
                }

                protected void alterProgressDialog(ProgressDialog mDialog) {
                    // getIdentifier returns 0 for a name the platform does not define. Each lookup
                    // result is null-checked, so missing panels are skipped rather than failing.
                    int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
                    int parentPanelId = res.getIdentifier("parentPanel", "id", "android");
                    int contentPanelId = res.getIdentifier("contentPanel", "id", "android");
                    int customPanelId = res.getIdentifier("customPanel", "id", "android");
                    int topPanelId = res.getIdentifier("topPanel", "id", "android");
                    int buttonPanelId = res.getIdentifier("buttonPanel", "id", "android");
                    View topPanel = mDialog.findViewById(topPanelId);
                    View titleDivider = mDialog.findViewById(titleDividerId);
                    View parentPanel = mDialog.findViewById(parentPanelId);
                    View contentPanel = mDialog.findViewById(contentPanelId);
                    View customPanel = mDialog.findViewById(customPanelId);
                    View buttonPanel = mDialog.findViewById(buttonPanelId);
                    if (titleDivider != null) {
                        // Hides the title divider.
                        titleDivider.setVisibility(View.GONE);
                    }
                    if (parentPanel != null) {
                        parentPanel.setPadding(0, 0, 0, 0);
                        // The parent panel takes the app's dialog background, while the inner
                        // panels below are made transparent so only that one background shows.
                        parentPanel.setBackgroundResource(R.drawable.dialog_bg);
                    }
                    if (topPanel != null) {
                        topPanel.setPadding(0, 0, 0, 0);
                        topPanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                    }
                    if (contentPanel != null) {
                        contentPanel.setPadding(0, 0, 0, 0);
                        contentPanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                    }
                    if (customPanel != null) {
                        customPanel.setPadding(0, 0, 0, 0);
                        customPanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                    }
                    if (buttonPanel != null) {
                        // getDimension returns pixels and the cast truncates. Example: a dimension
                        // of 8.6 px gives padding left 8, top 0, right 8, bottom 16.
                        int padding = (int) res.getDimension(R.dimen.dialog_button_margin);
                        buttonPanel.setPadding(padding, 0, padding, padding * 2);
                        buttonPanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                    }

                }
            });
        }
        d.setMessage(activity.getString(messageId));
        // Indeterminate, so the dialog shows ongoing activity with no progress value.
        d.setIndeterminate(true);
        d.setCancelable(cancelable);
        return d;
    }

    public static Dialog createProgressDialog(final Activity activity, boolean cancelable) {
        // Variant that uses the default loading message.
        return createProgressDialog(activity, R.string.progress_dialog_loading_message, cancelable);
    }

    /**
     * Argument order is neutral, positive, negative, and null arguments are left out. Passing all
     * three as null gives an empty array, which createAlertDialogBuilder turns into a dialog with
     * no buttons.
     */
    public static SparseArray<CharSequence> createDialogsButtonsLabelsArray(CharSequence neutral, CharSequence positive, CharSequence negative) {
        SparseArray<CharSequence> buttonLabels = new SparseArray<CharSequence>();
        if (neutral != null) {
            buttonLabels.put(DialogInterface.BUTTON_NEUTRAL, neutral);
        }
        if (positive != null) {
            buttonLabels.put(DialogInterface.BUTTON_POSITIVE, positive);
        }
        if (negative != null) {
            buttonLabels.put(DialogInterface.BUTTON_NEGATIVE, negative);
        }

        return buttonLabels;
    }


    public static EngageDialog.Builder getDialogBuilder(Context context) {
        // The single source of EngageDialog builders, so every builder-based dialog here uses the
        // FMAAlertDialogTheme style.
        return new EngageDialog.Builder(context, R.style.FMAAlertDialogTheme);
    }

}
