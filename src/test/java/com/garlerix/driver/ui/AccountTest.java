/*
 * Exercises the three screens opened from the main screen's profile menu: ride history, wallet and
 * the profile form. Each test starts the main screen, opens a menu item with `openMenuItem` and
 * reads views by id. Server state is set up beforehand through `API` calls or
 * `server.registerPaidBkash`, and the tests also cover the app's answer once `server.stop()` has
 * made the server unreachable.
 */
package com.garlerix.driver.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garlerix.driver.AppTest;
import com.garlerix.driver.R;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** History, wallet and profile from the main screen's menu. */
public class AccountTest extends AppTest {

    /**
     * Set by each test through `startMain()` before any helper that reads views is called.
     */
    private MainActivity main;

    /**
     * The item is checked to be visible after the profile button opens the menu, so a hidden item
     * fails here instead of being clicked while invisible.
     */
    private void openMenuItem(int button) {
        main.findViewById(R.id.action_profile_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(button).getVisibility());
        main.findViewById(button).performClick();
        idle();
    }

    /**
     * Works only for views that extend `TextView`, which includes the `EditText` form fields.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A drive of rider 2 that driver 1 took from request to finish: 2000 m in 12 min costs 170.0. */
    private static void finishedDrive() {
        // Drives the ride on the server in the required order: request, accept by driver 1,
        // arrive, start, finish. The tariff gives 50 + 30 × 2 km + 5 × 12 min = 170.0.
        String id = String.valueOf(askForRide().getDriveId());
        API.drive().accept(id, "1");
        API.drive().arrived(id);
        API.drive().started(id);
        API.drive().finished(id, 12, 2000, 44.83, 20.49);
    }

    @Test
    public void historyListsTheFinishedRidesOrReportsAnError() {
        finishedDrive();
        // The finish time is read from the server before the screen opens, so the row's date can
        // be compared with that exact string.
        String finishedAt = API.rides().getRides("1")[0].getFinishedAt();
        main = startMain();
        openMenuItem(R.id.historyButton);
        final ListView list = main.findViewById(R.id.list);
        // Polls for both an adapter and a laid-out first row, because `getChildAt(0)` below needs
        // a view that exists.
        waitFor("the rides", () -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Pickup street 1", ((TextView) row.findViewById(R.id.row_from)).getText().toString());
        assertEquals("Target square 2", ((TextView) row.findViewById(R.id.row_to)).getText().toString());
        assertEquals("170.0", ((TextView) row.findViewById(R.id.row_price)).getText().toString());
        assertEquals(finishedAt, ((TextView) row.findViewById(R.id.row_date)).getText().toString());

        // The history is closed with back before the server is stopped, so the next click loads
        // again and must fail with the generic error toast.
        main.onBackPressed();
        idle();
        server.stop();
        main.findViewById(R.id.historyButton).performClick();
        waitForToast(main.getString(R.string.error_occured));
    }

    /**
     * Casts the latest dialog, so it must only be called while a MaterialDialog is the newest
     * dialog shown.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Enters the id in the bKash dialog and confirms; returns the dialog that answers, or null. */
    private MaterialDialog payBkash(String transactionId) {
        // Opens the input dialog from the wallet, types the id and confirms it; `idle()` lets the
        // click's posted work run before the next step.
        main.findViewById(R.id.add_bkash_credit_container).performClick();
        idle();
        final MaterialDialog input = dialog();
        ((EditText) input.getCustomView().findViewById(R.id.transactionId)).setText(transactionId);
        input.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // An empty id is refused before any request, with a toast and no answer dialog, so there
        // is nothing to wait for.
        if (transactionId.isEmpty()) {
            return null;
        }
        // The answer must be a new dialog with non-empty content, which keeps the still-open input
        // dialog from passing the wait.
        waitFor("the bKash answer", () -> dialog() != input && dialog().getContentView() != null
                && dialog().getContentView().getText().length() > 0);
        MaterialDialog answer = dialog();
        answer.dismiss();
        return answer;
    }

    @Test
    public void walletShowsTheCreditAndAddsPaidBkashTransactions() {
        main = startMain();
        openMenuItem(R.id.walletButton);
        // The driver starts with 500 credit; the paid amounts below are added to it.
        assertEquals("500.00 BDT", text(R.id.credits_count));

        // An empty id only raises the missing-id toast, which the next line reads.
        payBkash("");
        assertEquals(main.getString(R.string.transaction_id_missing), ShadowToast.getTextOfLatestToast());
        // An id the server does not know gives an error dialog with the server's message and
        // leaves the credit unchanged.
        MaterialDialog unpaid = payBkash("TX0");
        assertEquals(main.getString(R.string.error), unpaid.getTitleView().getText().toString());
        assertEquals("Transaction TX0 was not found", unpaid.getContentView().getText().toString());
        assertEquals("500.00 BDT", text(R.id.credits_count));

        // After the id is registered as paid with 150, the answer is success and the credit
        // becomes 500 + 150 = 650, both on screen and in the stored user.
        server.registerPaidBkash("TX1", "150");
        assertEquals(main.getString(R.string.success), payBkash("TX1").getTitleView().getText().toString());
        assertEquals("650.00 BDT", text(R.id.credits_count));
        assertEquals(Integer.valueOf(650), UserUtil.getUser().getCreditValue());
        // With the credit set to null, adding 20 gives 20, which shows that a missing credit
        // counts as zero.
        UserUtil.getUser().setCreditValue(null);
        server.registerPaidBkash("TX3", "20");
        payBkash("TX3");
        assertEquals(Integer.valueOf(20), UserUtil.getUser().getCreditValue());

        // With the server stopped, the answer dialog reports that the service is unavailable
        // instead of showing a server message.
        server.stop();
        assertEquals(main.getString(R.string.service_unavailable), payBkash("TX2").getContentView().getText().toString());
    }

    @Test
    public void profileFormShowsTheDriverAndSavesChanges() {
        main = startMain();
        openMenuItem(R.id.show_profile_btn);
        assertEquals("Dana", text(R.id.first_name_form));
        assertEquals("Toyota Axio", text(R.id.car_model_form));
        ((EditText) main.findViewById(R.id.car_model_form)).setText("Toyota Corolla");
        main.findViewById(R.id.save_btn).performClick();
        waitForToast(main.getString(R.string.update_success));
        assertEquals("Toyota Corolla", API.user().getById(1L).getCarModel());

        main.onBackPressed();
        idle();
        main.findViewById(R.id.show_profile_btn).performClick();
        idle();
        assertEquals("Toyota Corolla", text(R.id.car_model_form));
    }
}
