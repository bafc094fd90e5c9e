/*
 * Decides which car wash screen to show and runs a GPS-based check-in when the user must prove
 * they are at a wash. onViewCreated reads the login flag, pending purchases and location settings
 * from shared preferences and the app content JSON, and hands off to another fragment through
 * TabsActivity.displayFragment when one applies. Otherwise it builds the check-in screen: the
 * Check In button calls requestCurrentLocation, which checks permission and location settings and
 * then registers locationListener. The listener matches the first fix against the configured
 * locations, shows the matched location for Yes/No confirmation, and stores the location id on a
 * new check-in. refreshView and displayLocationDetails toggle the same view fields between the
 * check-in and confirmation states.
 */
package com.brarotra.BraroTraCarWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.activities.BaseActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.GoogleReviewsManager;
import com.brarotra.BraroTraCarWash.utilities.YelpReviewManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesFragment extends Fragment
{
	// Class Variables
	Context context;
	/**
	 * Container whose background receives the loaded, optionally blurred, background image.
	 */
	FrameLayout frameLayout;
	/**
	 * Name and image URL of the location in use; set by the routing shortcuts in onViewCreated or
	 * by the location listener, and read by displayCarWashServicesView.
	 */
	String locationName;
	String locationImageUrl;
	/**
	 * Views shared by refreshView and displayLocationDetails, which show opposite subsets; they
	 * are only assigned when onViewCreated reaches the check-in setup, so the other routes leave
	 * them null.
	 */
	TextView locationNoticeText;
	ImageView locationImage;
	TextView userConfirmationText;
	Button checkInButton;
	Button yesButton;
	Button noButton;
	TextView infoMessageText;
	/**
	 * The listener is registered on both providers in requestCurrentLocation and removed after the
	 * first fix it handles, or in onDestroyView.
	 */
	LocationManager locationManager;
	LocationListener locationListener;
	
	// OnAttach() Override Method
	@Override
	public void onAttach(Context context)
	{
		// Both onAttach overloads can run for one attach; each only stores the same context
		// through onAttachToContext.
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	// OnAttach() Override Method - Deprecated
	@Override
	public void onAttach(Activity activity)
	{
		// Older platform versions deliver only this Activity overload, so the context is also
		// captured here.
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	// OnAttachToContext() Method
	private void onAttachToContext(Context context)
	{
		this.context = context;
	}
	
	// OnCreate() Override Method
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashServicesFragment onCreate...");
	}
	
	// OnCreateView() Override Method
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_car_wash_services, container, false);
		return view;
	}
	
	// OnViewCreated() Override Method
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");
		try
		{
			// Every preference read and written in this fragment uses this one private preferences
			// file.
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			boolean userLoggedIn = sharedPreferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN", false);
			// The three arguments are passed on unchanged if the user has to log in first, so the
			// flow can return to this fragment afterwards.
			String fragmentId = getArguments().getString("FRAGMENT_ID");
			String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
			
			// Routing order: login, then a wash code purchase, then a QR timer purchase, then the
			// location shortcuts; the first condition that applies navigates away and returns.
			if (!userLoggedIn)
			{
				// Must sign in to order
				HashMap<String, String> customParameters = new HashMap<String, String>();
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
				// The map holds only strings, so the back-button flag is encoded as Y or N.
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_START_WASHING_NOW"));
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_SIGN_UP_NOW"));
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));
				((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, customParameters);
				return;
			}
			
			// A non-empty wash code purchase takes precedence over any QR timer data also stored.
			if (!sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_WASH_CODE_PURCHASE", "").isEmpty())
			{
				// User has a Wash Code purchase
				((TabsActivity)getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);
				return;
			}
			
			String timerProgramId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
			// A non-empty timer program id marks an active QR timer purchase; the related order,
			// transaction and POS values are forwarded under the keys the timer fragments read.
			if (!timerProgramId.isEmpty())
			{
				// User has a QR Code Timer purchase
				String timerProgramName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
				String timerOrderReferenceId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
				String transactionId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
				boolean timerCountUpStarted = sharedPreferences.getBoolean("com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);
				String timerPosType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_TIMER_POS_TYPE", "");
				HashMap<String,String> customParameters = new HashMap<String,String>();
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_ORDER_REFERENCE_ID", timerOrderReferenceId);
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", timerProgramId);
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", timerProgramName);
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_TRANSACTION_ID", transactionId);
				customParameters.put("com.brarotra.BraroTraCarWash.KEY_POS_TYPE", timerPosType);

				// Once the count-up has started the count-up screen is resumed; otherwise the
				// plain timer screen is shown.
				if (timerCountUpStarted)
				{
					((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, customParameters);
				}
				else
				{
					((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, customParameters);
				}
				return;
			}
			
			// Only the exact value Y enforces the location check; an empty or any other value lets
			// the shortcuts below skip check-in.
			String enforceSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");
			if (enforceSingleWashLocationCheck.isEmpty() || !enforceSingleWashLocationCheck.equals("Y"))
			{
				String automaticOrderReferenceId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
				JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
				// With exactly one configured location and no pending automatic QR order, that
				// location is used with no GPS check. With two locations, or with one location and
				// a stored automatic order reference, this shortcut is skipped.
				if (locations.length() == 1 && automaticOrderReferenceId.isEmpty())
				{
					// Only one location. Use this location.
					JSONObject locationDetails = locations.optJSONObject(0);
					String locationName = locationDetails.optString("locationName");
					String locationImageUrl = locationDetails.optString("locationImageUrl");
					this.locationName = locationName;
					this.locationImageUrl = locationImageUrl;
					displayCarWashServicesView();
					return;
				}
				
				// Use the previously checked in location, if any
				String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");
				// When this flag is Y, a stored location id that matches a configured locationId
				// skips check-in; with no match the code falls through to the next check.
				if (!skipSingleWashLocationCheck.isEmpty() && skipSingleWashLocationCheck.equals("Y"))
				{
					String myLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
					for (int i = 0; i < locations.length(); i++)
					{
						JSONObject locationDetails = locations.optJSONObject(i);
						String locationId = locationDetails.optString("locationId");
						String locationName = locationDetails.optString("locationName");
						String locationImageUrl = locationDetails.optString("locationImageUrl");
						if (myLocationId.equals(locationId))
						{
							this.locationName = locationName;
							this.locationImageUrl = locationImageUrl;
							displayCarWashServicesView();
							return;
						}
					}
				}
				
				String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
				// Same saved-location match as above, enabled by a separate flag; if neither flag
				// finds a match, the check-in view is built below.
				if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y"))
				{
					String myLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
					for (int i = 0; i < locations.length(); i++)
					{
						JSONObject locationDetails = locations.optJSONObject(i);
						String locationId = locationDetails.optString("locationId");
						String locationName = locationDetails.optString("locationName");
						String locationImageUrl = locationDetails.optString("locationImageUrl");
						if (myLocationId.equals(locationId))
						{
							this.locationName = locationName;
							this.locationImageUrl = locationImageUrl;
							displayCarWashServicesView();
							return;
						}
					}
				}
			}
			
			// Location check required, display the check-in view
			
			// Display background image
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
			// getJSONObject throws JSONException when "styles" is missing. The catch at the end
			// then skips the rest of this view setup, including the button listeners. A missing
			// URL gives null, which Picasso loads as no image.
			ImageView backgroundImage = new ImageView(view.getContext());
			// The new ImageView is not added to the layout here; it only serves as Picasso's
			// target, and its drawable becomes the container's background.
			frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_services_container);
			// Picasso loads asynchronously, so the background is applied in the callback after the
			// rest of this setup has already run.
			Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
			{
				@Override
				public void onSuccess()
				{
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					
					// Apply blur effect to background image if specified
					String applyBlurEffect = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					// The blur is applied when the flag is missing or equal to Y, so blur is on
					// unless another value is configured.
					if (applyBlurEffect.isEmpty() || (!applyBlurEffect.isEmpty() && applyBlurEffect.equals("Y")))
					{
						try
						{
							// Scale image size down to speed up Blur
							Bitmap originalBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
							// The bitmap is shrunk to a quarter per side before blurring and
							// scaled back by four afterwards; the int casts truncate, so a
							// 1001x801 image becomes 250x200 and returns as 1000x800.
							Bitmap scaledDownBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)(originalBitmap.getWidth() * 0.25),
									                                            (int)(originalBitmap.getHeight() * 0.25), false);
							Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledDownBitmap);
							
							// Scale image size up to keep it full size
							Bitmap fullSizeBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth() * 4.0),
					                    									    (int)(blurredBitmap.getHeight() * 4.0),
																false);
							backgroundImage.setImageBitmap(fullSizeBitmap);
							// The container background takes whichever drawable the ImageView now
							// holds, here the blurred full-size bitmap.
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
						catch (OutOfMemoryError e)
						{
							// If scaling or blurring runs out of memory, the unblurred downloaded
							// image is used as the background instead.
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
					}
					else
					{
						frameLayout.setBackground(backgroundImage.getDrawable());
					}
				}

				@Override
				public void onError()
				{
					// On a load failure the container keeps its layout-defined background.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});
			
			// Display Car Wash Logo Image
			String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").optString("carWashLogoImageUrl", null);
			ImageView carWashLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
			// A missing logo URL yields null, which Picasso treats as no image to load.
			Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImage);
			
			// Get Location Verification And Action Button References
			locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
			locationImage = (ImageView)view.findViewById(R.id.img_car_wash_services_location);
			userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
			checkInButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in);
			yesButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in_yes);
			noButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in_no);
			// The location manager is taken from the AppManager context, so it does not depend on
			// the fragment staying attached.
			infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_info_message);
			locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
			// Location callbacks arrive after requestCurrentLocation registers this listener on
			// the network and GPS providers; the first fix handled decides the outcome and then
			// both registrations are removed.
			locationListener = new LocationListener()
			{
	            public void onLocationChanged(Location location)
	            {
	            	Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
	            	String detectedLocationId = null;
	            	boolean comingSoon = false;
	            	JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
	            	// Each configured location needs numeric latitude, longitude and
	            	// detectionRadiusMeters text; entries missing any of the three are skipped.
	            	for (int i = 0; i < locations.length(); i++)
	            	{
	            		JSONObject locationDetails = locations.optJSONObject(i);
	            		String locationLatitude = locationDetails.optString("latitude");
	            		String locationLongitude = locationDetails.optString("longitude");
	            		String locationId = locationDetails.optString("locationId");
	            		String locationName = locationDetails.optString("locationName");
	            		String comingSoonStatus = locationDetails.optString("comingSoon");
	            		String detectionRadiusMeters = locationDetails.optString("detectionRadiusMeters");
	            		String locationImageUrl = locationDetails.optString("locationImageUrl");
	            		if (!locationLatitude.isEmpty() && !locationLongitude.isEmpty() && !detectionRadiusMeters.isEmpty())
	            		{
	            			// The empty provider name does not matter; this Location only carries
	            			// coordinates for distanceTo.
	            			Location savedLocation = new Location("");
	            			savedLocation.setLatitude(Double.valueOf(locationLatitude));
	            			savedLocation.setLongitude(Double.valueOf(locationLongitude));
	            			float distanceFromLocation = location.distanceTo(savedLocation);
	            			Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + locationLatitude + "], Longitude [" +  locationLongitude + "] is [" + distanceFromLocation + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");
	            			// The radius check is inclusive: with detectionRadiusMeters 150, a
	            			// distance of 150.0 or 120.5 matches, while 150.1 does not.
	            			if (distanceFromLocation <= Float.valueOf(detectionRadiusMeters))
	            			{
	            				// User is now checked-in at this location
	            				detectedLocationId = locationId;
	            				// Only the exact value Y marks the location as coming soon.
	            				comingSoon = comingSoonStatus.equals("Y") ? true : false;
	            				CarWashServicesFragment.this.locationName = locationName;
	            				CarWashServicesFragment.this.locationImageUrl = locationImageUrl;
	            				Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
	            				
	            				// Update UI...
								if (getActivity() != null)
								{
									// The view change is posted to the UI thread; when no activity
									// is attached the views are updated directly.
									getActivity().runOnUiThread(new Runnable()
				            		{
				            			@Override
				            			public void run()
				            			{
				            				Log.i("INFO", "Inside Run Method...");
		    								displayLocationDetails(locationImageUrl);
				            			}
				            		});
								}
								else
								{
									displayLocationDetails(locationImageUrl);
								}
	            				// Only the first matching location is used, so when radii overlap
	            				// the order of the locations array decides the check-in.
	            				break;
	            			}
	            		}
	            	}
	            	
	            	// A null id means no location was within its radius.
	            	if (detectedLocationId != null)
	            	{
	            		// We are close to this location. Check in.
	            		
		    			if (comingSoon)
		    			{
		    				// Coming soon. Cannot use this location in the app yet.
		    				final AlertDialog dialog = new AlertDialog.Builder(context).create();
		    				dialog.setTitle("Sorry!");
		    				dialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
		    				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		    				{
		    					public void onClick(DialogInterface dialogInterface, int which)
		    					{
		    						dialog.dismiss();
		    					}
		    				});
		    				dialog.show();
		    				// The coming-soon dialog ends the attempt and resets the screen to the
		    				// Check In state.
		    				refreshView();
		    			}
		    			else
		    			{
		    				// Check if we already checked in this location. If not, save and display this location's content.
			            	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			            	String currentLocationId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", "");
			            	// The save, Stripe, push tag and reload steps run only when the
			            	// detected location differs from the stored one; checking in again at
			            	// the same place skips them all.
			            	if (!currentLocationId.equals(detectedLocationId))
			            	{
			            		// Not checked in previously, let's check in at this location
				            	SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("com.brarotra.BraroTraCarWash.KEY_LOCATION_ID", detectedLocationId);
								// commit writes synchronously, so the new location id is stored
								// before the activity reload calls below run.
								editor.commit();
								
								// A Stripe customer is only created when a publishable key is
								// configured.
								if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
								{
									// Create Stripe customer id
									AppManager.getInstance().createStripeCustomerId();
								}
								
								// Update push notification
								try
				        		{
									JSONObject push = new JSONObject();
									push.put("locationId", detectedLocationId);
									// The location id is sent as a OneSignal tag, so pushes can be
									// aimed by location.
									OneSignal.sendTags(push);
				        		} 
				        		catch (JSONException e)
				        		{
				        			Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
				        		}
				            	
								// These activity reloads need an attached BaseActivity and are
								// skipped when the fragment is detached.
								if (getActivity() != null)
								{
									((BaseActivity) getActivity()).saveLocationId(detectedLocationId);
									((BaseActivity) getActivity()).getAppContent("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
									((BaseActivity) getActivity()).getMenuItems("com.brarotra.BraroTraCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
									((BaseActivity) getActivity()).getPushNotificationHistory();
								}
			            	}
		    			}
	            	}
	            	else
	            	{
	            		// Too far away from this location. Let's send an alert and redraw.
	            		Context alertContext = CarWashServicesFragment.this.context;
	            		// The dialog needs a context: the stored one is preferred, then the
	            		// current activity, then the AppManager instance, since onDetach clears
	            		// the stored context.
	            		if (alertContext == null)
	            		{
	            			// Fall back to the activity, or to the AppManager when detached
	            			if (getActivity() == null)
	            			{
		            			alertContext = AppManager.getInstance();
	            			}
	            			else
	            			{
	            				alertContext = getActivity();
	            			}
	            		}
	            		
	            		final AlertDialog dialog = new AlertDialog.Builder(alertContext).create();
	    				dialog.setTitle("Sorry!");
	    				dialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
	    				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
	    				{
	    					public void onClick(DialogInterface dialogInterface, int which)
	    					{
	    						dialog.dismiss();
	    					}
	    				});
	    				dialog.show();
	    				
	    				// Puts the Check In button and default message back so the user can try
	    				// again.
	    				refreshView();
	            	}
	            	
	            	// Remove location updates
	            	locationManager.removeUpdates(locationListener);
	            }
	            public void onStatusChanged(String s, int i, Bundle b)
	            {
	            }
	            public void onProviderDisabled(String s)
	            {
	            }
	            public void onProviderEnabled(String s)
	            {
	            }
			};
			
			// Check In only requests a fix; the listener decides the result later.
			checkInButton.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed CHECK IN...");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					requestCurrentLocation();
				}
			});
			
			yesButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed YES...");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					// Continue...
					SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
					// A stored automatic QR order reference means a QR automatic purchase is
					// waiting for this check-in.
					String orderReferenceId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
					if (!orderReferenceId.isEmpty())
					{
					    // Save current time
					    SharedPreferences.Editor editor = sharedPreferences.edit();
					    // The check-in time is stored in epoch milliseconds before the purchase
					    // screen opens.
					    editor.putLong("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
					    editor.commit();
					    
					    // Buy automatic program
                        String programId = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                        String programName = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                        String posType = sharedPreferences.getString("com.brarotra.BraroTraCarWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
                        HashMap<String, String> customParameters = new HashMap<String, String>();
						customParameters.put("com.brarotra.BraroTraCarWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);
						customParameters.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_ID", programId);
						customParameters.put("com.brarotra.BraroTraCarWash.KEY_SELECTED_PROGRAM_NAME", programName);
						// The automatic program values are forwarded under the same order and
						// program keys the QR timer route uses.
						customParameters.put("com.brarotra.BraroTraCarWash.KEY_POS_TYPE", posType);
						((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, customParameters);
					}
					else
					{
						// No pending automatic program purchase, continue to service selection
						displayCarWashServicesView();
					}
				}
			});
			
			// No treats the shown location as wrong: it shows the too-far message and resets to
			// Check In without clearing the stored location id.
			noButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed NO...");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					// User is not at this location after requesting location update
					final AlertDialog dialog = new AlertDialog.Builder(CarWashServicesFragment.this.context).create();
    				dialog.setTitle("Sorry!");
    				dialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
    				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialogInterface, int which)
    					{
    						dialog.dismiss();
    					}
    				});
    				dialog.show();
    				refreshView();
				}
			});
			
			// Configure Action Button Fonts
			AppManager.getInstance().configureActionButtonFont(context, checkInButton);
			// Buttons get the configured action font before refreshView sets their colors and
			// text.
			AppManager.getInstance().configureActionButtonFont(context, yesButton);
			AppManager.getInstance().configureActionButtonFont(context, noButton);
			
			// Refresh the displayed UI view
			refreshView();
			
			// Determine which review website to prompt user for rating and review
			String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
			if (!googleReviewsUrl.isEmpty())
			{
				// Handle Google Reviews Ratings
				GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(CarWashServicesFragment.this, context);
				googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
			}
			else
			{
				// Handle Yelp Ratings and Review
            	YelpReviewManager yelpReviewManager = new YelpReviewManager(CarWashServicesFragment.this, context);
    			yelpReviewManager.checkDisplayYelpRatingsPrompt();
			}
		}
		catch (JSONException e)
		{
			// A JSONException from a required styles or carwashservices object lands here and
			// leaves the rest of the check-in screen unconfigured.
			Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Stops pending location updates if the view goes away before a fix arrives; the null
		// checks cover routes that returned before the listener was created.
		if (locationManager != null && locationListener != null)
		{
			locationManager.removeUpdates(locationListener);
		}
	}
	
	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashServicesFragment onDetach...");
		super.onDetach();
		// Cleared so the location listener falls back to the activity or AppManager for its
		// dialog.
		context = null;
	}
	
	// onBackPressed() Custom Method
	public void onBackPressed()
	{
		Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
		// Back always leads to the home dashboard, whatever screen the routing showed.
		getView().playSoundEffect(SoundEffectConstants.CLICK);
		((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
	}
	
	// RefreshView() Custom Method
	private void refreshView()
	{
		Log.i("INFO", "Refresh View...");
		// Resets to the check-in state: confirmation views hidden, Check In and the info message
		// shown.
		locationNoticeText.setVisibility(View.GONE);
		locationImage.setVisibility(View.GONE);
		userConfirmationText.setVisibility(View.GONE);
		yesButton.setVisibility(View.GONE);
		noButton.setVisibility(View.GONE);
		checkInButton.setVisibility(View.VISIBLE);
		infoMessageText.setVisibility(View.VISIBLE);
		
		// Configure Check-in Button
		String applyCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
		// An empty configured title falls back to the text Check In.
		if (applyCheckInButtonTitle.isEmpty())
		{
			applyCheckInButtonTitle = "Check In";
		}
		// Re-enables the button that requestCurrentLocation disables while it waits for a fix.
		checkInButton.setEnabled(true);
		checkInButton.setText(applyCheckInButtonTitle);
		
		// Configure Check-in Informational Message
		String applyInfoMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
		if (applyInfoMessage.isEmpty())
		{
			// Default message shown when no check-in message is configured.
			applyInfoMessage = "Tap below when\nyou are ready\nto start your wash!";
		}
		infoMessageText.setText(applyInfoMessage);

		// Determine text color
		String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
		// Color strings are only applied when they contain rgb; for example rgb(255,255,255) is
		// applied, while an empty value keeps the layout colors.
		if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0)
		{
			// Apply text color
			int color = AppManager.getInstance().getColorWithRGB(textColor);
			locationNoticeText.setTextColor(color);
			userConfirmationText.setTextColor(color);
		}
		
		// Determine message background color, if any
		String messageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
		if (!messageBackgroundColor.isEmpty() &&
		    messageBackgroundColor.indexOf("rgb") >= 0)
		{
		    // Apply message background color
		    int color = AppManager.getInstance().getColorWithRGB(messageBackgroundColor);
			GradientDrawable drawable = new GradientDrawable();
            // Rounded rectangle with 8dp corners, converted to pixels for this device.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(color);
		    infoMessageText.setBackground(drawable);
		}
		
		// Determine if membership action button and membership button colors are gradient or solid color
		String buttonColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		String buttonColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
		String solidMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
		String solidMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
		// A color counts only if it is not null, not the text null, non-empty and contains rgb.
		boolean buttonColorTopLeftOk = buttonColorTopLeft != null && !"null".equals(buttonColorTopLeft) && !buttonColorTopLeft.isEmpty() && buttonColorTopLeft.indexOf("rgb") >= 0 ? true : false;
		boolean buttonColorBottomRightOk = buttonColorBottomRight != null && !"null".equals(buttonColorBottomRight) && !buttonColorBottomRight.isEmpty() && buttonColorBottomRight.indexOf("rgb") >= 0 ? true : false;
		// Precedence is gradient, then action button color, then membership button color; with a
		// valid top-left but empty bottom-right color the gradient is skipped and the solid colors
		// are tried.
		if ((buttonColorTopLeftOk && buttonColorBottomRightOk))
		{
			// Apply gradient
			int[] colors = { AppManager.getInstance().getColorWithRGB(buttonColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonColorBottomRight) };
            // The gradient runs top to bottom from the top-left color to the bottom-right color,
            // although the keys name diagonal corners.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);
			checkInButton.setBackground(gradient);
			// Only Check In and Yes are styled here; the No button keeps its layout background.
			yesButton.setBackground(gradient);
		}
        else if (!solidMembershipActionButtonColor.isEmpty() && solidMembershipActionButtonColor.indexOf("rgb") >= 0)
        {
        	// Apply solid membership action button color
        	int color = AppManager.getInstance().getColorWithRGB(solidMembershipActionButtonColor);
            GradientDrawable solidColor = new GradientDrawable();
            solidColor.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            solidColor.setShape(GradientDrawable.RECTANGLE);
            solidColor.setColor(color);
            checkInButton.setBackground(solidColor);
			yesButton.setBackground(solidColor);
        }
        else if (!solidMembershipButtonColor.isEmpty() && solidMembershipButtonColor.indexOf("rgb") >= 0)
        {
        	// Apply solid membership button color
        	int color = AppManager.getInstance().getColorWithRGB(solidMembershipButtonColor);
            GradientDrawable solidColor = new GradientDrawable();
            solidColor.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            solidColor.setShape(GradientDrawable.RECTANGLE);
            solidColor.setColor(color);
            checkInButton.setBackground(solidColor);
			yesButton.setBackground(solidColor);
        }
	}

	// DisplayCarWashServicesView() Custom Method
	private void displayCarWashServicesView()
	{
		Log.i("INFO", "Display Car Wash Services View...");
		HashMap<String, String> customParameters = new HashMap<String, String>();
		// Name and URL come from the fields set by the routing shortcut or the location listener.
		customParameters.put("com.brarotra.BraroTraCarWash.KEY_LOCATION_NAME", locationName);
		customParameters.put("com.brarotra.BraroTraCarWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);
		((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectService", "", false, customParameters);
	}
	
	// DisplayLocationDetails() Custom Method
	private void displayLocationDetails(String locationImageUrl)
	{
		Log.i("INFO", "Display Location Details...");
		
		// Set User Confirmation And Action Button Visibility
		locationNoticeText.setVisibility(View.VISIBLE);
		locationImage.setVisibility(View.VISIBLE);
		userConfirmationText.setVisibility(View.VISIBLE);
		yesButton.setVisibility(View.VISIBLE);
		noButton.setVisibility(View.VISIBLE);
		// Shows the confirmation state that refreshView reverses: location notice, image and
		// Yes/No visible, Check In and info message hidden.
		checkInButton.setVisibility(View.GONE);
		infoMessageText.setVisibility(View.GONE);
		// A placeholder shows until the location image loads.
		Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
	}

	// RequestCurrentLocation() Custom Method
	private void requestCurrentLocation()
	{
		Log.i("INFO", "Request Current Location...");
		
	    // Android M Permission for ACCESS_FINE_LOCATION
	    boolean permissionAccessFineLocationGranted = true;
	    // Before Android M the permission is granted at install time, so only M and later can
	    // clear the flag.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
        	permissionAccessFineLocationGranted = false;
        }
	    // Both settings checks run even when permission is missing, so their results appear in the
	    // log below.
	    boolean locationServicesAvailable = isLocationServicesAvailable();
	    boolean highAccuracyModeEnabled = isHighAccuracyLocationModeEnabled();
	    Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionAccessFineLocationGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyModeEnabled + "]");
	    if (permissionAccessFineLocationGranted)
	    {
		    if (locationServicesAvailable)
		    {
		    	// Updates are requested only in high accuracy mode; battery saving and
		    	// sensors-only modes lead to the settings alert.
		    	if (highAccuracyModeEnabled)
		    	{
		    		// Ready to take location coordinates
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  0,  0,  locationListener);
					infoMessageText.setText("Requesting Location...");
					// Disabling Check In stops repeated requests until refreshView re-enables it
					// after a result.
					checkInButton.setEnabled(false);
		    	}
		    	else
		    	{
		    		// Send High Accuracy Alert To User
		    		displayLocationModeHighAccuracyAlert();
		    	}
		    }
		    else
		    {
		    	// Send Location Services Available Alert To User
		    	displayLocationServicesAvailableAlert();
		    }
	    }
        else
        {
        	// The permission flag is only false on M and later, so this check holds whenever this
        	// branch runs.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
        		// Request permission
        		int LOCATION_REQUEST = 10000;
                // The result arrives in onRequestPermissionsResult, which matches this request
                // code 10000 and retries requestCurrentLocation.
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_REQUEST);
            }
        }
	}
	
	// IsLocationServicesAvailable() Custom Method
	private boolean isLocationServicesAvailable()
	{
		boolean locationServicesAvailable = false;
		
		// From KitKat the single LOCATION_MODE setting is read; older versions check whether any
		// location provider is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Test location mode first
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try
			{
				// A missing setting throws SettingNotFoundException, which is logged here.
				locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
				Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
			}
			catch (SettingNotFoundException e)
			{
				Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
			}
			// If the setting is missing, locationMode stays LOCATION_MODE_OFF, so
			// the services are reported as unavailable.
			if (locationMode == Settings.Secure.LOCATION_MODE_OFF)
			{
				locationServicesAvailable = false;
			}
			else
			{
				// Modes Available: LOCATION_MODE_OFF | LOCATION_MODE_BATTERY_SAVING | LOCATION_MODE_SENSORS_ONLY | LOCATION_MODE_HIGH_ACCURACY
				locationServicesAvailable = true;
			}
		}
		else
		{
			// Test location providers next
			String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
			// Any non-empty provider list counts as available, for example a list holding only
			// gps.
			if (TextUtils.isEmpty(locationProviders))
			{
				locationServicesAvailable = false;
			}
			else
			{
				locationServicesAvailable = true;
			}
		}

		Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
		return locationServicesAvailable;
	}
	
	// IsHighAccuracyLocationModeEnabled() Custom Method
	private boolean isHighAccuracyLocationModeEnabled()
	{
		// Mirrors isLocationServicesAvailable, but from KitKat only LOCATION_MODE_HIGH_ACCURACY
		// returns true.
		boolean highAccuracyLocationModeEnabled = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Test location mode first
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try
			{
				locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
				Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
			}
			catch (SettingNotFoundException e)
			{
				Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
			}
			if (locationMode == Settings.Secure.LOCATION_MODE_OFF)
			{
				highAccuracyLocationModeEnabled = false;
			}
			else
			{
				if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
				{
					// Ready to take location coordinates
					highAccuracyLocationModeEnabled = true;
				}
				else
				{
					// Modes Available: LOCATION_MODE_OFF | LOCATION_MODE_BATTERY_SAVING | LOCATION_MODE_SENSORS_ONLY | LOCATION_MODE_HIGH_ACCURACY
					highAccuracyLocationModeEnabled = false;
				}
			}
		}
		else
		{
			// Test location providers next
			String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
			// Before KitKat there is no mode setting, so any allowed provider counts as high
			// accuracy, for example a list holding only network.
			if (TextUtils.isEmpty(locationProviders))
			{
				highAccuracyLocationModeEnabled = false;
			}
			else
			{
				// Ready to take location coordinates
				highAccuracyLocationModeEnabled = true;
			}
		}
		
		Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
		return highAccuracyLocationModeEnabled;
	}
	
	// DisplayLocationServicesAvailableAlert() Custom Method
	private void displayLocationServicesAvailableAlert()
	{
		Log.i("INFO", "Display Location Services Available Alert...");
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle("Turn on Location Services");
		dialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialog.dismiss();
				// OK opens the system location settings so the user can turn location on and
				// return to this screen.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		dialog.show();
	}
	
	// DisplayLocationModeHighAccuracyAlert() Custom Method
	private void displayLocationModeHighAccuracyAlert()
	{
		Log.i("INFO", "Display Location Mode High Accuracy Alert...");
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle("Set Location Mode to High Accuracy");
		dialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialog.dismiss();
				// Opens the same settings screen, where the mode can be switched to high accuracy.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("INFO", "Got Request Permission Result");
		// Must match the request code used in requestCurrentLocation.
		int LOCATION_REQUEST = 10000;
		if (requestCode == LOCATION_REQUEST)
		{
			// An empty results array, as when the request is interrupted, is treated like a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
				// After the grant the full check runs again, so the location settings are still
				// verified before updates are requested.
				requestCurrentLocation();
			}
			else
			{
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
				final AlertDialog dialog = new AlertDialog.Builder(context).create();
				dialog.setTitle("Cannot Access Your Location");
				dialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						dialog.dismiss();
						// OK leads to the location settings screen after the dialog closes.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				dialog.show();
			}
		}
	}
}
