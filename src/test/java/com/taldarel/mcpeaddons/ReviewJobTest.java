/*
 * Robolectric tests of ReviewActivity, reached from AddonDetailActivity through the DetailJobCase
 * helpers signIn, openCard and openById. openReviews clicks the review form, keeps the for-result
 * intent (request code 600) in opened, builds ReviewActivity from it and waits until the list
 * holds the expected count. The written-review test hands the screen's result back to the detail
 * with receiveResult. Row menus are driven by scrolling to the row, letting a frame pass, clicking
 * the row and choosing an item. The paging test seeds reviews straight through AddonsApiClient.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** An add-on's reviews, opened from its detail screen. */
public class ReviewJobTest extends DetailJobCase {

    /**
     * Holds the intent from the latest openReviews; receiveResult uses it as the request, and the
     * next openReviews overwrites it.
     */
    private ShadowActivity.IntentForResult opened;

    private ReviewActivity openReviews(AddonDetailActivity detail, int count) {
        detail.findViewById(R.id.review_form).performClick();
        opened = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(600, opened.requestCode);
        ReviewActivity reviews = Robolectric.buildActivity(ReviewActivity.class, opened.intent).setup().get();
        // The count must match exactly, so a list that overshoots never satisfies the wait.
        waitFor(count + " reviews", () -> list(reviews).getAdapter().getCount() == count);
        return reviews;
    }

    private static ListView list(Activity reviews) {
        // Declared on Activity so it serves ReviewActivity alike; the list is looked up by id on
        // each call.
        return reviews.findViewById(R.id.list_review);
    }

    private static void rate(Activity reviews, int stars) {
        ((ViewGroup) reviews.findViewById(R.id.review_images)).getChildAt(stars - 1).performClick();
    }

    /**
     * Counts selected stars. With enabledToo, a star must also be enabled to count.
     */
    private static int starsOn(ViewGroup stars, boolean enabledToo) {
        int n = 0;
        for (int i = 0; i < stars.getChildCount(); i++) {
            View star = stars.getChildAt(i);
            n += star.isSelected() && (!enabledToo || star.isEnabled()) ? 1 : 0;
        }
        return n;
    }

    /** The row menu of review {@code row}, its item {@code item} chosen. */
    private static void menu(ReviewActivity reviews, int row, int item) {
        list(reviews).setSelection(row); // scrolled to it, as the user does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: the rows laid out
        // performItemClick takes the adapter position, the same row number that setSelection
        // scrolled to.
        shadowOf(list(reviews)).performItemClick(row);
        choose(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void writtenReviewsRateGoesBackToTheDetail() {
        signIn("g-77");
        AddonDetailActivity detail = openCard("Lucky Blocks");
        String versions = AddonDetailJobTest.versionLines(detail);
        View bookmark = detail.findViewById(R.id.btn_bookmark);
        bookmark.performClick();
        // The bookmark is set first so its state can be checked after the review result comes
        // back.
        waitFor("the bookmark", bookmark::isSelected);
        ReviewActivity reviews = openReviews(detail, 3);
        rate(reviews, 2);
        ((EditText) reviews.findViewById(R.id.etxt_review)).setText("Too many creepers.");
        reviews.findViewById(R.id.btn_send).performClick();
        // The three seeded reviews plus the new one make four.
        waitFor("the list with the new review", () -> list(reviews).getAdapter().getCount() == 4);
        reviews.findViewById(R.id.btn_left).performClick();
        assertTrue(reviews.isFinishing());

        // The detail receives the review screen's result code and intent as if the screen had
        // returned, with the kept intent standing for the request.
        shadowOf(detail).receiveResult(opened.intent, shadowOf(reviews).getResultCode(), shadowOf(reviews).getResultIntent());
        ViewGroup stars = detail.findViewById(R.id.review_images);
        assertEquals(4, starsOn(stars, false)); // 5, 4, 3 and 2: 3.5
        assertEquals(1, starsOn(stars, true));
        // After the result the gallery still holds exactly one child.
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.layout_thumbnails)).getChildCount());
        assertEquals(versions, AddonDetailJobTest.versionLines(detail));
        assertTrue(bookmark.isSelected());

        ReviewActivity again = openReviews(detail, 4);
        // Reopening the reviews shows the reader's own review filled back in, with its two stars.
        assertEquals("Too many creepers.", text(again, R.id.etxt_review));
        assertEquals(2, starsOn(again.findViewById(R.id.review_images), false));

