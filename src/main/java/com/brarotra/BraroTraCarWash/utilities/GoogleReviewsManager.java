/*
 * Runs a rating prompt that asks about the user's experience. A positive answer leads to a reviews
 * page, and a negative answer leads to a feedback URL or a support email. A counter and a
 * responded flag in shared preferences gate the prompt: checkDisplayGoogleReviewsRatingsPrompt
 * shows it when the count is a positive multiple of five and the flag is false.
 * displayGoogleReviewsRatingsPrompt itself adds one to the counter. In this class the flag is set
 * only when the user reaches the reviews page or the feedback email, not when they dismiss a
 * dialog or open the feedback URL.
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

import org.json.JSONObject;

public class GoogleReviewsManager {
  /**
   * Used to start the outgoing browser and email activities; the Context field is used to build
   * the dialogs.
   */
  Fragment fragment;
  Context context;

  public GoogleReviewsManager(Fragment fragment, Context context) {
    Log.i("INFO", "Creating Google Reviews Manager...");
    this.fragment = fragment;
    this.context = context;
  }

  public void checkDisplayGoogleReviewsRatingsPrompt() {
    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    // Defaults to 0 when no count has been stored.
    int interractionCount = prefs.getInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
    boolean userResponded = prefs.getBoolean("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", false);

    Log.i("INFO", "Check Display Google Reviews Ratings Prompt... Current Interaction Count ["+interractionCount+"], Threshold [5], User Responded ["+userResponded+"]");

    // Counts of 5, 10, 15 and so on show the prompt while the flag is false. 0 is excluded by the
    // count > 0 test, even though 0 % 5 == 0.
    if(interractionCount > 0 && interractionCount % 5 == 0 && !userResponded) {
      displayGoogleReviewsRatingsPrompt();
    }
  }

  public void displayGoogleReviewsRatingsPrompt() {
    Log.i("INFO", "Display Google Reviews Ratings Prompt...");

    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    String userFirstName = prefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");
    // An empty first name, which is the default when none is stored, gives the generic title.
    String promptTitle = (userFirstName.isEmpty() ? "How has your experience been so far?" : "How has your experience been so far, "+userFirstName+"?");

    SharedPreferences.Editor editor = prefs.edit();
    // Adds one each time the prompt is shown, so a count of 5 becomes 6, and the next check shows
    // the prompt again only at 10. commit writes synchronously before the dialog opens.
    editor.putInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", prefs.getInt("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1);
    editor.commit();

    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

    alertDialog.setTitle(promptTitle);

    // Neither button sets the responded flag here; the follow-up dialog decides that.
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "It's OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        displayNegativeRatingPrompt();
      }
    });

    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "It's Great!", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        displayPositiveRatingPrompt();
      }
    });

    alertDialog.show();
  }

  private void displayNegativeRatingPrompt() {
    Log.i("INFO", "Display Negative Rating Prompt...");

    // Requires a "styles" object in the app content, since the next line calls it directly.
    // optString gives "" when the URL key is absent.
    JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
    final String sGoogleReviewsFeedbackUrl = jsonStyles.optString("googleReviewsFeedbackUrl");

    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle("We'd love to hear more");
    alertDialog.setMessage("Sorry to hear we're not quite meeting your expectations. Would you mind telling us how we can serve you better?");

    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Feedback", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // A value that is empty, or has no "http" anywhere in it, falls back to email. For
        // example, "example.org/feedback" opens the email chooser, not a browser. The browser
        // branch leaves the responded flag unset.
        if(sGoogleReviewsFeedbackUrl.isEmpty() || sGoogleReviewsFeedbackUrl.indexOf("http") < 0) {
          displayFeedbackEmail();
        }
        else {
          openWebAddressExternally(sGoogleReviewsFeedbackUrl);
        }
      }
    });

    alertDialog.show();
  }

  private void displayPositiveRatingPrompt() {
    Log.i("INFO", "Display Positive Rating Prompt...");

    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    String userFirstName = prefs.getString("com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME", "");

    // Only the greeting changes with the name; the rest of the message is the same in both
    // branches.
    String promptMessage = (userFirstName.isEmpty() ? "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on Google Reviews?\n\nYour positive feedback is really important and helps us to serve you better." :
            "So glad you've had a great experience so far, "+userFirstName+"!\n\nWould you mind doing us a small favor and rate us on Google Reviews?\n\nYour positive feedback is really important and helps us to serve you better.");

    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle("Excellent!");
    alertDialog.setMessage(promptMessage);

    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Rating", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // In this class the reviews page is reached from the prompt chain only through this
        // button.
        displayGoogleReviewsPage();
      }
    });

    alertDialog.show();
  }

  private void displayFeedbackEmail() {
    Log.i("INFO", "Display Feedback Email...");

    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Set before the chooser opens, so the prompt is suppressed from then on even if the user
    // cancels the email.
    editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", true);
    editor.commit();

    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/email");
    i.putExtra(Intent.EXTRA_EMAIL, new String[] { AppManager.getInstance().getSupportEmailAddress() });
    // The leading blank lines leave room for the user's text above a footer with the device maker,
    // model and OS release.
    i.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
    // createChooser shows the app picker each time instead of using a default email app.
    fragment.startActivity(Intent.createChooser(i, "Send Email"));
  }

  /**
   * Does no scheme check itself; its only caller has already required "http" in the address.
   */
  private void openWebAddressExternally(String address) {
    Log.i("INFO", "Open Web Address ["+address+"]");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    Uri data = Uri.parse(address);
    intent.setData(data);
    fragment.startActivity(intent);
  }

  public void displayGoogleReviewsPage() {
    Log.i("INFO", "Display Google Reviews Page...");
    // Requires a "googlereviews" object in the app content; optString gives "" when the key is
    // missing.
    String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

    // With an empty URL nothing happens and the flag stays false, so a later check can show the
    // prompt again.
    if(!googleReviewsUrl.isEmpty()) {
      SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", true);
      editor.commit();

      if (!googleReviewsUrl.startsWith("http")) {
        googleReviewsUrl = "http://" + googleReviewsUrl;
      }

      Log.i("INFO", "Open Browser to Web Address ["+googleReviewsUrl+"]");

      Intent intent = new Intent(Intent.ACTION_VIEW);
      Uri data = Uri.parse(googleReviewsUrl);
      intent.setData(data);
      fragment.startActivity(intent);
    }
  }
}
