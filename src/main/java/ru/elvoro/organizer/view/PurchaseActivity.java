/*
 * Shows the purchase screen for one-off items and subscriptions. onCreate starts billing setup and
 * shows the progress bar. When setup finishes, an inventory query is posted to the main handler;
 * when setup fails, a retry-or-leave dialog appears. showPurchaseCards needs a non-null inventory
 * and binds each card's price, state and buy button from it. Buy buttons pass purchaseListener,
 * which redraws the cards after a purchase and offers an app restart. Discounted items run a
 * half-second countdown on their own handler until the offer time runs out.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.NotificationHelper2;
import ru.elvoro.organizer.PurchaseItems;
import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.IntentHelper;
import ru.elvoro.organizer.inappbilling.BillingHelper;
import app.core.ThemeColors;

public class PurchaseActivity extends StylableActivity {

  /**
   * Set to null in onDestroy, which makes a setup callback that arrives late return without
   * querying.
   */
  BillingHelper billing = null;
  BillingHelper.Inventory inventory = null;
  /**
   * True between onStart and onStop. Error dialogs are shown only while it is true.
   */
  private boolean started = false;
  /**
   * Carries only discount countdown ticks, apart from the billing work posted on mainHandler.
   */
  private final Handler countdownHandler = new Handler();
  final Handler mainHandler = new Handler();

  private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
    // Rebinds every card first, so the new purchased state shows behind the dialog. The dialog
    // cannot be cancelled; its only way out is OK, which restarts the application.
    @Override public void onPurchased() {
      showPurchaseCards();
      AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
      builder.setIcon(ThemeColors.forCurrentTheme().alertIcon);
      builder.setTitle(R.string.app_name);
      builder.setMessage(R.string.purchase_was_made);
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        OrganizerApplication.restart(PurchaseActivity.this);
      });
      builder.create().show();
    }

    @Override public void onCanceled() {
    }

    @Override
    public void onError(int responseCode, String purchaseResponseString) {
      // The toast text adds the response code in brackets after the store's response string.
      Toast.makeText(PurchaseActivity.this, String.format(getString(R.string.error_purchasing), purchaseResponseString + " (" + responseCode + ")"),
          Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Hides the subscription card if either plan has no price or subscriptions are not supported.
   * Otherwise it preselects the six-month plan only when that plan is owned, and the twelve-month
   * plan in every other case.
   */
  private void updateSubscriptionCard() {
    View p = findViewById(R.id.subscription_card);
    String p6Price = inventory.getPrice(inventory.getSixMonthSku());
    String p12Price = inventory.getPrice(inventory.getTwelveMonthSku());
    if((p6Price == null || p12Price == null) || !inventory.isSubscriptionSupported()) {
      p.setVisibility(View.GONE);
      return;
    }

    TextView textView = (TextView) p.findViewById(R.id.subscription_title);
    applyAccentColor(textView);
    final RadioButton s6 = (RadioButton) p.findViewById(R.id.subscription_6);
    final RadioButton s12 = (RadioButton) p.findViewById(R.id.subscription_12);
    final Button button = (Button) p.findViewById(R.id.subscription_button);
    button.setOnClickListener(v -> {
      inventory.purchase(this, s6.isChecked() ? inventory.getSixMonthSku() : inventory.getTwelveMonthSku(), false, purchaseListener);
    });
    s6.setText(String.format(getString(R.string.subscription_6_months), p6Price));
    s12.setText(String.format(getString(R.string.subscription_12_months), p12Price));

    if(inventory.isPurchased(inventory.getSixMonthSku())) {
      s6.setChecked(true);
    } else {
      s12.setChecked(true);
    }

    // The first matching state wins: six-month owned, twelve-month owned, then a pending purchase
    // of the all-features item. Only the last branch leaves the button enabled.
    if(inventory.isPurchased(inventory.getSixMonthSku())) {
      button.setText(R.string.upgrade_bought);
      button.setEnabled(false);
    } else if(inventory.isPurchased(inventory.getTwelveMonthSku())) {
      button.setText(R.string.upgrade_bought);
      button.setEnabled(false);
    } else if(inventory.isPending(inventory.getAllFeaturesSku())) {
      button.setText(R.string.purchasing_buy);
      button.setEnabled(false);
    } else {
      button.setText(R.string.purchasing_buy);
      button.setEnabled(true);
    }
    // The plan choices are locked whenever buying is locked.
    s6.setEnabled(button.isEnabled());
    s12.setEnabled(button.isEnabled());

    Button cancel = (Button) p.findViewById(R.id.cancel_subscription_button);
    // The cancel link appears whenever the buy button is disabled. It opens the store's
    // subscription page for the owned six-month plan, or otherwise for the twelve-month plan.
    cancel.setVisibility(!button.isEnabled() ? View.VISIBLE : View.GONE);
    cancel.setOnClickListener(v -> {
      final String sku = inventory.isPurchased(inventory.getSixMonthSku())
          ? inventory.getSixMonthSku()
          : inventory.getTwelveMonthSku();
      IntentHelper.openUrl(this,
          "https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=ru.elvoro.organizer.trial");
    });
  }

  private void initBilling() {
    setProgressVisible(true);
    // Callbacks are posted to mainHandler, so the query and the dialog run on the thread that owns
    // the handler.
    billing = new BillingHelper(this, new BillingHelper.RefreshCallback() {
      @Override
      public void onSetupFinished() {
        if(billing == null) {
          return;
        }
        mainHandler.post(() -> billing.queryInventory(false, new InventoryQueryListener(PurchaseActivity.this)));
      }

      @Override public void onSetupFailed(String error) {
        mainHandler.post(() -> showErrorDialog(error));
      }
    });
  }

  /**
   * Binds the four item cards, then the subscription card, and only then makes the content
   * visible. Only the all-features card gets an accented title, and its kind comes from
   * PurchaseItems, so it can carry a discount.
   */
  final void showPurchaseCards() {
    bindPurchaseCard(
        R.id.purchase_all_card,
        R.string.purchasing_item_all_features_title,
        R.string.purchasing_item_all_features_description,
        inventory.getAllFeaturesSku(), true, PurchaseItems.getAllFeaturesKind());
    bindPurchaseCard(
        R.id.purchase_advert_card,
        R.string.purchasing_item_advert_title,
        R.string.purchasing_item_advert_description,
        inventory.getAdvertSku(), false, PurchaseItems.ItemKind.REGULAR);

    bindPurchaseCard(
        R.id.purchase_set1_card,
        R.string.purchasing_item_set1_title,
        R.string.purchasing_item_set1_description,
        inventory.getSet1Sku(), false, PurchaseItems.ItemKind.REGULAR);

    bindPurchaseCard(
        R.id.purchase_set2_card,
        R.string.purchasing_item_set2_title,
        R.string.purchasing_item_set2_description,
        inventory.getSet2Sku(), false, PurchaseItems.ItemKind.REGULAR);

    updateSubscriptionCard();
    findViewById(R.id.purchase_content).setVisibility(View.VISIBLE);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.purchase;
  }

  @Override
  protected boolean shouldCheckLicense() {
    // Turns off the license check that StylableActivity.onCreate runs by default.
    return false;
  }

  @Override
  protected int getTitleResId() {
    return R.string.upgrade_app;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FeatureChecker.check(this);
    // Clears the notifications with ids 16 and 17 when the screen opens.
    NotificationHelper2.cancelNotification(this, 16);
    NotificationHelper2.cancelNotification(this, 17);
    initBilling();
  }

  @Override
  protected void onDestroy() {
    if(this.billing != null) {
      // Disposes the helper and clears the field, which lets pending setup callbacks recognise
      // that the activity is gone.
      this.billing.dispose();
      this.billing = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    started = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    started = false;
  }

  public static Intent createIntent(Context context) {
    final Intent intent = new Intent(context, PurchaseActivity.class);
    // FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /**
   * Skipped entirely while the activity is stopped. The positive button closes the screen, and the
   * negative button repeats setup through initBilling.
   */
  private void showErrorDialog(String error) {
    if(!started) {
      return;
    }
    this.setProgressVisible(false);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(ThemeColors.forCurrentTheme().alertIcon);
    builder.setMessage(error);
    builder.setPositiveButton(R.string.discard_label, (dialog, which) -> PurchaseActivity.this.finish());
    builder.setNegativeButton(R.string.retry, (dialog, which) -> initBilling());
    builder.setCancelable(false);
    builder.create().show();
  }

  private void applyAccentColor(TextView textView) {
    textView.setTextColor(ThemeColors.resolveThemeColor(this, R.attr.colorAccent));
  }

  /**
   * Hides the card when the inventory has no details for the item. Otherwise the buy button shows
   * "bought" and is disabled when the item is owned, is disabled while a purchase is pending, and
   * otherwise shows the price and is enabled.
   */
  private void bindPurchaseCard(int card, int title, int description, String sku, boolean accentTitle, PurchaseItems.ItemKind kind) {
    View v = findViewById(card);
    BillingHelper.PurchaseDetails item = inventory.getDetails(sku, kind);
    if(item == null) {
      v.setVisibility(View.GONE);
      return;
    }

    TextView textView = (TextView) v.findViewById(R.id.item_title);
    textView.setText(title);
    if(accentTitle) {
      applyAccentColor(textView);
    }

    ((TextView) v.findViewById(R.id.item_description)).setText(description);

    final Button button = (Button) v.findViewById(R.id.buy_button);
    button.setOnClickListener(v1 -> inventory.purchaseItem(PurchaseActivity.this, item, false, purchaseListener));
    if(inventory.isPurchased(sku)) {
      button.setText(R.string.upgrade_bought);
      button.setEnabled(false);
    } else if(inventory.isPending(sku)) {
      button.setText(R.string.purchasing_buy);
      button.setEnabled(false);
    } else {
      CharSequence buttonText = item.getPriceText();
      if(kind.discounted) {
        // The regular price is struck through, with the discount price on a second line.
        final SpannableStringBuilder sb = new SpannableStringBuilder(item.getPriceText());
        sb.setSpan(new StrikethroughSpan(), 0, item.getPriceText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("\n");
        sb.append(item.getDiscountPrice());
        buttonText = sb;
        // The discount label is looked up on the whole activity, not inside the card.
        final TextView discount = (TextView) findViewById(R.id.buy_discount);
        discount.setVisibility(View.VISIBLE);
        final String discountText = String.format(getString(R.string.discount), String.valueOf(item.getDiscountPercent()));
        countdownHandler.post(new Runnable() {

          @Override
          public void run() {
            StringBuilder builder = new StringBuilder();
            builder.append(discountText).append("\n");
            // the offer runs for four days less one second from its start
            long ms = (kind.startTime + PurchaseItems.DISCOUNT_LENGTH - System.currentTimeMillis());
            ms = ms >= 0 ? ms : 0;
            final long days = ms / (24 * 60 * 60 * 1000);
            ms -= days * 24 * 60 * 60 * 1000;
            final long hours = ms / (60 * 60 * 1000);
            ms -= hours * 60 * 60 * 1000;
            final long minutes = ms / (60 * 1000);
            ms -= minutes * 60 * 1000;
            final long seconds = ms / (1000);
            ms -= seconds * 1000;

            builder.append(days).append(":")
                .append(hours < 10 ? "0" : "").append(hours).append(":")
                .append(minutes < 10 ? "0" : "").append(minutes).append(":")
                .append(seconds < 10 ? "0" : "").append(seconds);
            discount.setText(builder);
            // Ends the discount only when no milliseconds remain at all; a remainder under one
            // second shows 0:00:00:00 and ticks once more. Until then the runnable re-posts itself
            // every 500 ms.
            if(days == 0 && hours == 0 && minutes == 0 && seconds == 0 && ms == 0) {
              PurchaseItems.endDiscount(kind);
            } else {
              countdownHandler.postDelayed(this, 500);
            }
          }
        });
      }
      button.setText(buttonText);
      button.setEnabled(true);
    }
  }

  /**
   * Hidden uses INVISIBLE rather than GONE, so the progress bar keeps its space in the layout.
   */
  void setProgressVisible(boolean visible) {
    findViewById(R.id.purchase_progressbar).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }
}