        detail.findViewById(R.id.btn_close).performClick(); // the list behind learns the new rate
        // UPDATE_INFO is a serializable Map; the average is read through stat, then rate, then
        // avg.
        Map info = (Map) shadowOf(detail).getResultIntent().getSerializableExtra("UPDATE_INFO");
        assertEquals(3.5, ((Number) ((Map) ((Map) info.get("stat")).get("rate")).get("avg")).doubleValue(), 0.01);
    }

    @Test
    public void pagesThroughReviewsAndSendsASignedOutWriterToSignIn() throws Exception {
        // Sixteen readers each register, become the current user and rate a103 with 1 + i % 5
        // stars, so i = 0 gives 1, i = 4 gives 5 and i = 5 gives 1 again.
        for (int i = 0; i < 16; i++) {
            HashMap<String, Object> user = new HashMap<>();
            user.put("provider", "google");
            user.put("userid", "g-30" + i);
            user.put("username", "Reader " + i);
            user.put("android_id", AddonsApiClient.getAndroidId());
            Object[] reply = new Object[1];
            AddonsApiClient.getInstance().registerUser(user, (success, cursor, data) -> reply[0] = data);
            // Relies on registerUser answering before it returns; otherwise reply[0] is still null
            // and the cast throws.
            AddonsApiClient.getInstance().setUserId(((JSONObject) reply[0]).getString("userid"));
            HashMap<String, Object> review = new HashMap<>();
            review.put("rate", 1 + i % 5);
            AddonsApiClient.getInstance().addReview("a103", review, (success, cursor, data) -> { });
        }
        // Clears the user so the reader who opens the screen is signed out.
        AddonsApiClient.getInstance().setUserId(null);

        // The first page shows 15 of the 16 reviews; scrolling to position 14 brings the rest.
        ReviewActivity reviews = openReviews(openById("a103"), 15);
        list(reviews).setSelection(14);
        waitFor("the second page", () -> list(reviews).getAdapter().getCount() == 16);

        rate(reviews, 4);
        reviews.findViewById(R.id.btn_send).performClick();
        // A signed-out send starts LoginActivity instead of posting the review.
        Intent login = shadowOf(reviews).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Please sign in to write a review.", ShadowToast.getTextOfLatestToast());
    }

    /** A reader is not among the add-on's creators: the menu offers report and votes. */
    @Test
    public void readerVotesOnAndReportsAReview() {
        signIn("g-77");
        ReviewActivity reviews = openReviews(openById("a101"), 3);
        menu(reviews, 0, 1); // Helpful
        waitFor("the vote", () -> "Thanks for your feedback".equals(ShadowToast.getTextOfLatestToast()));

        menu(reviews, 0, 0); // Report
        Intent intent = shadowOf(reviews).getNextStartedActivity();
        // The report screen learns whose review is reported through REVIEWER_USERID.
        assertEquals("u2", intent.getStringExtra("REVIEWER_USERID"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.edit_reason)).setText("Spam");
        report.findViewById(R.id.btn_send).performClick();
        waitFor("the report", report::isFinishing);
    }

    @Test
    public void creatorRepliesAndAsksToDeleteAReview() {
        signIn("g-1001"); // u1 made a101
        ReviewActivity reviews = openReviews(openById("a101"), 3);
        menu(reviews, 1, 0); // Response to u3's review
        // getChildAt takes an index among laid-out children, so adapter row 1 maps to child 1
        // minus the first visible position.
        View row = list(reviews).getChildAt(1 - list(reviews).getFirstVisiblePosition());
        EditText input = row.findViewById(R.id.developer_response_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("We will tune them.");
        // btn_right sends the reply typed into the row.
        reviews.findViewById(R.id.btn_right).performClick();
        waitFor("the reply", () -> "We will tune them.".equals(responseOf(reviews, 1)));

        menu(reviews, 2, 1); // Delete u4's review
        waitFor("the request", () -> "We will look at this review".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String responseOf(ReviewActivity reviews, int row) {
        if (list(reviews).getAdapter().getCount() <= row) {
            return null; // reloading
        }
        // A new row view is built through the adapter with no convertView, so the reply is read
        // from the adapter's current data rather than from a laid-out child.
        View view = list(reviews).getAdapter().getView(row, null, list(reviews));
        return view.findViewById(R.id.developer_response).getVisibility() != View.VISIBLE ? null
                : ((TextView) view.findViewById(R.id.txt_review_desc_developer)).getText().toString();
    }

    @Test
    public void blockedReviewerSeesTheBanner() {
        signIn("g-1003"); // u3
        ReviewActivity reviews = openReviews(openById("a101"), 3);
        // For a blocked reviewer the banner is visible and its text names the time the block ends.
        assertEquals(View.VISIBLE, reviews.findViewById(R.id.blocked_view).getVisibility());
        assertTrue(text(reviews, R.id.blocked_text).startsWith("You are blocked from writing reviews until"));
    }
}
