/*
 * Decides from two stored preferences whether to ask for a Yelp rating, then runs a short dialog
 * chain. A first question leads either to a feedback e-mail offer or to a rating request. The
 * interaction count decides when to ask, and the responded flag stops all further asking. Only
 * sending feedback or opening the review page sets that flag. The fragment starts the outgoing
 * intents and the context builds the dialogs, so both must stay valid while a dialog is open.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * The Yelp twin of GoogleReviewsManager: the same two-step rating prompt, ending on the Yelp
 * review page from app content.
 */
public class YelpReviewManager {
  Fragment fragment;
  Context context;

  public YelpReviewManager(Fragment fragment, Context context) {
    Log.i("INFO", "Creating Yelp Review Manager...");
    this.fragment = fragment;
    this.context = context;
  }

  public void checkDisplayYelpRatingsPrompt() {
    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    int interactionCount = prefs.getInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
    boolean userResponded = prefs.getBoolean("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false);

    Log.i("INFO", "Check Display Yelp Ratings Prompt... Current Interaction Count ["+interactionCount+"], Threshold [5], User Responded ["+userResponded+"]");

    // Fires when the count is a positive multiple of five, such as 5 or 10 but not 0 or 7, and
    // only while the user has not responded.
    if(interactionCount > 0 && interactionCount % 5 == 0 && !userResponded) {
      displayYelpRatingsPrompt();
    }
  }

  private void displayYelpRatingsPrompt() {
    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    String userFirstName = prefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");

    // Bumps the count right after it matched, so 10 becomes 11 and an immediate repeated check
    // shows nothing.
    prefs.edit().putInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", prefs.getInt("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1).commit();

    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    // An empty stored first name drops the name from the title.
    alertDialog.setTitle(userFirstName.isEmpty() ? "How has your experience been so far?" : "How has your experience been so far, "+userFirstName+"?");
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "It's OK", (dialog, which) -> displayNegativeRatingPrompt());
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "It's Great!", (dialog, which) -> displayPositiveRatingPrompt(userFirstName));
    alertDialog.show();
  }

  private void displayNegativeRatingPrompt() {
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle("We'd love to hear more");
    alertDialog.setMessage("Sorry to hear we're not quite meeting your expectations. Would you mind telling us how we can serve you better?");
    // Dismissing leaves the responded flag unset, so the prompt comes back at the next multiple of
    // five.
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", (dialog, which) -> dialog.dismiss());
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Feedback", (dialog, which) -> displayFeedbackEmail());
    alertDialog.show();
  }

  private void displayPositiveRatingPrompt(String userFirstName) {
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle("Excellent!");
    alertDialog.setMessage("So glad you've had a great experience so far" + (userFirstName.isEmpty() ? "" : ", " + userFirstName) + "!\n\nWould you mind doing us a small favor and rate us on Yelp?\n\nYour positive feedback is really important and helps us to serve you better.");
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", (dialog, which) -> dialog.dismiss());
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Rating", (dialog, which) -> displayYelpReviewPage());
    alertDialog.show();
  }

  private void displayFeedbackEmail() {
    // Marked as responded before the mail app opens, even if the user then cancels the mail.
    setUserResponded();

    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/email");
    i.putExtra(Intent.EXTRA_EMAIL, new String[] { AppManager.getInstance().getSupportEmailAddress() });
    // Device maker, model and OS release go below blank lines, leaving room for the user to write
    // above them.
    i.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
    // The chooser lets the user pick the mail app, and the fragment starts it.
    fragment.startActivity(Intent.createChooser(i, "Send Email"));
  }

  private void displayYelpReviewPage() {
    String yelpReviewUrl = AppManager.getInstance().appContent.optJSONObject("yelpreviews").optString("yelpReviewUrl");

    // With no review address nothing happens, and the responded flag stays unset.
    if(!yelpReviewUrl.isEmpty()) {
      setUserResponded();

      Log.i("INFO", "Open Browser to Web Address ["+yelpReviewUrl+"]");
      fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(yelpReviewUrl.startsWith("http") ? yelpReviewUrl : "http://" + yelpReviewUrl)));
    }
  }

  /**
   * Once this is true, checkDisplayYelpRatingsPrompt never shows the prompt again.
   */
  private void setUserResponded() {
    AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
        .putBoolean("com.brarotra.BraroTraCarWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true).commit();
  }
}
